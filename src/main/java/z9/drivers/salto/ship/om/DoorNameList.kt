package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * XML: DoorNameList > DoorID
 */
data class DoorNameList(
    @JacksonXmlProperty(localName = "DoorID")
    @JacksonXmlElementWrapper(useWrapping = false)
    val doorIds: List<String> = emptyList()
)
