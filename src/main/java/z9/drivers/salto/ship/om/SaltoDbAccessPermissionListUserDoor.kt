/*
 * Holds user-door access permissions for Jackson XML mapping. Each entry is written as an
 * unwrapped sibling element with the given local name, and the list defaults to empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListUserDoor(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.User_Door")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionUserDoor> = emptyList()
)
