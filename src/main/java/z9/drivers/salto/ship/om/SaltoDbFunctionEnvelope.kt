/*
 * Wraps one SaltoDbFunction as a SaltoDBFunction XML element for Jackson.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbFunctionEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBFunction")
    val function: SaltoDbFunction,
)
