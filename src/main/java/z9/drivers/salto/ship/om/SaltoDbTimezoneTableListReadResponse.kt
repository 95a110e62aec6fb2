/*
 * Maps the reply to a timezone table list read, which has an optional list wrapper and an EOF
 * flag; each is null when its element is absent.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbTimezoneTableListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBTimezoneTableList")
    val saltoDbTimezoneTableList: SaltoDbTimezoneTableListWrapper? = null,
    @JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null
) {
    /**
     * JsonIgnore keeps this out of the XML, and it returns an empty list when the wrapper is null.
     */
    @get:JsonIgnore
    val tables: List<SaltoDbTimezoneTable> get() = saltoDbTimezoneTableList?.tables ?: emptyList()
}
