/*
 * Holds repeated SaltoDBUser elements directly, with no extra wrapper element around them, and
 * defaults to an empty list.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbUserList(
    @JacksonXmlProperty(localName = "SaltoDBUser")
    @JacksonXmlElementWrapper(useWrapping = false)
    val users: List<SaltoDbUser> = emptyList()
)
