/*
 * Response holding the OnlineDoorActionResultList element, with a convenience accessor that turns
 * a missing list into an empty one.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class OnlineDoorActionResponse(
    @JacksonXmlProperty(localName = "OnlineDoorActionResultList")
    val onlineDoorActionResultList: OnlineDoorActionResultList? = null
) {
    /**
     * JsonIgnore keeps this derived getter out of (de)serialization; an absent result list returns
     * emptyList(), never null.
     */
    @get:JsonIgnore
    val results: List<OnlineDoorActionResult>
        get() = onlineDoorActionResultList?.results ?: emptyList()
}
