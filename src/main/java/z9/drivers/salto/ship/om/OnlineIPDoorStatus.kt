/*
 * Status snapshot for one online IP door, keyed by DoorID.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Only doorId is required; each status code stays a raw nullable Int, so an element missing from
 * the XML stays null and NON_NULL leaves it out on write.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OnlineIPDoorStatus(
    @JacksonXmlProperty(localName = "DoorID")
    val doorId: String,

    @JacksonXmlProperty(localName = "CommStatus")
    val commStatus: Int? = null,

    @JacksonXmlProperty(localName = "DoorStatus")
    val doorStatus: Int? = null,

    @JacksonXmlProperty(localName = "BatteryStatus")
    val batteryStatus: Int? = null,

    @JacksonXmlProperty(localName = "TamperStatus")
    val tamperStatus: Int? = null
)
