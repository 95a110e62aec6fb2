/*
 * References a user by its required ExtUserID; NON_NULL omits the optional integer
 * PictureFileResult from the XML when it is null.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbUserIdRef(
    @JacksonXmlProperty(localName = "ExtUserID")
    val extUserId: String,
    @JacksonXmlProperty(localName = "PictureFileResult")
    val pictureFileResult: Int? = null
)
