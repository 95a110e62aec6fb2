/*
 * Maps one Salto group to XML for the SHIP group requests named at the end of this file. Jackson
 * writes each property under the element name given in its annotation. The NON_NULL rule drops
 * every null field, so a group built with only extGroupId serializes to a single ExtGroupID child.
 * The door, zone, output and membership lists nest under their dotted element names. Only
 * extGroupId has no default, so every group must carry one.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * SaltoDBGroup as used by Insert/Update/Delete.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbGroup(
    @JacksonXmlProperty(localName = "ExtGroupID")
    val extGroupId: String,

    @JacksonXmlProperty(localName = "Name")
    val name: String? = null,

    @JacksonXmlProperty(localName = "Description")
    val description: String? = null,

    @JacksonXmlProperty(localName = "ExtPartitionID")
    val extPartitionId: String? = null,

    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.Group_Door")
    val accessPermissionListGroupDoor: SaltoDbAccessPermissionListGroupDoor? = null,

    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.Group_Zone")
    val accessPermissionListGroupZone: SaltoDbAccessPermissionListGroupZone? = null,

    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.Group_Output")
    val accessPermissionListGroupOutput: SaltoDbAccessPermissionListGroupOutput? = null,

    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.User_Group")
    val membershipListUserGroup: SaltoDbMembershipListUserGroup? = null
)

/** Request names used by the Salto SHIP Web Service */
const val REQUEST_NAME_SALTO_DB_GROUP_INSERT = "SaltoDBGroup.Insert"
const val REQUEST_NAME_SALTO_DB_GROUP_UPDATE = "SaltoDBGroup.Update"
const val REQUEST_NAME_SALTO_DB_GROUP_INSERT_OR_UPDATE = "SaltoDBGroup.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_GROUP_DELETE = "SaltoDBGroup.Delete"
/**
 * Unlike the four names above, this one uses the SaltoDBGroupList prefix rather than SaltoDBGroup.
 */
const val REQUEST_NAME_SALTO_DB_GROUP_LIST_READ = "SaltoDBGroupList.Read"
