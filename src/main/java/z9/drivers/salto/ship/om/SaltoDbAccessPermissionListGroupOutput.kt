/*
 * Maps a list of group-output access permissions to XML with Jackson. Each entry becomes its own
 * repeated element, with no wrapper element around the list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListGroupOutput(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.Group_Output")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionGroupOutput> = emptyList()
)
