package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAccessPermissionUserDoor(

    /*
        External id of the user.
    */
    @param:JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String? = null,

    /*
        ID of the door to configure access to.
    */
    @param:JacksonXmlProperty(localName = "ExtDoorID")
    val extDoorId: String,

    /*
        The id of the timezone table to use, checked with requireValidAccessTimezoneTableId.
    */
    @param:JacksonXmlProperty(localName = "TimezoneTableID")
    val timezoneTableId: Int? = null,

    /*
        Whether the access is restricted to the given period.
    */
    @param:JacksonXmlProperty(localName = "UsePeriod")
    val usePeriod: Boolean? = null,

    /*
        Start and expire dates of the access.
    */
    @param:JacksonXmlProperty(localName = "Period")
    val period : Period? = null
) {
    init {
        timezoneTableId?.let { requireValidAccessTimezoneTableId(it)}
    }
}
