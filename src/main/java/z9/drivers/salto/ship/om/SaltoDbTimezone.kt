package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.time.LocalTime

/**
 * One SaltoDBTimezone row: a time-of-day range and the days (and holidays) it applies to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbTimezone(
    @JacksonXmlProperty(localName = "TimezoneID")
    val timezoneId: Int,
    @JacksonXmlProperty(localName = "TimezoneTableID")
    val timezoneTableId: Int,
    @JacksonXmlProperty(localName = "StartTime")
    val startTime: LocalTime,
    @JacksonXmlProperty(localName = "EndTime")
    val endTime: LocalTime,
    @JacksonXmlProperty(localName = "Monday")
    val auxM: Boolean = false,
    @JacksonXmlProperty(localName = "Tuesday")
    val auxT: Boolean = false,
    @JacksonXmlProperty(localName = "Wednesday")
    val auxW: Boolean = false,
    @JacksonXmlProperty(localName = "Thursday")
    val auxJ: Boolean = false,
    @JacksonXmlProperty(localName = "Friday")
    val auxF: Boolean = false,
    @JacksonXmlProperty(localName = "Saturday")
    val auxS: Boolean = false,
    @JacksonXmlProperty(localName = "Sunday")
    val auxC: Boolean = false,
    @JacksonXmlProperty(localName = "Holiday")
    val auxH: Boolean = false
) {
    init {
        requireValidTimezoneId(timezoneId)
        requireValidTimezoneTableSlot(timezoneTableId)
    }
}
