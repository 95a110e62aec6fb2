/*
 * Pairs a calendar ID with a year, mapped to the CalendarID and Year XML elements.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbYearCalendarRef(
    @JacksonXmlProperty(localName = "CalendarID")
    val calendarId: Int,
    @JacksonXmlProperty(localName = "Year")
    val year: Int,
)
