/*
 * Links an external door ID to a location ID; only the door ID may be null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipDoorLocation(
    @JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String? = null,
    @JacksonXmlProperty(localName = "LocationID")
    val locationId: Int,
)
