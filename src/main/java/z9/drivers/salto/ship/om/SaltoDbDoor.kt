/*
 * Describes one door record as an XML element: each constructor property maps to a child element
 * named by its JacksonXmlProperty annotation, and the string constants below name the requests
 * that write or read such records. Only extDoorId has no default; every other property starts as
 * null, so a caller can set just the fields it means to send.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * NON_NULL makes Jackson leave out every null property when writing, so a door built with only
 * extDoorId becomes an element holding just ExtDoorID. The three membership-list properties are
 * nested objects whose element names contain dots, which are used exactly as written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbDoor(

    // Identity
    @JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String,

    // Core Door attributes
    @JacksonXmlProperty(localName = "Name")
    val name: String? = null,

    @JacksonXmlProperty(localName = "Description")
    val description: String? = null,

    @JacksonXmlProperty(localName = "GPF1")
    val gpf1: String? = null,

    @JacksonXmlProperty(localName = "GPF2")
    val gpf2: String? = null,

    // Timings
    @JacksonXmlProperty(localName = "OpenTime")
    val openTime: Int? = null,

    @JacksonXmlProperty(localName = "OpenTimeADA")
    val openTimeAda: Int? = null,

    // Opening behavior
    @JacksonXmlProperty(localName = "OpeningMode")
    val openingMode: Int? = null,

    @JacksonXmlProperty(localName = "TimedPeriodsTableID")
    val timedPeriodsTableId: Int? = null,

    @JacksonXmlProperty(localName = "AutomaticChangesTableID")
    val automaticChangesTableId: Int? = null,

    @JacksonXmlProperty(localName = "CalendarID")
    val calendarId: Int? = null,

    @JacksonXmlProperty(localName = "KeypadCode")
    val keypadCode: String? = null,

    @JacksonXmlProperty(localName = "AuditOnKeys")
    val auditOnKeys: Boolean? = null,

    @JacksonXmlProperty(localName = "AntipassbackEnabled")
    val antipassbackEnabled: Boolean? = null,

    @JacksonXmlProperty(localName = "OutwardAntipassback")
    val outwardAntipassback: Boolean? = null,

    // External hierarchy
    @JacksonXmlProperty(localName = "ExtWorldTimeZoneID")
    val extWorldTimeZoneId: String? = null,

    @JacksonXmlProperty(localName = "ExtPartitionID")
    val extPartitionId: String? = null,

    // Status
    @JacksonXmlProperty(localName = "UpdateRequired")
    val updateRequired: Boolean? = null,

    @JacksonXmlProperty(localName = "BatteryStatus")
    val batteryStatus: Int? = null,

    // Membership lists
    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Zone")
    val membershipListDoorZone: SaltoDbMembershipListDoorZone? = null,

    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Location")
    val membershipListDoorLocation: SaltoDbMembershipListDoorLocation? = null,

    @JacksonXmlProperty(localName = "SaltoDB.MembershipList.Door_Function")
    val membershipListDoorFunction: SaltoDbMembershipListDoorFunction? = null
)


/**
 * The four write requests share the SaltoDBDoor prefix and differ only in their operation suffix.
 * They are plain strings, so a misspelling here is not caught at compile time.
 */
const val REQUEST_NAME_SALTO_DB_DOOR_INSERT = "SaltoDBDoor.Insert"
const val REQUEST_NAME_SALTO_DB_DOOR_UPDATE = "SaltoDBDoor.Update"
const val REQUEST_NAME_SALTO_DB_DOOR_INSERT_OR_UPDATE = "SaltoDBDoor.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_DOOR_DELETE = "SaltoDBDoor.Delete"

/**
 * This uses the SaltoDBDoorList prefix rather than SaltoDBDoor, so the list read is named
 * separately from the single-door requests above.
 */
const val REQUEST_NAME_SALTO_DB_DOOR_LIST_READ = "SaltoDBDoorList.Read"
