package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Minimal identifier wrapper.
 */
data class SaltoDbGroupIdRef(
    @JacksonXmlProperty(localName = "ExtGroupID")
    val extGroupId: String
)
