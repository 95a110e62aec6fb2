/*
 * Holds repeated SaltoDBTimezoneTable elements directly inside the list element; useWrapping =
 * false stops Jackson expecting an extra wrapper, and the list defaults to empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbTimezoneTableListWrapper(
    @JacksonXmlProperty(localName = "SaltoDBTimezoneTable")
    @JacksonXmlElementWrapper(useWrapping = false)
    val tables: List<SaltoDbTimezoneTable> = emptyList()
)
