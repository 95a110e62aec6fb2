/*
 * Wraps a repeated SaltoDB.Timezone element list whose items sit directly under the parent
 * element; when none are present, the list is empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbTimezoneList(
    @JacksonXmlProperty(localName = "SaltoDB.Timezone")
    @JacksonXmlElementWrapper(useWrapping = false)
    val timezones: List<SaltoDbTimezone> = emptyList()
)
