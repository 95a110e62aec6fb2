/*
 * Wraps one location under a SaltoDBLocation XML element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbLocationEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBLocation")
    val location: SaltoDbLocation
)
