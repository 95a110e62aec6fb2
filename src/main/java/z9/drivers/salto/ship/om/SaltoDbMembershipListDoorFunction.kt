/*
 * Collects door-function membership entries from an XML element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * The entries repeat under the dotted element name with no extra wrapper element, and the list
 * defaults to empty.
 */
data class SaltoDbMembershipListDoorFunction(
    @JacksonXmlProperty(localName = "SaltoDB.Membership.Door_Function")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbMembershipDoorFunction> = emptyList(),
)
