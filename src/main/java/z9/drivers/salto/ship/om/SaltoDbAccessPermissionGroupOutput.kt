/*
 * Maps an output assigned to a group for XML, and checks the required output ID each time one is
 * built.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionGroupOutput(
    @JacksonXmlProperty(localName = "ExtGroupID")
    val extGroupId: String? = null,
    @JacksonXmlProperty(localName = "OutputID")
    val outputId: Int
) {
    init {
        requireValidOutputId(outputId)
    }
}
