/*
 * Both the function list and the EOF flag may be absent, and null fields are left out when writing
 * XML; getFunctions gives callers a list that is never null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * SHIP SaltoDBFunctionList.Read operation, XML response representation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbFunctionListReadResponse(
    @JacksonXmlProperty(localName = "SaltoDBFunctionList")
    val saltoDbFunctionList: SaltoDbFunctionList? = null,
    @JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null,
) {
    /**
     * Kept out of XML mapping; returns an empty list when SaltoDBFunctionList is absent.
     */
    @JsonIgnore
    fun getFunctions(): List<SaltoDbFunction> = saltoDbFunctionList?.functions ?: emptyList()
}
