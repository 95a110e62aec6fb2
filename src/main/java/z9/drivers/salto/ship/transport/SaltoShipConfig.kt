package z9.drivers.salto.ship.transport

import java.security.cert.X509Certificate

/**
 * per-site/partition SHIP HTTP configuration
 *
 * ## pinnedCertificate
 * - when non-null: the transport trusts the server through
 *   `SSLUtil.createPinnedCertTrustManager` built from this certificate.
 * - null means the platform default trust store is used.
 */
data class SaltoShipConfig(
    val url: String,
    val auth: SaltoShipAuth = SaltoShipAuth.None,
    val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS,
    val requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
    val pinnedCertificate: X509Certificate? = null,
) {

    companion object {

        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000L
        const val DEFAULT_REQUEST_TIMEOUT_MS = 30_000L
    }
}
