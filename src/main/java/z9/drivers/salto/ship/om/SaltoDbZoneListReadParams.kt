package z9.drivers.salto.ship.om

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/** Request parameters for SaltoDBZoneList.Read. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class SaltoDbZoneListReadParams(
    @JacksonXmlProperty(localName = "MaxCount")
    val maxCount: Int,
    @JacksonXmlProperty(localName = "StartingFromExtZoneID")
    val startingFromExtZoneId: String? = null,
    @JacksonXmlProperty(localName = "ReturnMembership_Door_Zone")
    val returnMembershipDoorZone: Boolean? = null
)
