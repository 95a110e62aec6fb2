package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Minimal wrapper for a list of unwrapped SaltoDBGroup elements.
 */
data class SaltoDbGroupList(
    @JacksonXmlProperty(localName = "SaltoDBGroup")
    @JacksonXmlElementWrapper(useWrapping = false)
    val groups: List<SaltoDbGroup> = emptyList()
)
