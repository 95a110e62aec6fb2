package z9.drivers.salto.ship.transport

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager
import z9.util.SSLUtil

/**
 * sends SHIP XML messages to the configured endpoint over HTTP.
 *
 * @param config HTTP configuration (URL, auth, timeouts).
 * @param client pre-built HttpClient. Default `HttpClient(OkHttp)` with `HttpTimeout` configured.
 *
 * closes [client] on [close].
 */
class SaltoShipTransport(
    private val config: SaltoShipConfig,
    private val client: HttpClient = buildClient(config),
) : AutoCloseable {

    /**
     * POST [xmlBody] to [SaltoShipConfig.url] and return the response body.
     * throws [SaltoShipTransportException] when the status is not 200.
     */
    suspend fun postShip(xmlBody: String): String {
        val response = client.post(config.url) {
            contentType(ContentType.parse(SHIP_CONTENT_TYPE))
            headers {
                applyAuth(config.auth)
            }
            setBody(xmlBody)
        }

        // The body is read before the status check so the exception can carry the server's
        // response text.
        val body = response.bodyAsText()
        val status = response.status.value

        // Only exactly 200 counts as success, so other 2xx codes such as 201 or 204 also throw.
        if (status != HTTP_OK) {
            throw SaltoShipTransportException(statusCode = status, responseBody = body)
        }

        return body
    }

    override fun close() {
        client.close()
    }

    companion object {
        const val SHIP_CONTENT_TYPE = "application/vnd.saltosystems.ship.v1+xml"
        const val SALTO_SHIP_KEY_HEADER = "Salto-SHIP-Key"

        /**
         * build a Ktor HttpClient backed by the OkHttp engine.
         */
        fun buildClient(config: SaltoShipConfig): HttpClient = HttpClient(OkHttp) {
            install(HttpTimeout) {
                requestTimeoutMillis = config.requestTimeoutMs
                connectTimeoutMillis = config.connectTimeoutMs
            }

            // Without a pinned certificate the engine keeps its default trust settings.
            config.pinnedCertificate?.let { cert ->
                engine {
                    config {
                        // The same trust manager goes to both the SSL context and
                        // sslSocketFactory, because OkHttp takes the manager alongside the
                        // factory.
                        val trustManager = SSLUtil.createPinnedCertTrustManager(cert) as X509TrustManager
                        val sslContext = javax.net.ssl.SSLContext.getInstance("TLS")
                        // Null key managers means no client certificate is offered, and null
                        // randomness uses the default source.
                        sslContext.init(null, arrayOf(trustManager), null)
                        sslSocketFactory(sslContext.socketFactory, trustManager)
                        hostnameVerifier { _, _ -> true }
                    }
                }
            }
        }

        /**
         * true when [e] or one of its causes is a certificate validation or peer verification failure
         */
        fun isCertificateTrustFailure(e: Throwable?): Boolean {
            var t: Throwable? = e
            // The throwable itself is checked before its causes, and a null input returns false.
            while (t != null) {
                if (t is java.security.cert.CertPathBuilderException ||
                    t is java.security.cert.CertPathValidatorException ||
                    t is java.security.cert.CertificateException ||
                    t is javax.net.ssl.SSLPeerUnverifiedException
                ) {
                    return true
                }
                t = t.cause
            }
            return false
        }

        /**
         * compute the hex SHA-256 fingerprint (colon-delimited) for [certificate]
         */
        fun sha256Fingerprint(certificate: X509Certificate): String {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(certificate.encoded)
            // Each byte becomes two uppercase hex digits, negatives included (-1 gives FF), so 32
            // bytes give 95 characters.
            return hash.joinToString(":") { "%02X".format(it) }
        }
    }
}

internal fun HeadersBuilder.applyAuth(auth: SaltoShipAuth) {
    when (auth) {
        is SaltoShipAuth.Basic -> {
            // UTF-8 bytes of "user:pass" are Base64-encoded; for example "u:p" becomes "dTpw".
            val raw = "${auth.username}:${auth.password}".toByteArray(Charsets.UTF_8)
            val encoded = Base64.getEncoder().encodeToString(raw)
            append(HttpHeaders.Authorization, "Basic $encoded")
        }
        is SaltoShipAuth.ApiKey -> append(SaltoShipTransport.SALTO_SHIP_KEY_HEADER, auth.key)
        // None adds no header at all.
        SaltoShipAuth.None -> {}
    }
}
