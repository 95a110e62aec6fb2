package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbAccessPermissionUserZone(

    /*
        External id of the user.
    */
    @param:JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String? = null,

    /*
        ID of the zone to configure access to.
    */
    @param:JacksonXmlProperty(localName = "ExtZoneID")
    val extZoneId: String,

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
