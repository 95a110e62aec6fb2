/*
 * Holds one door reference, mapped to an ExtDoorID XML element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbDoorIdRef(
    @param:JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String
)
