package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Wrapper for marshalling a list of [SaltoDbCalendar] into the XML structure
 * expected by the SHIP "SaltoDBCalendarList.Read" response.
 */
data class SaltoDbCalendarList(
    @JacksonXmlProperty(localName = "SaltoDBCalendar")
    @JacksonXmlElementWrapper(useWrapping = false)
    val calendars: List<SaltoDbCalendar> = emptyList()
)
