/*
 * Carries a single ExtZoneID string value, mapped by Jackson XML.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbZoneIdRef(
    @JacksonXmlProperty(localName = "ExtZoneID")
    val extZoneId: String,
)
