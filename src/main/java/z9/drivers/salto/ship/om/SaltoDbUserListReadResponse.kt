/*
 * Models an XML reply that holds an optional SaltoDBUserList element and an optional EOF flag, and
 * offers its users as a plain list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbUserListReadResponse(
    @param:JacksonXmlProperty(localName = "SaltoDBUserList")
    val saltoDbUserList: SaltoDbUserList? = null,

    @param:JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null
) {
    /**
     * Returns an empty list when SaltoDBUserList is missing, so callers never null-check, and
     * JsonIgnore keeps this derived value out of written XML.
     */
    @get:JsonIgnore
    val users: List<SaltoDbUser>
        get() = saltoDbUserList?.users ?: emptyList()
}
