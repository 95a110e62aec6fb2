package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.time.LocalDateTime

/**
 * GetInfo response parameters.
 */
data class GetInfoResponse(
    @JacksonXmlProperty(localName = "ProtocolID") val protocolId: String,
    @JacksonXmlProperty(localName = "ProtocolVersion") val protocolVersion: String,
    @JacksonXmlProperty(localName = "DateTime") val dateTime: LocalDateTime,
    @JacksonXmlProperty(localName = "DefaultLanguage") val defaultLanguage: String
)
