/*
 * Holds group-zone access permissions as repeated XML elements. Because wrapping is turned off,
 * these elements sit directly under the parent element, and the list starts empty by default.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListGroupZone(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.Group_Zone")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionGroupZone> = emptyList()
)
