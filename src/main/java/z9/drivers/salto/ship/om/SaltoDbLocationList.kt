/*
 * Holds the SaltoDBLocation elements of an XML location list as one Kotlin list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * The SaltoDBLocation elements repeat with no wrapper element of their own, and the list defaults
 * to empty.
 */
data class SaltoDbLocationList(
    @JacksonXmlProperty(localName = "SaltoDBLocation")
    @JacksonXmlElementWrapper(useWrapping = false)
    val locations: List<SaltoDbLocation> = emptyList(),
)
