package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * User-group membership payload with an optional per-membership [period].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbMembershipUserGroup(
    @JacksonXmlProperty(localName = "ExtUserID") val extUserId: String? = null,
    @JacksonXmlProperty(localName = "ExtGroupID") val extGroupId: String? = null,
    @JacksonXmlProperty(localName = "UsePeriod") val usePeriod: Boolean? = null,
    @JacksonXmlProperty(localName = "Period") val period: Period? = null,
)
