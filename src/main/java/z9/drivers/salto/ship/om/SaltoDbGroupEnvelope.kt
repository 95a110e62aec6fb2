/*
 * Wraps one SaltoDbGroup so Jackson XML maps it to a child element named SaltoDBGroup.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbGroupEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBGroup")
    val group: SaltoDbGroup
)
