/* Stand-in for the z9 host platform (not part of the driver): small utilities of the host: loggers, null checks, certificates. */
package z9.util

import java.io.ByteArrayInputStream
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object UnobfuscatedLoggerFactory {
    fun getLogger(type: Class<*>, packageName: String, className: String): Logger = LogManager.getLogger("$packageName.$className")
}

object NullSafe {
    fun isNullOrBlank(value: String?): Boolean = value.isNullOrBlank()
    fun equals(a: Any?, b: Any?): Boolean = a == b
}

object KeystoreUtil {
    fun parseX509Certificate(bytes: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
}

object SSLUtil {
    /** The certificate [host]:[port] presents, read without trusting it. */
    fun fetchServerCertificate(host: String, port: Int): X509Certificate {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(PinnedCertTrustManager(null)), SecureRandom())
        (context.socketFactory.createSocket(host, port) as SSLSocket).use { socket ->
            socket.startHandshake()
            return socket.session.peerCertificates[0] as X509Certificate
        }
    }

    /** Trusts a server that presents [certificate], and no other. */
    fun createPinnedCertTrustManager(certificate: X509Certificate): TrustManager = PinnedCertTrustManager(certificate)

    private class PinnedCertTrustManager(private val pinned: X509Certificate?) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("client certificates are not accepted")

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (pinned != null && chain.firstOrNull() != pinned) {
                throw CertificateException("server certificate is not the pinned one")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
