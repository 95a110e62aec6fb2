/*
 * Connects each controller to a SALTO Spaces server through the SHIP client and keeps both sides
 * in step. Doors and zones are imported as Door and DevGroup rows, credential holders, roles,
 * schedules and holiday calendars are pushed out, and door statuses and the audit trail are polled
 * in. doConnect stores the client and a Domain2SaltoShip converter in the ControllerState, and
 * later methods read them back, returning early or throwing when they are missing. The
 * SaltoShipControllerStateExtension in controllerState.ext holds the TimezoneTableID and
 * CalendarID slot caches that the push methods share. Suspending client calls run through
 * runBlocking with small closure classes.
 */
package z9.drivers.salto.spaces

import java.io.IOException
import java.net.URI
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLException

import kotlinx.coroutines.runBlocking

import org.hibernate.Session
import org.joda.time.DateTime

import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.client.SaltoShipErrorCode
import z9.drivers.salto.ship.client.SaltoShipServerException
import z9.drivers.salto.ship.om.BATTERY_STATUS_LOW
import z9.drivers.salto.ship.om.BATTERY_STATUS_NORMAL
import z9.drivers.salto.ship.om.BATTERY_STATUS_VERY_LOW
import z9.drivers.salto.ship.om.COMM_STATUS_NO_COMMUNICATION
import z9.drivers.salto.ship.om.COMM_STATUS_OK
import z9.drivers.salto.ship.om.DOOR_STATUS_CLOSED
import z9.drivers.salto.ship.om.DOOR_STATUS_EMERGENCY_CLOSE
import z9.drivers.salto.ship.om.DOOR_STATUS_EMERGENCY_OPEN
import z9.drivers.salto.ship.om.DOOR_STATUS_INTRUSION
import z9.drivers.salto.ship.om.DOOR_STATUS_LEFT_OPENED
import z9.drivers.salto.ship.om.DOOR_STATUS_OPENED
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbZone
import z9.drivers.salto.ship.om.TAMPER_STATUS_ALARMED
import z9.drivers.salto.ship.om.TAMPER_STATUS_NORMAL
import z9.drivers.salto.ship.transport.SaltoShipAuth
import z9.drivers.salto.ship.transport.SaltoShipConfig
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.ControllerConfig
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.util.KeystoreUtil
import z9.util.NullSafe
import z9.util.SSLUtil
import z9.xml.CredHolderRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef
import org.apache.logging.log4j.Logger
import z9.om.dev.state.DoorLocalState
import z9.util.UnobfuscatedLoggerFactory

/**
 * One logger for the whole file; it is also handed to the base class constructor, so the driver's
 * own messages and the base class messages share it.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    SaltoSpacesDriver::class.java,
    "z9.drivers.salto.spaces",
    "SaltoSpacesDriver"
)

private val DOOR_POSITION_STATUSES = setOf(DOOR_STATUS_OPENED, DOOR_STATUS_CLOSED, DOOR_STATUS_LEFT_OPENED, DOOR_STATUS_INTRUSION)

/** Page size for door imports. */
internal const val DOOR_IMPORT_PAGE_SIZE: Int = 1024

/** Maximum number of door import pages. */
private const val DOOR_IMPORT_MAX_PAGES: Int = 100

/** Page size and maximum number of pages for zone imports. */
internal const val ZONE_IMPORT_PAGE_SIZE: Int = 1024
/**
 * The loop stops once pageCount reaches this value, so at most 100 pages of 1024 zones, 102,400
 * zones in all, are read in one import before the deletion phase is skipped.
 */
private const val ZONE_IMPORT_MAX_PAGES: Int = 100

/** Page size for audit-trail reads. */
internal const val AUDIT_POLL_PAGE_SIZE: Int = 1000

/** Default HTTPS port. */
private const val DEFAULT_HTTPS_PORT: Int = 443

/** RSA key sizes accepted for pinning. */
private val PINNABLE_RSA_KEY_SIZES = setOf(2048, 3072, 4096)

/** EC key sizes accepted for pinning. */
private val PINNABLE_EC_KEY_SIZES = setOf(256)

/**
 * Map a Salto door status into the domain [DoorLocalStateDelta]. Door statuses 4 and 5
 * are emergency unlocked and emergency locked, regardless of the communication status.
 *
 * For an online door (communication status 1) with a door position status of 0 to 3,
 * a door currently `UNLOCKED` or `LOCKED` goes back to `ACCESS_CONTROLLED`.
 *
 * Anything else yields null, leaving the local state unchanged.
 */
fun toDoorLocalStateDelta(
    saltoCommStatus: Int?,
    saltoDoorStatus: Int?,
    currentDoorLocalState: DoorLocalState?
): DoorLocalStateDelta? {
    // Emergency states take precedence over the communication status.
    if (saltoDoorStatus == DOOR_STATUS_EMERGENCY_OPEN) return DoorLocalStateDelta(
        DoorLocalState.UNLOCKED,
        EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED)
    )
    // Checked before the communication status as well, so an emergency close reported for a door
    // with no communication still yields LOCKED.
    if (saltoDoorStatus == DOOR_STATUS_EMERGENCY_CLOSE) return DoorLocalStateDelta(
        DoorLocalState.LOCKED,
        EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED)
    )
    // A null or non-OK communication status ends here, for example NO_COMMUNICATION with a closed
    // door, so a door that SALTO cannot reach never has its local state reset.
    if (saltoCommStatus == null || saltoCommStatus != COMM_STATUS_OK) return null
    // A null status, or any status outside DOOR_POSITION_STATUSES other than the two emergency
    // ones, gives no delta.
    if (saltoDoorStatus == null || saltoDoorStatus !in DOOR_POSITION_STATUSES) return null
    // Only a static unlocked or locked state is returned to access control.
    if (currentDoorLocalState == DoorLocalState.UNLOCKED || currentDoorLocalState == DoorLocalState.LOCKED) {
        // Example: an online door reporting DOOR_STATUS_CLOSED while stored as UNLOCKED becomes
        // ACCESS_CONTROLLED and raises a DOOR_LOCAL_ACCESS_CONTROLLED event.
        return DoorLocalStateDelta(
            DoorLocalState.ACCESS_CONTROLLED,
            EvtBuilder(EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED)
        )
    }
    // A door already ACCESS_CONTROLLED, or with no stored state, gets no delta, so a steady door
    // does not raise a new event on every poll.
    return null
}

/** Map a Salto audit operation code to the door local state it leads to, or null
 * if the operation doesn't change the state:
 * 56 → UNLOCKED,
 * 58 → LOCKED,
 * 57 and 59 → ACCESS_CONTROLLED. */
fun auditOperationToDoorLocalState(operation: Int?): DoorLocalState? = when (operation) {
    56 -> DoorLocalState.UNLOCKED
    58 -> DoorLocalState.LOCKED
    57, 59 -> DoorLocalState.ACCESS_CONTROLLED
    else -> null
}

/**
 * Whether `evtHwDateTime` lies within `devStatePollIntervalMillis` before or after `now`,
 * inclusive on both ends.
 *
 * A null `evtHwDateTime` yields false.
 */
fun isCurrentForDoorState(
    evtHwDateTime: DateTime?,
    now: DateTime,
    devStatePollIntervalMillis: Long
): Boolean {
    // Callers pass the event's hardware time, so an event without one is never treated as current.
    if (evtHwDateTime == null) return false
    // Example: with an interval of 60000 and now at 12:00:00.000, the window runs from
    // 11:59:00.000 to 12:01:00.000; an event at 11:59:00.000 counts, one at 11:58:59.999 does not.
    val lowerBound = now.minus(devStatePollIntervalMillis)
    val upperBound = now.plus(devStatePollIntervalMillis)
    // Written as two negations so that both bounds are inclusive; isBefore and isAfter are strict.
    return !evtHwDateTime.isBefore(lowerBound) && !evtHwDateTime.isAfter(upperBound)
}

/**
 * A driver for the SALTO_SPACES platform that syncs credential holders, privileges, holiday
 * calendars and holidays through the API sync base class. It overrides the connect, sync, poll and
 * door-action hooks defined there.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SaltoSpacesDriver : ApiSyncDriverBase<SaltoShipClient, Unit, Domain2SaltoShip, UnusedApiSyncSelectiveDeleteIterator, SaltoShipPollEvtsIterator, SaltoShipControllerStateExtension>(
    DevPlatform.SALTO_SPACES, "SALTO Spaces Driver",
    DevMod.IO_CONTROLLER_SALTO_SPACES_INTEGRATION, arrayOf(
        SyncObjType.CRED_HOLDER, SyncObjType.PRIV,
        SyncObjType.HOLCAL, SyncObjType.HOL
    ),
    emptySet(),
    mapOf(SyncObjType.CRED_HOLDER to 100),
    DevPlatform.SALTO_SPACES,
    5000, 60000, logger, false, 1024, null
) {
    /**
     * Re-read from the daemon config each time the property is accessed; a null setting falls back
     * to one executor thread.
     */
    override val numExecutorThreads get() =daemonGlobals.daemonConfig.saltoSpacesDriverConfig.numExecutorThreads?.toInt() ?: 1
    /**
     * A null evtPollIntervalMillis setting falls back to 5000.
     */
    override val evtPollInterval get() = daemonGlobals.daemonConfig.saltoSpacesDriverConfig.evtPollIntervalMillis?.toInt() ?: 5000
    /**
     * A null devStatePollIntervalMillis setting falls back to 60000. pollEvts also uses this value
     * as the half-width of the window in which an audit event may still change a door's local
     * state.
     */
    override val devStatePollInterval get() = daemonGlobals.daemonConfig.saltoSpacesDriverConfig.devStatePollIntervalMillis?.toInt() ?: 60000

    /**
     * Only delegates to the base class.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
    }

    /**
     * Order matters: the extension exists before its caches are reset, the address is checked
     * before any network work, and api and domain2api are set last, only after the client has
     * connected.
     */
    override fun doConnect(controllerState: ControllerState) {
        // The extension is created once and reused on later reconnects; resetSlotCaches is called
        // on it every time, whether it is new or reused.
        if (controllerState.ext == null) {
            controllerState.ext = SaltoShipControllerStateExtension()
        }
        (controllerState.ext as SaltoShipControllerStateExtension).resetSlotCaches()

        // A missing or blank address takes the controller offline with a NETWORK reason before any
        // URL or client is built.
        if (NullSafe.isNullOrBlank(controllerState.controllerAddress)) {
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Controller address is not set")
        }

        val scheme = if (controllerState.controllerDisableEncryption) { "http" } else { "https" }
        // A null port or a port of 0 adds no suffix, so the scheme's default port is used; port
        // 8443 gives ":8443".
        val portStr = if (controllerState.controllerPort != null) {
            if (controllerState.controllerPort == 0) {
                ""
            } else {
                ":${controllerState.controllerPort}"
            }
        } else {
            ""
        }
        val baseUrl = "$scheme://${controllerState.controllerAddress}$portStr"

        val auth: SaltoShipAuth = buildAuth(controllerState)
        // With encryption disabled the connection is plain http, so no pinned certificate is
        // loaded and controllerEncryptionKeyRef is not refreshed.
        val pinnedCertificate = if (controllerState.controllerDisableEncryption) {
            null
        } else {
            loadPinnedCertificate(controllerState)
        }

        // The first attempt uses whatever certificate is pinned, or none, in which case the
        // transport's own trust rules apply.
        val client = try {
            connectClient(controllerState, SaltoShipConfig(url = baseUrl, auth = auth, pinnedCertificate = pinnedCertificate))
        } catch (e: SSLException) {
            // Only a certificate trust failure on an encrypted connection is handled here; any
            // other SSLException, and every exception when encryption is off, propagates
            // unchanged.
            if (!controllerState.controllerDisableEncryption && SaltoShipTransport.isCertificateTrustFailure(e)) {
                val uri = URI(baseUrl)
                val host = uri.host
                // URI.port is -1 when the URL has no port, as when the controller port is null or
                // 0, so 443 is used to reach the server.
                val port = if (uri.port == -1) DEFAULT_HTTPS_PORT else uri.port
                // A pinned certificate exists but the server was not trusted, so the server
                // presented a different certificate. Its fingerprint is fetched only for the error
                // message, and a failure to fetch it becomes text instead of hiding the
                // AUTHENTICATION error.
                if (pinnedCertificate != null) {
                    val presented = try {
                        SaltoShipTransport.sha256Fingerprint(SSLUtil.fetchServerCertificate(host, port))
                    } catch (fetchFailure: IOException) {
                        "unavailable: $fetchFailure"
                    } catch (fetchFailure: GeneralSecurityException) {
                        "unavailable: $fetchFailure"
                    }
                    throw CommOfflineReasonException(
                        CommOfflineReason.AUTHENTICATION,
                        "SALTO server certificate (SHA-256 $presented) is not the one pinned on this controller " +
                                "(SHA-256 ${SaltoShipTransport.sha256Fingerprint(pinnedCertificate)}); if the SALTO " +
                                "server's certificate was replaced, clear the controller's encryption key ref to trust the new one",
                        e
                    )
                }
                // Nothing is pinned yet, so the certificate the server presents now is stored and
                // trusted from then on. If the second connect fails as well, that exception
                // propagates and nothing more is pinned.
                logger.warn("${controllerState.logPrefix}SALTO server certificate is not trusted ($e); pinning the " +
                        "certificate presented by $host:$port on this controller")
                // A separate connection to the same host and port fetches the certificate; this is
                // not the one from the failed handshake.
                val certificate = SSLUtil.fetchServerCertificate(host, port)
                // Pinning happens before the retry, so if the retry fails the certificate stays
                // stored and the next doConnect loads it as the pinned one.
                pinCertificate(controllerState, certificate)
                connectClient(controllerState, SaltoShipConfig(url = baseUrl, auth = auth, pinnedCertificate = certificate))
            } else {
                throw e
            }
        }

        // Set only after a successful probe. Every sync and poll method checks api for null and
        // returns early, so a failed connect leaves them inactive.
        controllerState.api = client
        // The converter uses the controller's default time zone for date conversions and the log
        // prefix for its messages.
        controllerState.domain2api = Domain2SaltoShip(controllerState.defaultTimeZone, controllerState.logPrefix)
    }

    /**
     * Opens a [SaltoShipClient] for [config], performs a connectivity probe, and logs the reported
     * server/protocol info. Returns the connected client; it is closed here only if the probe fails.
     */
    private fun connectClient(controllerState: ControllerState, config: SaltoShipConfig): SaltoShipClient {
        // Each call builds a fresh transport and client, so the retry after pinning does not reuse
        // the client that failed.
        val client = SaltoShipClient(SaltoShipTransport(config))
        try {
            // Connectivity probe + log startup info
            val info = runBlocking(block = SaltoSpacesDriverConnectClientInfoClosure(client))
            (controllerState.ext as SaltoShipControllerStateExtension).getInfoResponse = info
            logger.info(
                "${controllerState.logPrefix}Connected to SALTO Spaces: " +
                        "protocolId=${info.protocolId} protocolVersion=${info.protocolVersion} " +
                        "defaultLanguage=${info.defaultLanguage} dateTime=${info.dateTime}" +
                        (config.pinnedCertificate?.let { " pinnedCertificate=SHA-256 ${SaltoShipTransport.sha256Fingerprint(it)}" }
                            ?: "")
            )
            return client
        } catch (e: Throwable) {
            client.close()
            throw e
        }
    }

    /**
     * Loads the certificate pinned on this [controllerState]'s [Controller] via its
     * [ControllerConfig.encryptionKeyRef]. Returns null when nothing is pinned yet. Also refreshes
     * [ControllerState.controllerEncryptionKeyRef].
     */
    private fun loadPinnedCertificate(controllerState: ControllerState): X509Certificate? {
        // A no-cache session is used so the pinned key is read from the database and not from a
        // cached copy.
        val session = dbFacade.openSessionNoCache()
        try {
            // When the controller row is missing, the method returns before
            // controllerEncryptionKeyRef is touched, so the old in-memory value stays.
            val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: return null
            val ref = controller.controllerConfig?.encryptionKeyRef
            // Refreshed before the null check, so a cleared key ref also clears the in-memory copy
            // to null.
            controllerState.controllerEncryptionKeyRef = ref?.let { dbFacade.fullyLoad(it) as EncryptionKeyRef }
            // An empty key ref is how a controller is told to trust a new server certificate, as
            // the pinning error message instructs.
            if (ref == null) {
                return null
            }
            // A key ref whose EncryptionKey cannot be loaded throws, and doConnect fails instead
            // of falling back to trusting whatever the server presents.
            val encryptionKey = dbFacade.loadEncryptionKey(session, ref)
                ?: throw IllegalStateException("Unable to load EncryptionKey referenced by ${EncryptionKeyRefRef(ref)}")
            // The key bytes are read back as an X.509 certificate; pinCertificate stores them as
            // certificate.encoded.
            val certificate = KeystoreUtil.parseX509Certificate(encryptionKey.bytes)
            logger.info(
                "${controllerState.logPrefix}loadPinnedCertificate: ${EncryptionKeyRefRef(ref)} -> " +
                        "${certificate.subjectX500Principal.name} " +
                        "SHA-256 ${SaltoShipTransport.sha256Fingerprint(certificate)}"
            )
            // The certificate returned here is passed as pinnedCertificate to the first connect
            // attempt.
            return certificate
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Persists [certificate] — the certificate newly trusted for this controller's SALTO server — as
     * this [controllerState]'s [ControllerConfig.encryptionKeyRef], creating the [EncryptionKey] and
     * [EncryptionKeyRef] rows. Only RSA and EC keys of the pinnable sizes are accepted.
     * [ControllerState.controllerEncryptionKeyRef] is refreshed. Runs in its own transaction on a
     * fresh session.
     */
    private fun pinCertificate(controllerState: ControllerState, certificate: X509Certificate) {
        // The certificate's public key type sets both the stored algorithm tag and the size that
        // is checked.
        val publicKey = certificate.publicKey
        // RSA size is the modulus bit length and EC size is the bit length of the curve order.
        // Example: a P-256 key gives 256, which is accepted; a P-384 key gives 384 and is
        // rejected.
        val (keyAlgorithm, keySize) = when (publicKey) {
            is RSAPublicKey -> Pair("CERT_RSA", publicKey.modulus.bitLength())
            is ECPublicKey -> Pair("CERT_EC", publicKey.params.order.bitLength())
            else -> throw CommOfflineReasonException(
                CommOfflineReason.AUTHENTICATION,
                "cannot pin SALTO server certificate ${certificate.subjectX500Principal.name}: " +
                        "unsupported key algorithm ${publicKey.algorithm}"
            )
        }
        // Example: an RSA key with a 1024-bit modulus fails this check, so the controller stays
        // offline with an AUTHENTICATION reason and nothing is written.
        if (!(if (keyAlgorithm == "CERT_RSA") PINNABLE_RSA_KEY_SIZES else PINNABLE_EC_KEY_SIZES).contains(keySize)) {
            throw CommOfflineReasonException(
                CommOfflineReason.AUTHENTICATION,
                "cannot pin SALTO server certificate ${certificate.subjectX500Principal.name}: " +
                        "unsupported $keyAlgorithm key size $keySize"
            )
        }

        // Validation runs before the session opens, so a rejected key never opens a transaction.
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // The Account, if any, the controller is in; the new rows are linked to it.
            val account: Account? = controllerState.accountUnid?.let {
                // The key and the ref share this account, and it is the same account the
                // controller is scoped to.
                session.load(Account::class.java, it)
            }

            // The arguments are the algorithm tag, the key size, a fresh random UUID string and
            // the DER encoding of the certificate, which loadPinnedCertificate later parses.
            val encryptionKey = EncryptionKey(
                keyAlgorithm,
                keySize,
                UUID.randomUUID().toString(),
                certificate.encoded
            )
            encryptionKey.account = account
            // The key is saved before the ref is built from it, so the ref points at a persisted
            // key.
            session.save(encryptionKey)

            // The ref is what ControllerConfig.encryptionKeyRef holds; loadPinnedCertificate
            // follows it back to the key bytes.
            val encryptionKeyRef = EncryptionKeyRef(encryptionKey)
            encryptionKeyRef.account = account
            session.save(encryptionKeyRef)

            // Looked up only after both rows are saved; if the controller is missing, the
            // exception is thrown before flushAndCommit runs.
            val controller =
                session.get(Controller::class.java, controllerState.controllerUnid)
                    ?: throw IllegalStateException("Controller ${controllerState.controllerUnid} not in database")

            val controllerConfig = controller.controllerConfig
            // This link is what makes loadPinnedCertificate return the certificate on the next
            // connect.
            controllerConfig.encryptionKeyRef = encryptionKeyRef
            session.update(controllerConfig)

            // Refresh the in-memory mirror.
            controllerState.controllerEncryptionKeyRef = dbFacade.fullyLoad(encryptionKeyRef) as EncryptionKeyRef

            // Key, ref and config update are committed together in one transaction.
            DbFacade.flushAndCommit(session)
            logger.info(
                "${controllerState.logPrefix}pinCertificate: saved ${EncryptionKeyRefRef(encryptionKeyRef)} " +
                        "for ${certificate.subjectX500Principal.name} " +
                        "SHA-256 ${SaltoShipTransport.sha256Fingerprint(certificate)}"
            )
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Builds the credentials sent with every SHIP request over this connection.
     */
    private fun buildAuth(controllerState: ControllerState): SaltoShipAuth {
        val username = controllerState.controllerUsername
        val password = controllerState.controllerPassword

        // Basic auth needs a non-blank username and a non-null password; an empty password still
        // gives Basic, while a username without a password, or no username, gives None.
        return if (!NullSafe.isNullOrBlank(username) && password != null) {
            SaltoShipAuth.Basic(username!!, password)
        } else {
            SaltoShipAuth.None
        }
    }

    /**
     * Sets the controller online and, in the same call, sets its encryption state from the
     * disable-encryption flag; controllerUnid must be non-null.
     */
    override fun reportOnline(controllerState: ControllerState) {
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!.toInt(),
            CommStateDelta(CommState.ONLINE, evtBuilder = EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
            CommEncryptionStateDelta(if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED)
        )
    }

    /**
     * Runs whether or not a connection was ever made, so the extension is cast with as? and a
     * missing one is skipped.
     */
    override fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?) {
        // Invalidate slot-mapping caches.
        (controllerState.ext as? SaltoShipControllerStateExtension)?.resetSlotCaches()

        // The offline reason, which may be null, is recorded together with the OFFLINE state and a
        // CONTROLLER_OFFLINE event.
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!.toInt(),
            CommStateDelta(CommState.OFFLINE, evtBuilder = EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
            CommOfflineReasonDelta(commOfflineReason)
        )
    }

    /**
     * The connection needs no keep-alive work between polls.
     */
    override fun doMaintainConnect(controllerState: ControllerState) {
        // No-op
    }

    /**
     * On connect: import doors and zones from SALTO, then push our singleton [HolCal] calendar
     * (if any).
     */
    override fun doConnectSync(controllerState: ControllerState) {
        // Doors are imported and committed first, because importZones resolves zone members to
        // imported Door rows by extDoorId; doors new in this run can then join zones in the same
        // run.
        importDoors(controllerState)
        importZones(controllerState)
        // Runs after the imports and in its own session; a failure in either import throws before
        // this line is reached.
        pushSingletonHolCalIfAny(controllerState)
    }

    /**
     * On periodic sync: import doors and zones changed externally, then push the singleton
     * [HolCal] calendar (if any) when it changed.
     */
    override fun periodicSync(controllerState: ControllerState) {
        // Same order as doConnectSync, for the same reason.
        importDoors(controllerState)
        importZones(controllerState)
        // resolveOrPushCalendar writes to SALTO only when the calendar is new, changed or missing
        // a wanted year, so repeating this every period is cheap in the steady state.
        pushSingletonHolCalIfAny(controllerState)
    }

    /**
     * Pushes the singleton [HolCal] (if any) of this [Controller] as a SALTO Calendar, in a
     * session and transaction of its own.
     */
    private fun pushSingletonHolCalIfAny(controllerState: ControllerState) {
        // Nothing to push before a client is connected; no session is opened.
        if (controllerState.api == null) return
        // This overload owns its session and transaction; the overload that takes a Session runs
        // inside the caller's session instead.
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            pushSingletonHolCalIfAny(controllerState, session)
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Used both from the overload above and from domain2ApiUpdate and domain2ApiDelete, which pass
     * the sync task's session.
     */
    private fun pushSingletonHolCalIfAny(controllerState: ControllerState, session: Session) {
        if (controllerState.api == null) return
        // A controller missing from the database means nothing to push.
        val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: return

        // A controller with no singleton HolCal pushes no calendar.
        val holCal = DbFacade.getSingletonHolCal(session, controller) ?: return
        // The returned CalendarID is not needed here; the call is made for its push and its cache
        // update.
        resolveOrPushCalendar(holCal, controllerState)
    }

    /**
     * Imports the SALTO doors not yet known as Z9 [Door]s under our [Controller], and deletes
     * imported [Door]s no longer present on the SALTO server.
     */
    private fun importDoors(controllerState: ControllerState) {
        // Returns before opening a session while the controller has no connected client.
        val client = controllerState.api as SaltoShipClient? ?: return

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // The controller is reloaded in this session so new Doors can reference it as their
            // parent.
            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logger.warn("${controllerState.logPrefix}importDoors: Controller unid=${controllerState.controllerUnid} " +
                        "not found; skipping")
                // The return inside try still reaches finally, so the session is closed; nothing
                // has been written at this point.
                return
            }

            // Counts for the summary log; scanned also decides whether the deletion phase may run.
            var imported = 0
            var scanned = 0
            // All extDoorIds seen on the SALTO side across every page, used to detect stale
            // imported Doors that no longer exist at the remote and should be removed.
            val seenExtDoorIds = mutableSetOf<String>()
            // Null asks for the first page; after each full page it becomes the last extDoorId of
            // that page.
            var startingFromExtDoorId: String? = null
            // Cap on paging. If it is hit, the seen-set is incomplete, so the deletion phase
            // is skipped.
            var pageCount = 0
            var truncated = false
            while (true) {
                // The closure gets the current cursor in an AtomicReference and returns one page
                // of doors.
                val resp = runBlocking(block = SaltoSpacesDriverImportDoorsRespClosure(client, AtomicReference(startingFromExtDoorId)))
                val doors = resp.doors
                // An empty page ends paging at once; if it is the first page, scanned stays 0 and
                // no Door is deleted.
                if (doors.isEmpty()) {
                    break
                }
                // Every door on the page is recorded as seen before the already-imported check, so
                // existing Doors are not treated as stale.
                for (saltoDoor in doors) {
                    scanned++
                    seenExtDoorIds += saltoDoor.extDoorId
                    // Already imported? Match by (controller, externalId); existing Doors are
                    // left untouched.
                    if (findSaltoDoor(session, controller.unid!!.toInt(), saltoDoor.extDoorId) != null) {
                        // Existing Doors are not renamed or otherwise updated by this import.
                        continue
                    }
                    // New Doors are created enabled, under this controller, in the controller's
                    // node and account.
                    val newDoor = Door().apply {
                        created = Date()
                        lastModified = created
                        // SALTO doors without a name get their extDoorId as the Door name.
                        name = saltoDoor.name ?: saltoDoor.extDoorId
                        externalId = saltoDoor.extDoorId
                        devPlatform = DevPlatform.SALTO_SPACES
                        devMod = DevMod.DOOR_SALTO_SPACES
                        // Read from devMod set just above, so the subtype always matches
                        // DOOR_SALTO_SPACES.
                        devSubType = devMod.devSubType
                        enabled = true
                        // findSaltoDoor and deleteStaleSaltoDoors both match Doors by this parent,
                        // so this link scopes a Door to this controller.
                        physicalParent = controller
                        node = controller.node
                        account = controller.account
                    }
                    // Saved in the open transaction; nothing is visible to others until the single
                    // commit after the deletion phase.
                    session.save(newDoor)
                    imported++
                    logger.info("${controllerState.logPrefix}imported SALTO door: " +
                            DevRef(newDoor) + " extDoorId=${saltoDoor.extDoorId}")
                }
                // Continue only while the server says it's not done. (Also stop on a short
                // page, in case eof is missing or wrong.)
                if (resp.eof == true || doors.size < DOOR_IMPORT_PAGE_SIZE) {
                    // Example: a page of 700 doors with eof null stops here, because 700 is below
                    // the page size of 1024.
                    break
                }
                // The next request starts from the last door of this page.
                startingFromExtDoorId = doors.last().extDoorId
                // Incremented only after a full page that is not the last one, so the limit is
                // reached after 100 full pages, 102,400 doors.
                pageCount++
                if (pageCount >= DOOR_IMPORT_MAX_PAGES) {
                    logger.warn("${controllerState.logPrefix}importDoors: reached page limit " +
                            "$DOOR_IMPORT_MAX_PAGES; skipping deletion phase (scanned=$scanned imported=$imported)")
                    // truncated keeps the deletion phase from running on a partial seen-set, which
                    // would delete every Door on the unread pages.
                    truncated = true
                    break
                }
            }

            // Stale import detection: only run if we walked all pages (not truncated) and SALTO
            // returned at least one row, so an empty response does not wipe our Doors.
            val deleted = if (truncated || scanned == 0) {
                // Only the empty case is reported here; the truncated case already logged its own
                // warning in the loop.
                if (scanned == 0) logDeletionSkippedOnEmptyResponse(
                    session, DevType.DOOR, controller,
                    controllerState, "importDoors"
                )
                0
            } else {
                // Runs only after every page was read, so any imported Door absent from the
                // seen-set is gone from SALTO.
                deleteStaleSaltoDoors(session, controller, seenExtDoorIds, controllerState)
            }

            // Inserts and deletions are committed together, so a failure before this line applies
            // none of them.
            DbFacade.flushAndCommit(session)

            // Summary at INFO only when something changed; a no-change run logs at DEBUG, if
            // enabled.
            if (imported > 0 || deleted > 0) {
                logger.info("${controllerState.logPrefix}importDoors: scanned=$scanned imported=$imported deleted=$deleted")
            } else if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}importDoors: scanned=$scanned no changes")
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Returns how many Doors it deleted; the caller commits.
     */
    private fun deleteStaleSaltoDoors(
        session: Session,
        controller: Controller,
        seenExtDoorIds: Set<String>,
        controllerState: ControllerState
    ): Int {
        // All SALTO Doors with an externalId under this controller; Doors from other controllers
        // or platforms are never candidates.
        val existing = session
            .createQuery(
                "select d from Door d where d.externalId is not null and d.devPlatform = :plat " +
                        "and d.physicalParent = :ctrl"
            )
            .setParameter("plat", DevPlatform.SALTO_SPACES)
            .setParameter("ctrl", controller)
            .list() as List<Door>

        var deleted = 0
        for (door in existing) {
            // The query already excludes null externalIds, so this skip only narrows the type.
            val extId = door.externalId ?: continue
            // Example: seen {A, B} and existing Doors A, B, C deletes C and returns 1.
            if (extId !in seenExtDoorIds) {
                logger.info(
                    "${controllerState.logPrefix}importDoors: deleting ${DevRef(door)} " +
                            "extDoorId=$extId (door no longer present on SALTO server)"
                )
                // The delete takes effect at the caller's flushAndCommit.
                session.delete(door)
                deleted++
            }
        }
        return deleted
    }

  /**
     * Emits a WARN when the SALTO API returned an empty list but imported entities for this
     * [Controller] already exist locally, as their deletion is skipped in that case.
     */
    private fun logDeletionSkippedOnEmptyResponse(
        session: Session,
        devType: DevType,
        controller: Controller,
        controllerState: ControllerState,
        prefix: String
    ) {
        // Any devType other than DEV_GROUP counts Doors. DevGroups are counted across the
        // controller's account, while Doors are counted under this controller, matching the scopes
        // of the two deletion queries.
        val (entityName, existingCount) = if (devType == DevType.DEV_GROUP) {
            "DevGroup" to (session
                .createQuery(
                    "select count(d) from DevGroup d where d.externalId is not null and d.devMod = :mod and " + accountCriterion(
                        "d",
                        controller
                    ),
                    Long::class.javaObjectType
                )
                .setParameter("mod", DevMod.DEV_GROUP_SALTO_SPACES)
                .also { q -> controller.account?.let { q.setParameter("acct", it) } }
                .uniqueResult() ?: 0L)
        } else {
            "Door" to (session
                .createQuery(
                    "select count(d) from Door d where d.externalId is not null and d.devPlatform = :plat and " +
                            "d.physicalParent = :ctrl",
                    Long::class.javaObjectType
                )
                .setParameter("plat", DevPlatform.SALTO_SPACES)
                .setParameter("ctrl", controller)
                .uniqueResult() ?: 0L)
        }
        // With nothing imported locally, an empty response loses nothing, so no warning is logged.
        if (existingCount > 0) {
            logger.warn(
                "${controllerState.logPrefix}$prefix: SALTO returned empty list but $existingCount imported " +
                        "$entityName(s) exist locally; skipping deletion to avoid wiping state on a transient API glitch"
            )
        }
    }

    /**
     * Import all SALTO zones for this [Controller] as Z9 [DevGroup] rows with
     * [DevMod.DEV_GROUP_SALTO_SPACES]:
     *
     *  1. Create or update name and membership of the zone's DevGroup (matched by extZoneID).
     *  2. Delete SALTO_SPACES DevGroups whose extZoneID
     *     is no longer reported by the SALTO system.
     */
    private fun importZones(controllerState: ControllerState) {
        // Returns before opening a session while the controller has no connected client.
        val client = controllerState.api as SaltoShipClient? ?: return

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logger.warn(
                    "${controllerState.logPrefix}importZones: Controller unid=${controllerState.controllerUnid} " +
                        "not found; skipping"
                )
                // The return inside try still reaches finally, so the session is closed without a
                // commit.
                return
            }

            var created = 0
            var updated = 0
            var scanned = 0
            // Every zone id returned across all pages; deleteStaleSaltoZoneDevGroups removes zone
            // groups whose id is not in it.
            val seenExtZoneIds = mutableSetOf<String>()
            var startingFromExtZoneId: String? = null
            // Cap on paging, same bound as importDoors; if it is hit, commit what was imported
            // and skip the deletion phase.
            var pageCount = 0
            // The same paging scheme as importDoors, with a cursor on extZoneId.
            while (true) {
                val resp = runBlocking(block = SaltoSpacesDriverImportZonesRespClosure(client, AtomicReference(startingFromExtZoneId)))
                val zones = resp.zones
                if (zones.isEmpty()) {
                    break
                }
                for (saltoZone in zones) {
                    scanned++
                    seenExtZoneIds += saltoZone.extZoneId
                    // Each zone is created or brought up to date immediately. A zone counts as
                    // updated if it was renamed or its members changed, and as neither if it
                    // already matched.
                    val result = upsertZoneDevGroup(session, controller, controllerState, saltoZone)
                    if (result.created) {
                        created++
                    } else if (result.renamed || result.membershipChanged) {
                        updated++
                    }
                }
                // Continue while the server says it has more. (Also stop on an under-filled
                // page, in case eof is missing or wrong.)
                if (resp.eof == true || zones.size < ZONE_IMPORT_PAGE_SIZE) {
                    // A short page or an eof flag ends paging.
                    break
                }
                startingFromExtZoneId = zones.last().extZoneId
                pageCount++
                if (pageCount >= ZONE_IMPORT_MAX_PAGES) {
                    logger.warn(
                        "${controllerState.logPrefix}importZones: reached page limit " +
                            "$ZONE_IMPORT_MAX_PAGES; skipping deletion phase (scanned=$scanned " +
                            "created=$created updated=$updated)"
                    )
                    DbFacade.flushAndCommit(session)
                    // Unlike importDoors, the page-limit path commits the upserts and returns
                    // here, so no deletion runs and no summary is logged.
                    return
                }
            }

            // An empty first page leaves every existing zone group in place and only warns.
            val deleted = if (scanned == 0) {
                logDeletionSkippedOnEmptyResponse(
                    session, DevType.DEV_GROUP, controller,
                    controllerState, "importZones"
                )
                0
            } else {
                // Unlike doors, zone groups are matched by account and not by controller, so any
                // SALTO zone group in the account that this controller's server did not report is
                // deleted.
                deleteStaleSaltoZoneDevGroups(session, controller, seenExtZoneIds, controllerState)
            }

            // Upserts and deletions are committed together.
            DbFacade.flushAndCommit(session)

            if (created > 0 || updated > 0 || deleted > 0) {
                logger.info(
                    "${controllerState.logPrefix}importZones: scanned=$scanned " +
                        "created=$created updated=$updated deleted=$deleted"
                )
            } else if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}importZones: scanned=$scanned no changes")
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Outcome of one upsert; created is true only for a new group, and then both other flags are
     * false.
     */
    private data class ZoneUpsertResult(
        val created: Boolean,
        val renamed: Boolean,
        val membershipChanged: Boolean
    )

    /**
     * Find or create the Z9 [DevGroup] for one SALTO zone, and sync its name and members to
     * match the zone's current state. Matched by
     * `(externalId, devMod=DEV_GROUP_SALTO_SPACES)`.
     */
    private fun upsertZoneDevGroup(
        session: Session,
        controller: Controller,
        controllerState: ControllerState,
        saltoZone: SaltoDbZone,
    ): ZoneUpsertResult {
        /**
         * The lookup is scoped by account, not by controller.
         */
        val existing = findSaltoZoneDevGroup(session, controller, saltoZone.extZoneId)
        // The zone name is optional; fall back to extZoneId, as the Door import in importDoors()
        // does.
        val targetName = saltoZone.name ?: saltoZone.extZoneId
        /**
         * Member Doors are resolved before either branch, so new and existing groups get the same
         * target set.
         */
        val targetMemberDoors = resolveZoneMemberDoors(session, controller, saltoZone, controllerState)

        if (existing == null) {
            // New groups carry no parent and take node and account from the controller.
            val newGroup = DevGroup().apply {
                created = Date()
                lastModified = created
                name = targetName
                externalId = saltoZone.extZoneId
                devMod = DevMod.DEV_GROUP_SALTO_SPACES
                devSubType = devMod.devSubType
                enabled = true
                node = controller.node
                account = controller.account
                // The resolved Doors are added directly to the new group; Doors not yet imported
                // are missing until a later sync.
                members.addAll(targetMemberDoors)
            }
            session.save(newGroup)
            logger.info(
                "${controllerState.logPrefix}importZones: imported SALTO zone " +
                    "extZoneId=${saltoZone.extZoneId} as ${DevRef(newGroup)} " +
                    "with ${targetMemberDoors.size} member door(s)"
            )
            // Created counts separately from updated, so a new group is never counted as renamed
            // or changed.
            return ZoneUpsertResult(created = true, renamed = false, membershipChanged = false)
        }

        /**
         * The name is compared with the fallback applied, so a zone without a name whose group is
         * named after its extZoneId is not renamed again.
         */
        val renamed = existing.name != targetName
        if (renamed) {
            existing.name = targetName
        }
        /**
         * The loaded group's member collection is changed in place; no explicit update call
         * follows.
         */
        val currentMembers = existing.members
        // Diff the current members against the target members.
        val toRemove = currentMembers.filter { it !in targetMemberDoors }
        val toAdd = targetMemberDoors.filter { it !in currentMembers }
        /**
         * Both lists are computed before either change, so removing members cannot affect which
         * members are added.
         */
        val membershipChanged = toRemove.isNotEmpty() || toAdd.isNotEmpty()
        if (toRemove.isNotEmpty()) {
            currentMembers.removeAll(toRemove.toSet())
        }
        if (toAdd.isNotEmpty()) {
            currentMembers.addAll(toAdd)
        }
        if (renamed || membershipChanged) {
            logger.info(
                "${controllerState.logPrefix}importZones: updated ${DevRef(existing)} " +
                    "extZoneId=${saltoZone.extZoneId} renamed=$renamed " +
                    "added=${toAdd.size} removed=${toRemove.size}"
            )
        }
        /**
         * renamed and membershipChanged are reported separately, but the caller counts either one
         * as a single update.
         */
        return ZoneUpsertResult(created = false, renamed = renamed, membershipChanged = membershipChanged)
    }

    /**
     * Translate the zone's door membership (extDoorId strings) into the imported Z9 [Door]s.
     * Doors not imported yet are skipped; the next periodic sync adds them.
     */
    private fun resolveZoneMemberDoors(
        session: Session,
        controller: Controller,
        saltoZone: SaltoDbZone,
        controllerState: ControllerState,
    ): List<Dev> {
        // A zone with no membership list gives an empty target, which removes every member from an
        // existing group.
        val entries = saltoZone.membershipListDoorZone?.entries.orEmpty()
        // Sized to the entry count, though skipped entries leave it shorter.
        val result = ArrayList<Dev>(entries.size)
        for (entry in entries) {
            // Entries with no extDoorId are skipped without logging.
            val extDoorId = entry.extDoorId ?: continue
            // Doors are looked up under this controller only, so a zone listing another
            // controller's door skips it.
            val door = findSaltoDoor(session, controller.unid!!.toInt(), extDoorId)
            if (door != null) {
                result.add(door)
            } else {
                logger.debug(
                    "${controllerState.logPrefix}importZones: zone ${saltoZone.extZoneId} " +
                        "references unknown Z9 Door extDoorId=$extDoorId; skipping until next sync"
                )
            }
        }
        // Only Doors already imported under this controller are returned.
        return result
    }

    /**
     * Returns how many groups it deleted; the caller commits.
     */
    private fun deleteStaleSaltoZoneDevGroups(
        session: Session,
        controller: Controller,
        seenExtZoneIds: Set<String>,
        controllerState: ControllerState,
    ): Int {
        // All SALTO zone groups in the controller's account, or with no account when the
        // controller has none.
        val existing = session
            .createQuery(
                "select dg from DevGroup dg where dg.externalId is not null and dg.devMod = :mod and " +
                    accountCriterion("dg", controller)
            )
            .setParameter("mod", DevMod.DEV_GROUP_SALTO_SPACES)
            .also { q -> controller.account?.let { q.setParameter("acct", it) } }
            .list() as List<DevGroup>

        var deleted = 0
        for (group in existing) {
            val extId = group.externalId ?: continue
            // Example: seen {Z1} and groups Z1, Z2 deletes Z2 and returns 1.
            if (extId !in seenExtZoneIds) {
                logger.info(
                    "${controllerState.logPrefix}importZones: deleting ${DevRef(group)} " +
                        "extZoneId=$extId (zone no longer present on SALTO server)"
                )
                // The delete takes effect at the caller's flushAndCommit.
                session.delete(group)
                deleted++
            }
        }
        return deleted
    }

    /**
     * Returns null when no group matches.
     */
    private fun findSaltoZoneDevGroup(
        session: Session,
        controller: Controller,
        extZoneId: String,
    ): DevGroup? {
        // With more than one match, only the first row the query returns is used.
        return (session
            .createQuery(
                "select dg from DevGroup dg where dg.externalId = :extId and dg.devMod = :mod and " +
                    accountCriterion("dg", controller)
            )
            .setParameter("extId", extZoneId)
            .setParameter("mod", DevMod.DEV_GROUP_SALTO_SPACES)
            .also { q -> controller.account?.let { q.setParameter("acct", it) } }
            .list() as List<DevGroup>)
            .firstOrNull()
    }

    /**
     * Account scoping for a DevGroup query: `is null` when the controller has no account (as
     * `= :acct` never matches null in SQL), otherwise the `:acct` parameter.
     */
    private fun accountCriterion(alias: String, controller: Controller): String {
        // Callers bind :acct only when the account is non-null, matching which of the two texts is
        // chosen; binding it for the "is null" form would fail because that text has no such
        // parameter.
        return if (controller.account == null) {
            "$alias.account is null"
        } else {
            "$alias.account = :acct"
        }
    }

    /**
     * Sets taskElement.apiUpdate to the SALTO object that executeSyncTaskElement will push; null
     * means no remote write. Schedules and calendars are pushed here, during conversion, and not
     * in executeSyncTaskElement.
     */
    override fun domain2ApiUpdate(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        // Without a converter, apiUpdate is left untouched, not set to null.
        val d2s = controllerState.domain2api as Domain2SaltoShip? ?: return
        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> {
                // The tableId passed to toSaltoDbUser is the cached CalendarID of the singleton
                // HolCal, or null when it has not been pushed yet; it is not pushed from here.
                val cred = taskElement.obj as CredHolder
                // CalendarID of the singleton HolCal, if it has already been pushed.
                val tableId = DbFacade.getSingletonHolCal(session, cred)
                    ?.let { (controllerState.ext as SaltoShipControllerStateExtension?)?.calendarCacheByHolCalUnid?.get(it.unid)?.slotId }
                // The callback turns each Sched the user refers to into a TimezoneTableID, pushing
                // the table on first use or after a change.
                d2s.toSaltoDbUser(cred, tableId) { sched -> resolveOrPushTimezoneTable(sched, controllerState) }
            }
            SyncObjType.PRIV -> {
                val priv = taskElement.obj as? Priv
                // Only ROLE privileges produce a SALTO group; any other privilege, or a non-Priv
                // object, gives null.
                if (priv?.privType == PrivType.ROLE) {
                    // proxySafeCast may give null, and then apiUpdate is null.
                    val role = ObjectModel.proxySafeCast(priv, Role::class.java)
                    role?.let {
                        d2s.toSaltoDbGroup(it) { sched -> resolveOrPushTimezoneTable(sched, controllerState) }
                    }
                } else null
            }
            // A HolCal change gives no apiUpdate; the calendar is pushed inside the task's
            // session.
            SyncObjType.HOLCAL -> {
                // HolCal change: push the singleton HolCal; nothing to apply per task element.
                pushSingletonHolCalIfAny(controllerState, session)
                null
            }
            // Long.MIN_VALUE is below any real lastModified time, so resolveOrPushCalendar sees
            // the entry as stale and re-pushes the basic calendar and both wanted years.
            SyncObjType.HOL -> {
                // Holiday change: mark the affected HolCal's cache entry stale so it is re-pushed.
                val affectedHolCalUnid = (taskElement.obj as? Hol)?.holCal?.unid
                (controllerState.ext as SaltoShipControllerStateExtension?)?.let { meta ->
                    if (affectedHolCalUnid != null) {
                        // Only an existing cache entry is marked stale; an uncached HolCal is
                        // pushed in full anyway.
                        meta.calendarCacheByHolCalUnid[affectedHolCalUnid]?.let { entry ->
                            meta.calendarCacheByHolCalUnid[affectedHolCalUnid] =
                                entry.copy(lastModifiedMillis = Long.MIN_VALUE)
                        }
                    }
                }
                // Pushes the controller's singleton HolCal, which may or may not be the HolCal of
                // the changed holiday.
                pushSingletonHolCalIfAny(controllerState, session)
                null
            }
            else -> {
                // Any other sync type is logged and skipped.
                logger.info("${controllerState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
                null
            }
        }
    }

    /**
     * Return the TimezoneTableID that [sched] maps to in SALTO, allocating a free slot from the
     * configured range on first use, and (re)writing the SALTO TimezoneTable when [sched] was
     * modified since its last push.
     */
    private fun resolveOrPushTimezoneTable(
        sched: Sched,
        controllerState: ControllerState
    ): Int {
        // Requires the extension set up by doConnect; throwing here fails the CRED_HOLDER or PRIV
        // conversion that called it.
        val meta = controllerState.ext as SaltoShipControllerStateExtension? ?: throw IllegalStateException(
            "${controllerState.logPrefix}ControllerState extension is null")
        // A Sched with no lastModified counts as 0, so any cached entry is fresh for it and it is
        // never re-pushed.
        val schedLastModifiedMillis = sched.lastModified?.time ?: 0L
        // The cache is per controller and keyed by Sched unid.
        val cached = meta.timezoneTableCacheBySchedUnid[sched.unid]

        // If this cache is fresh, we have nothing left to do
        if (cached != null && cached.lastModifiedMillis >= schedLastModifiedMillis) {
            // Fresh when the cache holds a time at or after the Sched's; equal times need no push.
            return cached.slotId
        }

        // This is either a missing or a stale record, which therefore requires a write:
        // allocate a new slot, or reuse the currently allocated one.
        val slot = cached?.slotId ?: run {
            // The range is read from config at allocation time, so slots already cached stay valid
            // even if the range changes.
            val cfg = daemonGlobals.daemonConfig.saltoSpacesDriverConfig
            val base = cfg.timezoneTableIdBase?.toInt() ?: 501
            val count = cfg.timezoneTableIdCount?.toInt() ?: 500
            val used = meta.timezoneTableCacheBySchedUnid.values.map { it.slotId }.toSet()
            (base until base + count).firstOrNull { it !in used }
                ?: throw IllegalStateException(
                    "${controllerState.logPrefix}No free SALTO TimezoneTableID slot in range " +
                            "$base..${base + count - 1} (all $count slots in use)"
                )
        }

        // The converter and client are checked only after a slot is chosen, but nothing is cached
        // before the push.
        val domain2api = controllerState.domain2api as Domain2SaltoShip? ?: throw IllegalStateException(
            "${controllerState.logPrefix}domain2api is null")
        val client = controllerState.api as SaltoShipClient? ?: throw IllegalStateException(
            "${controllerState.logPrefix}SaltoShipClient is null")
        val table = domain2api.toSaltoDbTimezoneTable(sched, slot)
        // If this call throws, the cache below is not updated, so a later call retries the push
        // with the same allocation logic.
        runBlocking(block = SaltoSpacesDriverResolveOrPushTimezoneTableClosure(client, table))
        // Recorded with the Sched's lastModified time read before the push.
        meta.timezoneTableCacheBySchedUnid[sched.unid] =
            SlotCacheEntry(slotId = slot, lastModifiedMillis = schedLastModifiedMillis)
        logger.info(
            "${controllerState.logPrefix}${if (cached == null) "pushed" else "re-pushed"} Sched unid=${sched.unid} " +
                    "name=${sched.name} as SALTO TimezoneTableID=$slot")
        // The slot becomes the TimezoneTableID used by toSaltoDbUser or toSaltoDbGroup.
        return slot
    }

    /**
     * Resolve (or provision) the CalendarID allocated for [holCal] on this controller.
     * The calendar is pushed for the current and next year when [holCal] was modified since its
     * last push; otherwise only the years not pushed yet are written.
     */
    private fun resolveOrPushCalendar(
        holCal: HolCal,
        controllerState: ControllerState
    ): Int {
        // Requires the extension set up by doConnect.
        val meta = controllerState.ext as SaltoShipControllerStateExtension? ?: throw IllegalStateException(
            "${controllerState.logPrefix}ControllerState extension is null")
        // A null lastModified counts as 0.
        val holCalLastModifiedMillis = holCal.lastModified?.time ?: 0L
        val cached = meta.calendarCacheByHolCalUnid[holCal.unid]
        // The year comes from the JVM's default time zone, not the controller's.
        val currentYear = LocalDate.now().year
        // Example: in year Y the wanted set is {Y, Y+1}; on 1 January the wanted set moves on one
        // year, so only the new year is missing.
        val wantYears: Set<Int> = setOf(currentYear, currentYear + 1)
        // False when the calendar is uncached, so a first push always writes the basic calendar.
        val calendarCurrent = cached != null && cached.lastModifiedMillis >= holCalLastModifiedMillis
        // Years wanted but not yet pushed; years pushed before that are no longer wanted stay in
        // the cache.
        val missingYears = wantYears - (cached?.yearsPushed ?: emptySet())

        // Steady state
        if (calendarCurrent && missingYears.isEmpty()) {
            // Nothing changed and both years exist, so no request is sent.
            return cached!!.slotId
        }

        // Example: the defaults cover CalendarIDs 100..499, and the lowest id not held by another
        // HolCal is taken.
        val slot = cached?.slotId ?: run {
            val cfg = daemonGlobals.daemonConfig.saltoSpacesDriverConfig
            val base = cfg.calendarIdBase?.toInt() ?: 100
            val count = cfg.calendarIdCount?.toInt() ?: 400
            val used = meta.calendarCacheByHolCalUnid.values.map { it.slotId }.toSet()
            (base until base + count).firstOrNull { it !in used }
                ?: throw IllegalStateException(
                    "${controllerState.logPrefix}No free SALTO CalendarID slot in range " +
                            "$base..${base + count - 1} (all $count slots in use)"
                )
        }

        // Checked before any request, so an unconnected controller throws rather than pushing.
        val domain2api = controllerState.domain2api as Domain2SaltoShip? ?: throw IllegalStateException(
            "${controllerState.logPrefix}domain2api is null")
        val client = controllerState.api as SaltoShipClient? ?: throw IllegalStateException(
            "${controllerState.logPrefix}SaltoShipClient is null")
        // All wanted years when the calendar changed, otherwise only the years not pushed yet.
        val yearsToPush = if (!calendarCurrent) wantYears else missingYears
        // calendarCurrent tells the closure whether to skip the basic calendar; the years are sent
        // in ascending order.
        runBlocking(block = SaltoSpacesDriverResolveOrPushCalendarClosure(calendarCurrent, client, domain2api, holCal, slot, yearsToPush.toSortedSet()))
        // After a changed calendar only the two wanted years are recorded, dropping older years;
        // otherwise the new years are added to those already recorded.
        val updatedYearsPushed: Set<Int> = if (!calendarCurrent) wantYears else (cached?.yearsPushed ?: emptySet()) + yearsToPush
        // Updated only after the push returns, so a failed push is retried on the next call.
        meta.calendarCacheByHolCalUnid[holCal.unid] =
            SlotCacheEntry(slotId = slot,
                lastModifiedMillis = holCalLastModifiedMillis,
                yearsPushed = updatedYearsPushed)
        logger.info(
            "${controllerState.logPrefix}${if (cached == null) "pushed" else "re-pushed"} HolCal unid=${holCal.unid} " +
                    "name=${holCal.name} as SALTO CalendarID=$slot years=${yearsToPush.sorted()}")
        // The slot is the CalendarID that CRED_HOLDER conversion passes to toSaltoDbUser.
        return slot
    }

    /**
     * Sets taskElement.apiDelete for executeSyncTaskElement, using the remote tag stored when the
     * object was pushed; null means no remote delete.
     */
    override fun domain2ApiDelete(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        // The remote tag is the SALTO id recorded as remoteTag in executeSyncTaskElement.
        val remoteTag = taskElement.syncStateElement?.remoteTag
        taskElement.apiDelete = when (taskElement.syncObjType) {
            // Without a remote tag nothing is deleted at SALTO; otherwise the ref carries the unid
            // and the extUserId as its external id.
            SyncObjType.CRED_HOLDER -> remoteTag?.let {
                CredHolderRef().also { ref -> ref.unid = taskElement.objUnid; ref.setExternalId(remoteTag) }
            }
            // For privileges the remote tag is the extGroupId string that
            // executeSyncTaskElementPriv deletes.
            SyncObjType.PRIV -> remoteTag
            SyncObjType.HOLCAL -> {
                // Drop the cached CalendarID slot of the deleted HolCal.
                val holCalUnid = taskElement.objUnid
                (controllerState.ext as SaltoShipControllerStateExtension?)?.calendarCacheByHolCalUnid?.remove(holCalUnid)
                null
            }
            // A deleted holiday has no object left to name its HolCal, so every cached calendar is
            // marked stale.
            SyncObjType.HOL -> {
                // Mark all cached HolCal entries stale
                (controllerState.ext as SaltoShipControllerStateExtension?)?.calendarCacheByHolCalUnid
                    ?.let { cache ->
                        for ((unid, entry) in cache.toMap()) {
                            cache[unid] = entry.copy(lastModifiedMillis = Long.MIN_VALUE)
                        }
                    }
                // Re-pushes the singleton HolCal in full inside the task's session.
                pushSingletonHolCalIfAny(controllerState, session)
                null
            }
            else -> null
        }
    }

    /**
     * Only credential holders and privileges make remote calls here; calendar work was already
     * done during conversion.
     */
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> executeSyncTaskElementCredHolder(controllerState, taskElement)
            SyncObjType.PRIV -> executeSyncTaskElementPriv(controllerState, taskElement)
            else -> {}
        }
    }

    /**
     * An update takes precedence; a task with neither an update nor a delete does nothing.
     */
    private fun executeSyncTaskElementPriv(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        val client = controllerState.api as SaltoShipClient? ?: return
        val apiUpdate = taskElement.apiUpdate as? SaltoDbGroup
        val apiDelete = taskElement.apiDelete as? String
        if (apiUpdate != null) {
            // The group id becomes the remote tag before the remote call, and domain2ApiDelete
            // later uses it as the delete key.
            taskElement.syncUpdateSpec?.let { it.remoteTag = apiUpdate.extGroupId }
            runBlocking(block = SaltoSpacesDriverExecuteSyncTaskElementPrivClosure(client, apiUpdate))
            // The permission counts are only logged.
            val doorCount = apiUpdate.accessPermissionListGroupDoor?.entries?.size ?: 0
            val zoneCount = apiUpdate.accessPermissionListGroupZone?.entries?.size ?: 0
            logger.info(
                "${controllerState.logPrefix}executeSyncTaskElementPriv: insertOrUpdate " +
                        "extGroupId=${apiUpdate.extGroupId} doors=$doorCount zones=$zoneCount")
        } else if (apiDelete != null) {
            try {
                // Any other server error, and any non-server exception, propagates to the caller.
                runBlocking(block = SaltoSpacesDriverExecuteSyncTaskElementPrivDeleteClosure(client, apiDelete))
                logger.info(
                    "${controllerState.logPrefix}executeSyncTaskElementPriv: deleted " +
                            "extGroupId=$apiDelete")
            } catch (e: SaltoShipServerException) {
                // Delete is idempotent by outcome: a group already absent at SALTO counts as success.
                if (e.errorCode == SaltoShipErrorCode.ELEMENT_NOT_FOUND) {
                    logger.info(
                        "${controllerState.logPrefix}executeSyncTaskElementPriv: group " +
                                "extGroupId=$apiDelete already absent at SALTO; treating delete as success")
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Same flow as executeSyncTaskElementPriv, keyed by extUserId.
     */
    private fun executeSyncTaskElementCredHolder(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        val client = controllerState.api as SaltoShipClient? ?: return
        val apiUpdate = taskElement.apiUpdate as? SaltoDbUser
        val apiDelete = taskElement.apiDelete as? CredHolderRef
        if (apiUpdate != null) {
            // The remote tag is set to extUserId before the remote call, and domain2ApiDelete
            // later builds the delete ref from it.
            taskElement.syncUpdateSpec?.let { it.remoteTag = apiUpdate.extUserId }
            // The returned ref is only logged.
            val ref = runBlocking(block = SaltoSpacesDriverExecuteSyncTaskElementCredHolderRefClosure(client, apiUpdate))
            logger.info(
                "${controllerState.logPrefix}executeSyncTaskElementCredHolder: insertOrUpdate " +
                        "extUserId=${ref.extUserId} pictureFileResult=${ref.pictureFileResult}")
        } else if (apiDelete != null) {
            val extUserId = apiDelete.externalId
            // A blank id cannot name a SALTO user, so the delete is skipped with a warning rather
            // than sent.
            if (extUserId.isNullOrBlank()) {
                logger.warn(
                    "${controllerState.logPrefix}executeSyncTaskElementCredHolder: delete requested " +
                            "but remoteTag is blank; skipping")
                return
            }
            try {
                runBlocking(block = SaltoSpacesDriverExecuteSyncTaskElementCredHolderDeleteClosure(client, extUserId))
                logger.info(
                    "${controllerState.logPrefix}executeSyncTaskElementCredHolder: deleted " +
                            "extUserId=$extUserId")
            } catch (e: SaltoShipServerException) {
                // Delete is idempotent by outcome: a user already absent at SALTO counts as success.
                if (e.errorCode == SaltoShipErrorCode.USER_NOT_FOUND) {
                    logger.info(
                        "${controllerState.logPrefix}executeSyncTaskElementCredHolder: user " +
                                "extUserId=$extUserId already absent at SALTO; treating delete as success")
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Fetches the online door statuses from SALTO and applies comm, battery, tamper and
     * door-local state to the matching imported [Door]s.
     */
    override fun pollDevState(controllerState: ControllerState) {
        // Returns while no client is connected.
        val client = controllerState.api as SaltoShipClient? ?: return

        // The remote call runs before any session opens, so an empty status list never touches the
        // database.
        val response = runBlocking(block = SaltoSpacesDriverPollDevStateResponseClosure(client))
        val statuses = response.statuses
        if (statuses.isEmpty()) {
            return
        }

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            for (status in statuses) {
                // Statuses are matched to Doors imported under this controller by their doorId;
                // unknown doors are skipped.
                val door = findSaltoDoor(session, controllerState.controllerUnid!!.toInt(), status.doorId) ?: continue
                // Each aspect is applied separately in the same session, and a null delta leaves
                // that aspect unchanged.
                toCommStateDelta(status.commStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(
                        controllerState.logPrefix,
                        session,
                        door.unid!!.toInt(),
                        delta)
                }
                toBatteryStateDelta(status.batteryStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(
                        controllerState.logPrefix,
                        session,
                        door.unid!!.toInt(),
                        delta)
                }
                toTamperStateDelta(status.tamperStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(
                        controllerState.logPrefix,
                        session,
                        door.unid!!.toInt(),
                        delta)
                }
                // The DoorLocalState delta depends on the door's current DoorLocalState.
                val currentDoorLocalState =
                    dbFacade.getDevAspectState(session, door, DevAspect.PRIMARY, null)?.doorLocalState
                // The door status and the comm status are passed together because emergency
                // statuses apply even without communication.
                toDoorLocalStateDelta(status.commStatus, status.doorStatus, currentDoorLocalState)?.let { delta ->
                    dbFacade.changeDevAspectState(
                        controllerState.logPrefix,
                        session,
                        door.unid!!.toInt(),
                        delta)
                }
            }
            // Commits only when a transaction is still active on the session.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Any other comm status, including null, leaves the comm state as it is.
     */
    private fun toCommStateDelta(saltoCommStatus: Int?): CommStateDelta? = when (saltoCommStatus) {
        COMM_STATUS_OK -> CommStateDelta(CommState.ONLINE, evtBuilder = EvtBuilder(EvtCode.DOOR_ONLINE))
        COMM_STATUS_NO_COMMUNICATION -> CommStateDelta(CommState.OFFLINE, evtBuilder = EvtBuilder(EvtCode.DOOR_OFFLINE))
        else -> null
    }

    /**
     * Any other battery status, including null, gives no delta.
     */
    private fun toBatteryStateDelta(saltoBatteryStatus: Int?): BatteryStateDelta? = when (saltoBatteryStatus) {
        BATTERY_STATUS_NORMAL -> BatteryStateDelta(BatteryState.BATTERY_OK, evtBuilder = EvtBuilder(EvtCode.BATTERY_OK))
        BATTERY_STATUS_LOW -> BatteryStateDelta(BatteryState.BATTERY_LOW, evtBuilder = EvtBuilder(EvtCode.BATTERY_LOW))
        // SALTO battery status 2 is the critical state.
        BATTERY_STATUS_VERY_LOW -> BatteryStateDelta(BatteryState.BATTERY_CRITICAL, evtBuilder = EvtBuilder(EvtCode.BATTERY_FAIL))
        else -> null
    }

    /**
     * Any other tamper status, including null, gives no delta.
     */
    private fun toTamperStateDelta(saltoTamperStatus: Int?): TamperStateDelta? = when (saltoTamperStatus) {
        TAMPER_STATUS_ALARMED -> TamperStateDelta(TamperState.TAMPER, evtBuilder = EvtBuilder(EvtCode.TAMPER))
        TAMPER_STATUS_NORMAL -> TamperStateDelta(TamperState.NORMAL, evtBuilder = EvtBuilder(EvtCode.TAMPER_NORMAL))
        else -> null
    }

    /**
     * Opens one SALTO door at once; doorMomentaryUnlockDevActionParams is not read.
     */
    override fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?
    ) {
        // Doors from other drivers are rejected before any lookup.
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")
        }

        // The door's parent must be a Controller, and its externalId must be the SALTO ExtDoorID.
        val controller = door.physicalParent as? Controller
            ?: throw IllegalStateException("Door ${DoorRef(door)} has no Controller parent")
        val extDoorId = door.externalId
            ?: throw IllegalStateException("Door ${DoorRef(door)} has no externalId to map to SALTO ExtDoorID")

        // The controller state comes from the base class lookup by the door's controller unid.
        val controllerState = getOnlineControllerStateByUnid(controller.unid!!.toInt())
        val client = controllerState.api as SaltoShipClient? ?: throw IllegalStateException(
            "${controllerState.logPrefix}SaltoShipClient not initialised")

        // The response can hold one result per door; each is checked below.
        val response = runBlocking(block = SaltoSpacesDriverDoorMomentaryUnlockSingleDevResponseClosure(client, extDoorId))
        // The first failed result throws, so results after it are not logged; an empty result list
        // returns without error.
        for (result in response.results) {
            if (result.isSuccess) {
                logger.info(
                    "${controllerState.logPrefix}doorMomentaryUnlock_singleDev: opened SALTO door " +
                            result.doorId)
            } else {
                logger.warn(
                    "${controllerState.logPrefix}doorMomentaryUnlock_singleDev: failed to open " +
                            "SALTO door ${result.doorId}: code=${result.errorCode} " +
                            "message=${result.errorMessage}")
                throw IllegalStateException("SALTO did not open door ${result.doorId}: code=${result.errorCode} " +
                        "message=${result.errorMessage}")
            }
        }
    }


    /**
     * Reads one page of the audit trail per call and advances the iterator; hasMore tells the
     * caller whether more pages are waiting.
     */
    override fun pollEvts(controllerState: ControllerState) {
        val client = controllerState.api as SaltoShipClient? ?: return
        val d2z = controllerState.domain2api as Domain2SaltoShip? ?: return

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // Create the iterator if there is none yet
            val iter = controllerState.pollEvtsIterator as SaltoShipPollEvtsIterator?
                ?: createPollEvtsIterator(session, controllerState).also { controllerState.pollEvtsIterator = it }

            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            // With no controller row there is nothing to attach events to, so paging stops for
            // this cycle.
            if (controller == null) {
                iter.hasMore = false
                return
            }

            val resp = runBlocking(block = SaltoSpacesDriverPollEvtsRespClosure(client, iter))
            val events = resp.events

            // An empty page leaves nextEventId unchanged, so the next poll asks from the same id.
            if (events.isEmpty()) {
                iter.hasMore = false
                return
            }

            // Starting one below nextEventId keeps the cursor where it was if every event returned
            // has a lower id.
            var maxEventId = iter.nextEventId - 1
            for (saltoEvt in events) {
                // Track the highest eventId seen as the resume point, also for events we skip
                if (saltoEvt.eventId > maxEventId) {
                    // Example: nextEventId 500 and events 500..999 give maxEventId 999, so the
                    // next poll starts at 1000.
                    maxEventId = saltoEvt.eventId
                }

                // Events the converter cannot map are skipped, but their ids still moved
                // maxEventId forward above.
                val evtBuilder = d2z.toEvtBuilder(saltoEvt, session, controller, controllerState.accountRef) ?: continue
                if (evtBuilder.evt.evtAccountRef == null && controllerState.accountRef != null) {
                    // Events without an account take the controller's account.
                    evtBuilder.evtAccountRef(controllerState.accountRef)
                }

                // Skip events already stored
                if (DbFacade.findDuplicateEvt(session, evtBuilder.evt) != null) {
                    // Duplicates can occur when the iterator is rebuilt and reads events already
                    // stored.
                    continue
                }

                // Null when the event is not tied to a device.
                val evtDoorUnid = evtBuilder.evt.evtDevRef?.unid

                // A door event that is still current changes the door's DoorLocalState (with the
                // event); any other event is saved as is.
                val evtDoorLocalState = auditOperationToDoorLocalState(saltoEvt.operation)
                // The SALTO event time is read in the controller's default time zone and turned
                // into epoch milliseconds.
                val evtEntityDateTime = DateTime(saltoEvt.eventDateTime.atZone(ZoneId.of(controllerState.defaultTimeZone)).toInstant().toEpochMilli())
                // Only a state-changing operation on a device, timed within the poll interval of
                // now, changes the door's local state; older or other events are stored without
                // touching it.
                if (evtDoorLocalState != null && evtDoorUnid != null &&
                    isCurrentForDoorState(evtEntityDateTime, DateTime(), devStatePollInterval.toLong())) {
                        // The event builder travels inside the delta instead of going to saveEvt,
                        // so the state change and its event are recorded together.
                        dbFacade.changeDevAspectState(
                            controllerState.logPrefix,
                            session,
                            evtDoorUnid,
                            evtBuilder.evt.hwDateTime ?: DateTime(),
                            DateTime(),
                            false,
                            DoorLocalStateDelta(evtDoorLocalState,
                                evtBuilder)
                            )
                } else {
                // Save new Evt
                 dbFacade.saveEvt(controllerState.logPrefix, session, evtBuilder)
                }
            }

            // Update iterator for next poll
            iter.nextEventId = maxEventId + 1
            // If we got a full page, there might be more events to fetch.
            iter.hasMore = events.size >= AUDIT_POLL_PAGE_SIZE

            // Commits only when a transaction is still active on the session.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (e: RuntimeException) {
            // reset pollEvts and rethrow
            controllerState.pollEvtsIterator = null
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Create a new iterator, resuming after the most recent [Evt] of this [Controller] or
     * starting from eventId 0 if there is none.
     *
     * When resuming from a persisted [Evt], its [Evt.externalId] should be in the form
     * `salto-audit:<eventId>` — we parse out the numeric portion and start fetching from
     * the next eventId. If the prior [Evt]'s externalId is unparsable we log and start from
     * eventId 0.
     */
    private fun createPollEvtsIterator(session: Session, controllerState: ControllerState): SaltoShipPollEvtsIterator {
        // The resume point is the most recent stored Evt of this controller; when there is none,
        // polling starts at eventId 0.
        val resumeFromEventId = DbFacade.findMostRecentEvtByController(session, controllerState.controllerUnid!!.toInt(), null)
            ?.externalId
            ?.let { externalId ->
                val parsed = externalId.removePrefix("salto-audit:").toIntOrNull()
                // Unparsable ids fall back to 0, and the duplicate check in pollEvts keeps events
                // already stored from being saved again.
                if (parsed == null) {
                    logger.warn(
                        "${controllerState.logPrefix}createPollEvtsIterator: could not parse SALTO eventId " +
                                "from externalId='$externalId'; starting from eventId=0"
                    )
                }
                parsed
            }

       // A null externalId and an unparsable one both give 0, and both are then logged as if no
       // prior Evt existed.
       val nextEventId = if (resumeFromEventId != null) resumeFromEventId + 1 else 0
       if (resumeFromEventId != null) {
           logger.info(
               "${controllerState.logPrefix}createPollEvtsIterator: resuming SALTO audit-trail poll " +
                       "from eventId=$nextEventId (last persisted eventId=$resumeFromEventId)"
           )
       } else {
           logger.info(
               "${controllerState.logPrefix}createPollEvtsIterator: no prior Evt found for this " +
                       "Controller; starting from eventId=0"
           )
       }

        // hasMore is not set here; pollEvts sets it after the first page.
        return SaltoShipPollEvtsIterator().also { iter ->
            iter.nextEventId = nextEventId
        }
    }
}
