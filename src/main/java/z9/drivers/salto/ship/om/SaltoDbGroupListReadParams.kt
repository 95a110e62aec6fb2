/*
 * Holds the parameters of a group list read request. Jackson maps each property to the XML element
 * named in its annotation: a required maxCount, an optional starting external group ID, and
 * optional flags about returned data.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Only maxCount is always written. Any optional field left at its null default is omitted from the
 * XML.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbGroupListReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,

    @JacksonXmlProperty(localName = "StartingFromExtGroupID")
    val startingFromExtGroupId: String? = null,

    @JacksonXmlProperty(localName = "ReturnAccessPermission_Group_Door")
    val returnAccessPermissionGroupDoor: Boolean? = null,

    @JacksonXmlProperty(localName = "ReturnAccessPermission_Group_Zone")
    val returnAccessPermissionGroupZone: Boolean? = null,

    @JacksonXmlProperty(localName = "ReturnAccessPermission_Group_Output")
    val returnAccessPermissionGroupOutput: Boolean? = null,

    @JacksonXmlProperty(localName = "ReturnMembership_User_Group")
    val returnMembershipUserGroup: Boolean? = null
)
