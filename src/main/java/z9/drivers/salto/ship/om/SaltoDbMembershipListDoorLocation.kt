/*
 * Holds the Door_Location membership rows of a SaltoDB XML message as repeated unwrapped sibling
 * elements; an absent element leaves the list empty.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipListDoorLocation(
    @JacksonXmlProperty(localName = "SaltoDB.Membership.Door_Location")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbMembershipDoorLocation> = emptyList(),
)
