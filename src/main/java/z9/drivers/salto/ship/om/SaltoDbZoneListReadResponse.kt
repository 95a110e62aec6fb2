/*
 * Models the reply to a zone list read, pairing an optional zone list with an EOF flag.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbZoneListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBZoneList")
    val saltoDbZoneList: SaltoDbZoneList? = null,
    @JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null
) {
    /**
     * Kept out of XML output; it gives an empty list when the zone list element is missing.
     */
    @get:JsonIgnore
    val zones: List<SaltoDbZone> get() = saltoDbZoneList?.zones ?: emptyList()
}
