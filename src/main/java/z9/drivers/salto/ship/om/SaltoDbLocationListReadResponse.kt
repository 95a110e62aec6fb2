/*
 * Maps the XML reply to a location list read: an optional location list element plus an EOF flag.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbLocationListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBLocationList")
    val saltoDbLocationList: SaltoDbLocationList? = null,
    @JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null,
) {
    /**
     * JsonIgnore keeps this derived view out of serialization; it gives an empty list when the
     * SaltoDBLocationList element is absent.
     */
    @get:JsonIgnore
    val locations: List<SaltoDbLocation>
        get() = saltoDbLocationList?.locations ?: emptyList()
}
