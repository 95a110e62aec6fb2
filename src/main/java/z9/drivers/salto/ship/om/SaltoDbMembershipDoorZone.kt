/*
 * Links an external door ID to an external zone ID; both may be null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipDoorZone(
    @JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String? = null,
    @JacksonXmlProperty(localName = "ExtZoneID")
    val extZoneId: String? = null,
)
