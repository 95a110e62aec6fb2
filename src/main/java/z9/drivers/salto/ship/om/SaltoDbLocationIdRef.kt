/*
 * Refers to a location by integer ID under a LocationID element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbLocationIdRef(
    @JacksonXmlProperty(localName = "LocationID")
    val locationId: Int
)
