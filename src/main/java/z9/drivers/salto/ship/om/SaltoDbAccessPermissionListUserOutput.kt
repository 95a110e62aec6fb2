/*
 * Holds user-output access permissions for XML mapping. Each entry appears as its own sibling
 * element rather than inside a wrapper, and the list defaults to empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListUserOutput(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.User_Output")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionUserOutput> = emptyList()
)
