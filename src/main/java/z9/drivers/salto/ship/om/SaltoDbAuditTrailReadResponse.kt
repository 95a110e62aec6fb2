/*
 * Models the reply to an audit-trail read, whose SaltoDBAuditTrail element holds the event list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAuditTrailReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBAuditTrail")
    val saltoDbAuditTrail: SaltoDbAuditTrailEventList? = null,
) {
    /**
     * JsonIgnore keeps this derived accessor out of serialization. It returns the inner events, or
     * an empty list when the SaltoDBAuditTrail element is null.
     */
    @get:JsonIgnore
    val events: List<SaltoDbAuditTrailEvent>
        get() = saltoDbAuditTrail?.events ?: emptyList()
}
