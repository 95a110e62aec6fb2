package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/*
Sets the function for the user.
 */
data class SaltoDbAccessPermissionUserFunction(

    @param:JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String? = null,

    @param:JacksonXmlProperty(localName = "FunctionID")
    val functionId: Int
)
