/*
 * Refers to a function by its integer FunctionID XML element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbFunctionIdRef(
    @JacksonXmlProperty(localName = "FunctionID")
    val functionId: Int,
)
