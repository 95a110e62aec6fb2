package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Envelope to serialize/deserialize <SaltoDBDoor> wrapper.
 */
data class SaltoDbDoorEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBDoor")
    val door: SaltoDbDoor
)
