/*
 * Request parameters for an online door action, holding an optional DoorNameList and an optional
 * ExtDoorIDList element, both null by default.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL omits whichever list is left null, so only the supplied element is written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class OnlineDoorActionParams(
    @JacksonXmlProperty(localName = "DoorNameList")
    val doorNameList: DoorNameList? = null,
    @JacksonXmlProperty(localName = "ExtDoorIDList")
    val extDoorIdList: ExtDoorIdList? = null
)
