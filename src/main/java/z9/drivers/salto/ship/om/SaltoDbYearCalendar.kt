/*
 * Maps one year's calendar record to and from XML. CalendarID and Year are required, non-null
 * Ints. Month1 through Month12 hold one optional string each, so the twelve month values are
 * separate fields rather than a list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL leaves out every field that is null when writing XML. A record that sets only Month3,
 * for example, writes CalendarID, Year and Month3, and the other eleven month elements do not
 * appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbYearCalendar(
    @param:JacksonXmlProperty(localName = "CalendarID")
    val calendarId: Int,

    @param:JacksonXmlProperty(localName = "Year")
    val year: Int,

    @param:JacksonXmlProperty(localName = "Month1")
    val month1: String? = null,

    @param:JacksonXmlProperty(localName = "Month2")
    val month2: String? = null,

    @param:JacksonXmlProperty(localName = "Month3")
    val month3: String? = null,

    @param:JacksonXmlProperty(localName = "Month4")
    val month4: String? = null,

    @param:JacksonXmlProperty(localName = "Month5")
    val month5: String? = null,

    @param:JacksonXmlProperty(localName = "Month6")
    val month6: String? = null,

    @param:JacksonXmlProperty(localName = "Month7")
    val month7: String? = null,

    @param:JacksonXmlProperty(localName = "Month8")
    val month8: String? = null,

    @param:JacksonXmlProperty(localName = "Month9")
    val month9: String? = null,

    @param:JacksonXmlProperty(localName = "Month10")
    val month10: String? = null,

    @param:JacksonXmlProperty(localName = "Month11")
    val month11: String? = null,

    @param:JacksonXmlProperty(localName = "Month12")
    val month12: String? = null
)
