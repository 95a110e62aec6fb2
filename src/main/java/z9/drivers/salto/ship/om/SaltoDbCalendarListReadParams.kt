package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Parameters for paging through SaltoDBCalendarList.Read.
 *
 * @property maxCount Maximum number of calendars to return per page (required)
 * @property startingFromCalendarId CalendarID to start from (optional)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbCalendarListReadParams(
    @JacksonXmlProperty(localName = "MaxCount") val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromCalendarID") val startingFromCalendarId: Int? = null
)
