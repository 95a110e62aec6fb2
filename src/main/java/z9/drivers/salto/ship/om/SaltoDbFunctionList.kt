/*
 * Maps sibling SaltoDBFunction XML elements onto a Kotlin list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * With wrapping off, each item sits directly inside the parent element with no extra wrapper; when
 * no items are given, the list is empty.
 */
data class SaltoDbFunctionList(
    @JacksonXmlProperty(localName = "SaltoDBFunction")
    @JacksonXmlElementWrapper(useWrapping = false)
    val functions: List<SaltoDbFunction> = emptyList(),
)
