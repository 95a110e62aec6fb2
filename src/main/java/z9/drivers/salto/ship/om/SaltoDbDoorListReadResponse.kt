/*
 * Models the XML reply to a door list read. It holds an optional door list and an optional EOF
 * flag, and exposes the doors as a list that is never null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Null fields are left out when written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbDoorListReadResponse(
    @param:JacksonXmlProperty(localName = "SaltoDBDoorList")
    val saltoDbDoorList: SaltoDbDoorList? = null,
    @param:JacksonXmlProperty(localName = "EOF")
    val eof: Boolean? = null
) {
    /**
     * Ignored by Jackson so this derived list is not written as its own element; it is empty when
     * no door list was received.
     */
    @get:JsonIgnore
    val doors: List<SaltoDbDoor> get() = saltoDbDoorList?.doors ?: emptyList()
}
