package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Reference to a calendar by its CalendarID.
 */
data class SaltoDbCalendarIdRef(
    @JacksonXmlProperty(localName = "CalendarID") val calendarId: Int
)
