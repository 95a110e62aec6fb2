/*
 * Models one audit-trail event in XML, with each property mapped to a capitalised element name.
 * Only the event ID and date-time are required, and the other properties default to null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.time.LocalDateTime

/**
 * NON_NULL leaves optional properties that are null out of the serialized XML, so no empty
 * elements are written for them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAuditTrailEvent(
    @JacksonXmlProperty(localName = "EventID")
    val eventId: Int,
    @JacksonXmlProperty(localName = "EventDateTime")
    val eventDateTime: LocalDateTime,
    @JacksonXmlProperty(localName = "Operation")
    val operation: Int? = null,
    @JacksonXmlProperty(localName = "IsExit")
    val isExit: Boolean? = null,
    @JacksonXmlProperty(localName = "DoorID")
    val doorId: String? = null,
    @JacksonXmlProperty(localName = "SubjectType")
    val subjectType: Int? = null,
    @JacksonXmlProperty(localName = "SubjectID")
    val subjectId: String? = null,
)
