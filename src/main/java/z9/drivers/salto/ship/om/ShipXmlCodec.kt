/*
 * One shared XmlMapper serves both directions: requests are serialized whole, and responses are
 * parsed into a RequestResponse whose payload type comes from the caller's class at runtime.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * Encodes SHIP requests to XML and decodes SHIP responses from XML.
 */
object ShipXmlCodec {
    private val mapper: XmlMapper = XmlMapper().apply {
        registerModule(KotlinModule.Builder().build())
        registerModule(JavaTimeModule())
        // Applies to every String value decoded through this mapper.
        registerModule(SimpleModule().addDeserializer(String::class.java, TrimmingStringDeserializer))
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        // Lets responses carry elements that match no property without failing.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    internal fun <P> encodeRequest(request: RequestCall<P>): String = mapper.writeValueAsString(request)

    /**
     * Type erasure would otherwise lose R; the parametric type restores it, so the inner payload
     * decodes as responseType.
     */
    internal fun <R> decodeResponse(xml: String, responseType: Class<R>): RequestResponse<R> =
        mapper.readValue(xml, mapper.typeFactory.constructParametricType(RequestResponse::class.java, responseType))
}
