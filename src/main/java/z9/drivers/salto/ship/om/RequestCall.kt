package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement

/**
 * Request root element for SHIP XML communication.
 */
@JacksonXmlRootElement(localName = "RequestCall")
@JsonInclude(JsonInclude.Include.NON_NULL)
internal data class RequestCall<P>(
    @JacksonXmlProperty(localName = "RequestName")
    val requestName: String,
    @JacksonXmlProperty(localName = "Params")
    val params: P? = null
)
