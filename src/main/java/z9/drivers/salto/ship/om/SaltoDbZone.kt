/*
 * Describes a zone record for Jackson XML, fixing the element name of each field, and defines the
 * request names for zone operations. Only the external zone ID is required; every other field
 * defaults to null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Null fields are left out of the written XML, so a partly filled record carries only the values
 * that were set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbZone(
    @JacksonXmlProperty(localName = "ExtZoneID")
    val extZoneId: String,
    @JacksonXmlProperty(localName = "Name")
    val name: String? = null,
    @JacksonXmlProperty(localName = "Description")
    val description: String? = null,
    @JacksonXmlProperty(localName = "IsLow")
    val isLow: Boolean? = null,
    @JacksonXmlProperty(localName = "IsFreeAssignment")
    val isFreeAssignment: Boolean? = null,
    @JacksonXmlProperty(localName = "FreeAssignmentGroup")
    val freeAssignmentGroup: Int? = null,
    @JacksonXmlProperty(localName = "ExtPartitionID")
    val extPartitionId: String? = null,
    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Zone")
    val membershipListDoorZone: SaltoDbMembershipListDoorZone? = null,
)

const val REQUEST_NAME_SALTO_DB_ZONE_INSERT: String = "SaltoDBZone.Insert"

const val REQUEST_NAME_SALTO_DB_ZONE_UPDATE: String = "SaltoDBZone.Update"

const val REQUEST_NAME_SALTO_DB_ZONE_INSERT_OR_UPDATE: String = "SaltoDBZone.InsertOrUpdate"

const val REQUEST_NAME_SALTO_DB_ZONE_DELETE: String = "SaltoDBZone.Delete"

/**
 * This name uses the SaltoDBZoneList prefix, unlike the single-zone operations above.
 */
const val REQUEST_NAME_SALTO_DB_ZONE_LIST_READ: String = "SaltoDBZoneList.Read"
