/*
 * Pairs an external door ID with a function ID; only the door ID may be null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipDoorFunction(
    @JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String? = null,
    @JacksonXmlProperty(localName = "FunctionID")
    val functionId: Int,
)
