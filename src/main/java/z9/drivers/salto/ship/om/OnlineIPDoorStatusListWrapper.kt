/*
 * Inner container of the status response, turning each OnlineIPDoorStatus element into one list
 * item.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Unwrapped, so items repeat directly inside OnlineIPDoorStatusList; the list defaults to empty.
 */
data class OnlineIPDoorStatusListWrapper(
    @JacksonXmlProperty(localName = "OnlineIPDoorStatus")
    @JacksonXmlElementWrapper(useWrapping = false)
    val statuses: List<OnlineIPDoorStatus> = emptyList()
)
