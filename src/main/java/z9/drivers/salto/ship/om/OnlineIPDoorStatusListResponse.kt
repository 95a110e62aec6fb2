/*
 * Top-level status response: the OnlineIPDoorStatusList element holds a wrapper, and statuses
 * flattens it for callers.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class OnlineIPDoorStatusListResponse(
    @JacksonXmlProperty(localName = "OnlineIPDoorStatusList")
    val onlineIPDoorStatusList: OnlineIPDoorStatusListWrapper? = null
) {
    /**
     * JsonIgnore keeps this derived property out of serialization; a missing wrapper gives an
     * empty list instead of null.
     */
    @get:JsonIgnore
    val statuses: List<OnlineIPDoorStatus>
        get() = onlineIPDoorStatusList?.statuses ?: emptyList()
}
