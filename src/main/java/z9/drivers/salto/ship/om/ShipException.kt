package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * SHIP `Exception` element of a response: the SHIP error code and its message.
 */
data class ShipException(
    @JacksonXmlProperty(localName = "Code")
    val code: Int,
    @JacksonXmlProperty(localName = "Message")
    val message: String = ""
)
