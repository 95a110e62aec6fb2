/*
 * Holds the User_Group membership rows of a SaltoDB XML message as repeated sibling elements,
 * defaulting to an empty list when none appear.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbMembershipListUserGroup(
    @JacksonXmlProperty(localName = "SaltoDB.Membership.User_Group")
    @JacksonXmlElementWrapper(useWrapping = false)
    val entries: List<SaltoDbMembershipUserGroup> = emptyList(),
)
