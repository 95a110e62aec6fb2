/*
 * Maps one door action outcome read from XML, with DoorID, ErrorCode and an optional ErrorMessage
 * left out on write when null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class OnlineDoorActionResult(

    @JacksonXmlProperty(localName = "DoorID")
    val doorId: String,

    @JacksonXmlProperty(localName = "ErrorCode")
    val errorCode: Int,

    @JacksonXmlProperty(localName = "ErrorMessage")
    val errorMessage: String? = null
) {
    /**
     * Success means ErrorCode is exactly 0; any other value, negative included, counts as failure.
     */
    val isSuccess: Boolean
        get() = errorCode == 0
}
