/*
 * Tests how the Salto Spaces driver pins the server's TLS certificate, using a local HTTPS SHIP
 * server. The DriverFixture is expected to have connected once already and stored the presented
 * certificate as the controller's encryption key ref. The pinned() helper reads that ref back. The
 * first test reconnects, then restarts the server with a new certificate and checks the refusal.
 * The second checks key types that cannot be pinned. The last test calls
 * SaltoShipTransport.isCertificateTrustFailure directly to check how it sorts TLS exceptions.
 */
package z9.drivers.salto.spaces

import java.io.File
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import salto.standin.SaltoShipServerStandIn
import z9.drivers.CommOfflineReasonException
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.example.SaltoSpacesExampleHost
import z9.example.SaltoSpacesExampleHost.inSession
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.util.KeystoreUtil
import z9.util.SSLUtil

class SaltoSpacesDriverPinningTest {
    /**
     * Returns the unid of the controller's encryptionKeyRef together with its parsed certificate,
     * or null when no ref is stored. Tests compare the unid to check that the same ref is kept
     * rather than replaced.
     */
    private fun DriverFixture.pinned() = inSession(db) { s ->
        s.get(Controller::class.java, controllerUnid).controllerConfig.encryptionKeyRef?.let { it.unid to KeystoreUtil.parseX509Certificate(it.encryptionKey.bytes) }
    }

    @Test
    fun `the first certificate is pinned and reused, and a replaced one is refused`() {
        // By the time the fixture is built, the first connect is expected to have pinned the
        // certificate and imported the 5 doors of the site file.
        DriverFixture(https = true).use { f ->
            val presented = SSLUtil.fetchServerCertificate("localhost", f.salto.port)
            val (refUnid, certificate) = f.pinned()!!
            assertEquals(presented, certificate)
            assertEquals(5, f.doors().size)

            // A reconnect with the same certificate must keep the same key ref and leave the
            // controller ONLINE.
            f.driver.connect(f.controllerUnid)
            assertEquals(refUnid, f.pinned()!!.first)
            assertEquals(CommState.ONLINE, SaltoSpacesExampleHost.states(f.db)[f.controllerUnid]!!.commState)

            // The server is restarted on the same port with https, so it generates a new
            // self-signed certificate and the driver sees a different one at the same address.
            f.salto.close()
            f.salto = SaltoShipServerStandIn.start(File("stubs/site.xml"), f.salto.port, SaltoSpacesExampleHost.USERNAME,
                SaltoSpacesExampleHost.PASSWORD, https = true)
            // connect returns the controller state. Its lastConnectFailure must be an
            // AUTHENTICATION refusal whose message holds the SHA-256 fingerprints of both the new
            // and the pinned certificate.
            val refused = f.driver.connect(f.controllerUnid).lastConnectFailure as CommOfflineReasonException
            assertEquals(CommOfflineReason.AUTHENTICATION, refused.commOfflineReason)
            val replaced = SaltoShipTransport.sha256Fingerprint(SSLUtil.fetchServerCertificate("localhost", f.salto.port))
            assertTrue(refused.message!!.contains(replaced) && refused.message!!.contains(SaltoShipTransport.sha256Fingerprint(certificate)))
            assertEquals(CommState.OFFLINE, SaltoSpacesExampleHost.states(f.db)[f.controllerUnid]!!.commState)
            // The refusal must leave the pinned ref untouched.
            assertEquals(refUnid, f.pinned()!!.first)
        }
    }

    @Test
    fun `a certificate with a key algorithm or size that can't be pinned is refused and nothing is pinned`() {
        // Each triple gives the server's key algorithm, its key size and the text the refusal must
        // contain.
        for ((algorithm, size, why) in listOf(Triple("EC", 384, "unsupported CERT_EC key size 384"),
                Triple("RSA", 1024, "unsupported CERT_RSA key size 1024"), Triple("Ed25519", 255, "unsupported key algorithm"))) {
            DriverFixture(https = true, keyAlgorithm = algorithm, keySize = size).use { f ->
                val refused = f.driver.controllerStates.single().lastConnectFailure as CommOfflineReasonException
                assertEquals(CommOfflineReason.AUTHENTICATION, refused.commOfflineReason)
                assertTrue(refused.message!!.contains(why), refused.message)
                assertNull(f.pinned())
            }
        }
    }

    @Test
    fun `certificate trust failures are told from other TLS failures`() {
        // A handshake exception counts as a trust failure when its cause chain reaches a
        // CertPathValidatorException inside a CertificateException. An unverified peer also
        // counts. A plain SSLException and null do not count.
        assertTrue(SaltoShipTransport.isCertificateTrustFailure(SSLHandshakeException("x").apply { initCause(CertificateException(CertPathValidatorException("y"))) }))
        assertTrue(SaltoShipTransport.isCertificateTrustFailure(SSLPeerUnverifiedException("x")))
        assertFalse(SaltoShipTransport.isCertificateTrustFailure(SSLException("connection reset")))
        assertFalse(SaltoShipTransport.isCertificateTrustFailure(null))
    }
}
