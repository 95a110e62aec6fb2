package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Response wrapper for SaltoDBCalendarList.Read requests.
 *
 * @property saltoDbCalendarList container holding calendar entries
 * @property eof true if this page contains the last calendar
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbCalendarListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBCalendarList") val saltoDbCalendarList: SaltoDbCalendarList? = null,
    @JacksonXmlProperty(localName = "EOF") val eof: Boolean? = null
) {
    /** Convenience accessor to the calendar list. */
    @get:JsonIgnore
    val calendars: List<SaltoDbCalendar>
        get() = saltoDbCalendarList?.calendars ?: emptyList()
}
