/*
 * Holds the Door_Zone membership rows of a SaltoDB XML message as repeated sibling elements,
 * defaulting to an empty list when none appear.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipListDoorZone(
    @JacksonXmlProperty(localName = "SaltoDB.Membership.Door_Zone")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbMembershipDoorZone> = emptyList(),
)
