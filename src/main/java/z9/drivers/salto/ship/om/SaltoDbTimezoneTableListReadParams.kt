/*
 * Holds the paging parameters for a timezone table list read: a required MaxCount and an optional
 * starting table ID.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL leaves StartingFromTimezoneTableID out of the XML when it is null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbTimezoneTableListReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromTimezoneTableID")
    val startingFromTimezoneTableId: Int? = null
)
