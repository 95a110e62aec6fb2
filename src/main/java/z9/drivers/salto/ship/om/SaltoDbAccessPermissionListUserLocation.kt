/*
 * Gathers user-location access permissions as repeated XML elements. Jackson adds no wrapping
 * element around them, and the entries list starts out empty by default.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbAccessPermissionListUserLocation(
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermission.User_Location")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbAccessPermissionUserLocation> = emptyList()
)
