package z9.drivers.salto.ship.transport

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import java.util.Base64

/** SHIP media type. */
private const val SHIP_CONTENT_TYPE_STRING = "application/vnd.saltosystems.ship.v1+xml"

/** Header carrying the SHIP API key. */
private const val API_KEY_HEADER = "Salto-SHIP-Key"

internal fun HeadersBuilder.applyAuth(auth: SaltoShipAuth) {
    when (auth) {
        is SaltoShipAuth.Basic -> {
            val raw = "${auth.username}:${auth.password}".toByteArray(Charsets.UTF_8)
            val encoded = Base64.getEncoder().encodeToString(raw)
            append(HttpHeaders.Authorization, "Basic $encoded")
        }
        is SaltoShipAuth.ApiKey -> append(API_KEY_HEADER, auth.key)
        SaltoShipAuth.None -> {}
    }
}
