/*
 * Jackson XML reads or writes one SaltoDbYearCalendar as a SaltoDBYearCalendar child element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbYearCalendarEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBYearCalendar")
    val yearCalendar: SaltoDbYearCalendar,
)
