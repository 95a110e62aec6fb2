/*
 * Holds the events of one audit trail as a list that defaults to empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Without wrapping, each event is a repeated SaltoDBAuditTrailEvent element directly under the
 * parent.
 */
data class SaltoDbAuditTrailEventList(
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "SaltoDBAuditTrailEvent")
    val events: List<SaltoDbAuditTrailEvent> = emptyList(),
)
