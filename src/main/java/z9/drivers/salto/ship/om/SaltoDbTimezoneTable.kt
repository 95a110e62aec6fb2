/*
 * Models one timezone table slot in XML, with an optional name, description and nested timezone
 * list; null fields are left out when serialized.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * SaltoDBTimezoneTable: a time table slot with up to 8 [SaltoDbTimezone] rows.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbTimezoneTable(
    @JacksonXmlProperty(localName = "TimezoneTableID")
    val timezoneTableId: Int,
    @JacksonXmlProperty(localName = "Name")
    val name: String? = null,
    @JacksonXmlProperty(localName = "Description")
    val description: String? = null,
    @JacksonXmlProperty(localName = "SaltoDB.TimezoneList")
    val timezoneList: SaltoDbTimezoneList? = null
) {
    init {
        // Runs on every construction, including objects that Jackson builds while decoding.
        requireValidTimezoneTableSlot(timezoneTableId)
    }
}
