/*
 * Wraps one user so Jackson writes it under a SaltoDBUser element.
 */
package z9.drivers.salto.ship.om

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class SaltoDbUserEnvelope(
    @JacksonXmlProperty(localName = "SaltoDBUser")
    val user: SaltoDbUser
)
