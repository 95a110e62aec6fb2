/*
 * Maps user-zone access permissions as repeated XML elements with no wrapper. The entries list is
 * empty unless entries are given when the instance is built.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListUserZone(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.User_Zone")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionUserZone> = emptyList()
)
