/*
 * Models a function record for XML exchange. The record has a required ID, an optional name,
 * description and partition, and optional nested door memberships and user permissions. The file
 * also defines the request names for inserting, updating, inserting or updating, deleting and
 * listing functions.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Null optional fields are omitted when written, so a partial record sends only the fields it
 * sets.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbFunction(
    @param:JacksonXmlProperty(localName = "FunctionID")
    val functionId: Int,

    @param:JacksonXmlProperty(localName = "Name")
    val name: String? = null,

    @param:JacksonXmlProperty(localName = "Description")
    val description: String? = null,

    @param:JacksonXmlProperty(localName = "ExtPartitionID")
    val extPartitionId: String? = null,

    @param:JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Function")
    val membershipListDoorFunction: SaltoDbMembershipListDoorFunction? = null,

    @param:JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.User_Function")
    val accessPermissionListUserFunction: SaltoDbAccessPermissionListUserFunction? = null
)


/**
 * The list read name uses the SaltoDBFunctionList prefix rather than SaltoDBFunction.
 */
const val REQUEST_NAME_SALTO_DB_FUNCTION_INSERT = "SaltoDBFunction.Insert"
const val REQUEST_NAME_SALTO_DB_FUNCTION_UPDATE = "SaltoDBFunction.Update"
const val REQUEST_NAME_SALTO_DB_FUNCTION_INSERT_OR_UPDATE = "SaltoDBFunction.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_FUNCTION_DELETE = "SaltoDBFunction.Delete"
const val REQUEST_NAME_SALTO_DB_FUNCTION_LIST_READ = "SaltoDBFunctionList.Read"
