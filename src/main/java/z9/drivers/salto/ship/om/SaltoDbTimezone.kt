/*
 * Maps one SaltoDBTimezone XML element to a data class through Jackson's XML property names,
 * leaving null fields out when written. Construction validates the timezone ID and its table slot.
 * Every day flag defaults to false, so a row lists only the days it applies to.
 */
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
    val monday: Boolean = false,
    @JacksonXmlProperty(localName = "Tuesday")
    val tuesday: Boolean = false,
    @JacksonXmlProperty(localName = "Wednesday")
    val wednesday: Boolean = false,
    @JacksonXmlProperty(localName = "Thursday")
    val thursday: Boolean = false,
    @JacksonXmlProperty(localName = "Friday")
    val friday: Boolean = false,
    @JacksonXmlProperty(localName = "Saturday")
    val saturday: Boolean = false,
    @JacksonXmlProperty(localName = "Sunday")
    val sunday: Boolean = false,
    @JacksonXmlProperty(localName = "Holiday")
    val holiday: Boolean = false
) {
    /**
     * init runs on every construction, including copy() and objects built by deserialization
     * through the constructor, so no instance exists with values these checks reject.
     */
    init {
        requireValidTimezoneId(timezoneId)
        requireValidTimezoneTableSlot(timezoneTableId)
    }
}
