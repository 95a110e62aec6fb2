/*
 * Maps user-function access permissions to and from XML. Each entry is a separate, unwrapped
 * element, and a new instance built without arguments holds an empty list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListUserFunction(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.User_Function")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionUserFunction> = emptyList()
)
