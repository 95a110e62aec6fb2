/*
 * Wraps one timezone table so Jackson writes it under a SaltoDBTimezoneTable element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbTimezoneTableEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBTimezoneTable")
    val table: SaltoDbTimezoneTable
)
