/*
 * Parameters for a paged location list read, written as XML elements.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL leaves out every field that is still null, so a request built with only maxCount writes
 * just the MaxCount element and none of the optional filters or flags.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbLocationListReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromLocationID")
    val startingFromLocationId: Int? = null,
    @JacksonXmlProperty(localName = "ReturnMembership_Door_Location")
    val returnMembershipDoorLocation: Boolean? = null,
    @JacksonXmlProperty(localName = "ReturnAccessPermission_User_Location")
    val returnAccessPermissionUserLocation: Boolean? = null,
)
