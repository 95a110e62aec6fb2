/*
 * Holds group-door permission entries that serialize as repeated Group_Door elements directly
 * under the parent, with no wrapper element around them.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListGroupDoor(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.Group_Door")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionGroupDoor> = emptyList()
)
