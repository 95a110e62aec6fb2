/*
 * Time span given by required start and end timestamps, held as LocalDateTime values without time
 * zone.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.time.LocalDateTime

/**
 * Any pair of dates is accepted as given; NON_NULL changes nothing here because neither field can
 * be null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Period(

    @JacksonXmlProperty(localName = "StartDate")
    val startDate: LocalDateTime,

    @JacksonXmlProperty(localName = "EndDate")
    val endDate: LocalDateTime
)
