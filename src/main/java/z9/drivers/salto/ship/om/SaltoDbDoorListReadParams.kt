package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/** Request parameters for SaltoDBDoorList.Read. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbDoorListReadParams(
    @param:JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @param:JacksonXmlProperty(localName = "StartingFromExtDoorID")
    val startingFromExtDoorId: String? = null,
    @param:JacksonXmlProperty(localName = "ReturnMembership_Door_Zone")
    val returnMembershipDoorZone: Boolean? = null,
    @param:JacksonXmlProperty(localName = "ReturnMembership_Door_Location")
    val returnMembershipDoorLocation: Boolean? = null,
    @param:JacksonXmlProperty(localName = "ReturnMembership_Door_Function")
    val returnMembershipDoorFunction: Boolean? = null
)
