/*
 * Carries the parameters of an audit-trail read as XML elements. It has a required maximum event
 * count, plus an optional starting event ID, filter, ID display modes, sort order and UTC flag.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL leaves out every option that is null, so only MaxCount is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAuditTrailReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromEventID")
    val startingFromEventId: Int? = null,
    @JacksonXmlProperty(localName = "FilterExpression")
    val filterExpression: String? = null,
    @JacksonXmlProperty(localName = "ShowDoorIDAs")
    val showDoorIdAs: Int? = null,
    @JacksonXmlProperty(localName = "ShowUserIDAs")
    val showUserIdAs: Int? = null,
    @JacksonXmlProperty(localName = "DescendingOrder")
    val descendingOrder: Boolean? = null,
    @JacksonXmlProperty(localName = "ShowTimeInUTC")
    val showTimeInUtc: Boolean? = null,
)
