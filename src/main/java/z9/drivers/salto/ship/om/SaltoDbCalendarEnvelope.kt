package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Wrapper for marshalling a single [SaltoDbCalendar] into an XML
 * "SaltoDBCalendar" element.
 */
data class SaltoDbCalendarEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBCalendar") val calendar: SaltoDbCalendar
)
