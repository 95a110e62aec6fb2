package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbUserListReadParams(
    /** Max number of users to return */
    @param:JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,

    /** External user ID to start reading from. */
    @param:JacksonXmlProperty(localName = "StartingFromExtUserID")
    val startingFromExtUserId: String? = null,

    /** Return user/door access permission rows. */
    @param:JacksonXmlProperty(localName = "ReturnAccessPermission_User_Door")
    val returnAccessPermissionUserDoor: Boolean? = null,

    /** Return user/zone access permission rows. */
    @param:JacksonXmlProperty(localName = "ReturnAccessPermission_User_Zone")
    val returnAccessPermissionUserZone: Boolean? = null,

    /** Return user/group membership rows. */
    @param:JacksonXmlProperty(localName = "ReturnMembership_User_Group")
    val returnMembershipUserGroup: Boolean? = null,

    /** Return user/location access permission rows. */
    @param:JacksonXmlProperty(localName = "ReturnAccessPermission_User_Location")
    val returnAccessPermissionUserLocation: Boolean? = null,

    /** Return user/function access permission rows. */
    @param:JacksonXmlProperty(localName = "ReturnAccessPermission_User_Function")
    val returnAccessPermissionUserFunction: Boolean? = null
)
