/*
 * Maps one group-to-door access permission to and from XML with Jackson: the door ID is required,
 * while group, timezone table and period are optional.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Null properties are left out of the written XML.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAccessPermissionGroupDoor(
    @JacksonXmlProperty(localName = "ExtGroupID")
    val extGroupId: String? = null,
    @JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String,
    @JacksonXmlProperty(localName = "TimezoneTableID")
    val timezoneTableId: Int? = null,
    @JacksonXmlProperty(localName = "UsePeriod")
    val usePeriod: Boolean? = null,
    @JacksonXmlProperty(localName = "Period")
    val period: Period? = null
) {
    init {
        // Only a timezone table ID that is set gets validated, and this happens on every
        // construction.
        timezoneTableId?.let { requireValidAccessTimezoneTableId(it) }
    }
}
