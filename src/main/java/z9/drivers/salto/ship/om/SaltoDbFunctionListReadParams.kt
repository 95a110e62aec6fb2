package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * SHIP SaltoDBFunctionList.Read request parameters.
 *
 * If one of:[startingFromFunctionId], [returnMembershipDoorFunction], [returnAccessPermissionUserFunction]
 * is left null it will not be added to request XML.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbFunctionListReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromFunctionID")
    val startingFromFunctionId: Int? = null,
    @JacksonXmlProperty(localName = "ReturnMembership_Door_Function")
    val returnMembershipDoorFunction: Boolean? = null,
    @JacksonXmlProperty(localName = "ReturnAccessPermission_User_Function")
    val returnAccessPermissionUserFunction: Boolean? = null,
)
