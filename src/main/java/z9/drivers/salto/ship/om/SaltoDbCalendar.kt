package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Represents a SaltoDBCalendar entity in the SHIP API.
 *
 * @property calendarId unique numeric ID of the calendar (required)
 * @property name human-readable name (optional)
 * @property description detailed explanation of the calendar (optional)
 * @property extPartitionId external partition reference (optional)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbCalendar(
    @JacksonXmlProperty(localName = "CalendarID") val calendarId: Int,
    @JacksonXmlProperty(localName = "Name") val name: String? = null,
    @JacksonXmlProperty(localName = "Description") val description: String? = null,
    @JacksonXmlProperty(localName = "ExtPartitionID") val extPartitionId: String? = null
)

const val REQUEST_NAME_SALTO_DB_CALENDAR_UPDATE = "SaltoDBCalendar.Update"

const val REQUEST_NAME_SALTO_DB_CALENDAR_LIST_READ = "SaltoDBCalendarList.Read"

const val REQUEST_NAME_SALTO_DB_YEAR_CALENDAR_UPDATE = "SaltoDBYearCalendar.Update"

const val REQUEST_NAME_SALTO_DB_YEAR_CALENDAR_READ = "SaltoDBYearCalendar.Read"

// Day type constants
const val DAY_TYPE_NORMAL = 0

const val DAY_TYPE_SPECIAL_1 = 1

const val DAY_TYPE_SPECIAL_2 = 2

const val DAY_TYPE_HOLIDAY = 3
