/*
 * Defines the user record exchanged as XML, along with request-name strings and integer codes for
 * key status and mobile app. Only ExtUserID is required. Every other field is nullable, and
 * NON_NULL leaves it out of the XML when null, so a request carries only the fields given a value.
 * The Kotlin names effective and expires map to UserActivation and UserExpiration.Enabled. Dotted
 * local names such as UserExpiration.ExpDate are written as single element names.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.time.LocalDateTime

/**
 * SaltoDBUser as used by Insert/Update/InsertOrUpdate and returned by SaltoDBUserList.Read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbUser(
    @JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String,
    @JacksonXmlProperty(localName = "FirstName")
    val firstName: String? = null,
    @JacksonXmlProperty(localName = "LastName")
    val lastName: String? = null,
    @JacksonXmlProperty(localName = "Title")
    val title: String? = null,
    @JacksonXmlProperty(localName = "CalendarID")
    val calendarId: Int? = null,
    @JacksonXmlProperty(localName = "UserActivation")
    val effective: LocalDateTime? = null,
    @JacksonXmlProperty(localName = "UserExpiration.Enabled")
    val expires: Boolean? = null,
    @JacksonXmlProperty(localName = "UserExpiration.ExpDate")
    val expirationDate: LocalDateTime? = null,
    @JacksonXmlProperty(localName = "AuxDisabled")
    val auxDisabled: Boolean? = null,
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.User_Door")
    val accessPermissionList_USERxDOOR: SaltoDbAccessPermissionListUserDoor? = null,
    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.User_Zone")
    val accessPermissionList_USERxZONE: SaltoDbAccessPermissionListUserZone? = null,
    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.User_Group")
    val membershipList_USERxGROUP: SaltoDbMembershipListUserGroup? = null
)

// Requests
const val REQUEST_NAME_SALTO_DB_USER_INSERT = "SaltoDBUser.Insert"
const val REQUEST_NAME_SALTO_DB_USER_UPDATE = "SaltoDBUser.Update"
const val REQUEST_NAME_SALTO_DB_USER_INSERT_OR_UPDATE = "SaltoDBUser.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_USER_DELETE = "SaltoDBUser.Delete"
/**
 * The list read request uses the SaltoDBUserList prefix, not SaltoDBUser.
 */
const val REQUEST_NAME_SALTO_DB_USER_LIST_READ = "SaltoDBUserList.Read"

// Current key status values
const val CURRENT_KEY_STATUS_NOT_APPLICABLE = 0
/**
 * Key status codes are consecutive integers from 0 to 6, and no field of SaltoDbUser refers to
 * them.
 */
const val CURRENT_KEY_STATUS_NO_UPDATE_REQUIRED = 1
const val CURRENT_KEY_STATUS_UPDATE_RECOMMENDED = 2
const val CURRENT_KEY_STATUS_UPDATE_REQUIRED = 3
const val CURRENT_KEY_STATUS_REEDITION_REQUIRED = 4
const val CURRENT_KEY_STATUS_EXPIRED = 5
const val CURRENT_KEY_STATUS_PENDING_ACTIVATION = 6

// Mobile app values
const val MOBILE_APP_NONE = 0
/**
 * Mobile app codes run from 0 to 3, with 0 named as none.
 */
const val MOBILE_APP_JUSTIN_MSVN = 1
const val MOBILE_APP_JUSTIN_MOBILE = 2
const val MOBILE_APP_THIRD_PARTY = 3
