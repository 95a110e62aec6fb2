/*
 * Maps one location record to XML through Jackson, naming each property's element, and defines the
 * request names used to insert, update, insert-or-update, delete and list-read locations. Only
 * locationId is required.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Null properties are left out of the XML, so a record built with only locationId writes just a
 * LocationID element.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbLocation(
    @JacksonXmlProperty(localName = "LocationID")
    val locationId: Int,

    @JacksonXmlProperty(localName = "Name")
    val name: String? = null,

    @JacksonXmlProperty(localName = "Description")
    val description: String? = null,

    @JacksonXmlProperty(localName = "ExtPartitionID")
    val extPartitionId: String? = null,

    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Location")
    val membershipListDoorLocation: SaltoDbMembershipListDoorLocation? = null,

    @JacksonXmlProperty(localName = "SaltoDB.AccessPermissionList.User_Location")
    val accessPermissionListUserLocation: SaltoDbAccessPermissionListUserLocation? = null
)

/**
 * Unlike the other four, the list read uses the SaltoDBLocationList prefix.
 */
const val REQUEST_NAME_SALTO_DB_LOCATION_INSERT = "SaltoDBLocation.Insert"
const val REQUEST_NAME_SALTO_DB_LOCATION_UPDATE = "SaltoDBLocation.Update"
const val REQUEST_NAME_SALTO_DB_LOCATION_INSERT_OR_UPDATE = "SaltoDBLocation.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_LOCATION_DELETE = "SaltoDBLocation.Delete"
const val REQUEST_NAME_SALTO_DB_LOCATION_LIST_READ = "SaltoDBLocationList.Read"
