/*
 * Maps a list of doors to XML, where each door is a repeated SaltoDBDoor element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbDoorList(
    @param:JacksonXmlProperty(localName = "SaltoDBDoor")
    @param:JacksonXmlElementWrapper(useWrapping = false)
    val doors: List<SaltoDbDoor> = emptyList()
)
