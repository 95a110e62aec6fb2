package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * XML: ExtDoorIDList > ExtDoorID
 */
data class ExtDoorIdList(
    @JacksonXmlProperty(localName = "ExtDoorID")
    @JacksonXmlElementWrapper(useWrapping = false)
    val extDoorIds: List<String> = emptyList()
)
