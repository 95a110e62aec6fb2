/*
 * Jackson XML collects repeated SaltoDBZone elements into a list of SaltoDbZone values.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbZoneList(
    @JacksonXmlProperty(localName = "SaltoDBZone")
    @JacksonXmlElementWrapper(useWrapping = false)
    val zones: List<SaltoDbZone> = emptyList(),
)
