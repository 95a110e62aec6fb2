/*
 * Maps the XML reply to a group list read: an optional group list wrapper plus an EOF flag.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbGroupListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBGroupList")
    val saltoDbGroupList: SaltoDbGroupList? = null,

    @JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null
) {
    /**
     * Gives the wrapper's groups, or an empty list when either is null; JsonIgnore keeps this
     * derived view out of serialisation.
     */
    @get:JsonIgnore
    val groups: List<SaltoDbGroup>
        get() = saltoDbGroupList?.groups.orEmpty()
}
