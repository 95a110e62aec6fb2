package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/*
User on demand output control.
 */
data class SaltoDbAccessPermissionUserOutput(

    @param:JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String? = null,

    /*
        The id of the on demand output, checked with requireValidOutputId.
    */
    @param:JacksonXmlProperty(localName = "OutputID")
    val outputId: Int
) {
    init {
        requireValidOutputId(outputId)
    }
}
