/*
 * Carries a single integer timezone table ID as a TimezoneTableID XML element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbTimezoneTableIdRef(
    @JacksonXmlProperty(localName = "TimezoneTableID")
    val timezoneTableId: Int
)
