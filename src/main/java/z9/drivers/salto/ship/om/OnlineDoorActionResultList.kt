/*
 * Holds the repeated OnlineDoorActionResult elements of one reply as a single list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * With useWrapping false, items repeat directly under the parent without an extra container
 * element; the list defaults to empty.
 */
data class OnlineDoorActionResultList(
    @JacksonXmlProperty(localName = "OnlineDoorActionResult")
    @JacksonXmlElementWrapper(useWrapping = false)
    val results: List<OnlineDoorActionResult> = emptyList()
)
