/*
 * Wraps one SaltoDbZone as a SaltoDBZone child element for Jackson XML.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbZoneEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBZone")
    val zone: SaltoDbZone,
)
