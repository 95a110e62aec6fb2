package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/*
Sets the location for the user.
 */
data class SaltoDbAccessPermissionUserLocation(

    @param:JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String? = null,

    @param:JacksonXmlProperty(localName = "LocationID")
    val locationId: Int
)
