/* Stand-in for the z9 host platform (not part of the driver): the host's side of an API-sync driver, done plainly: no threads or timers, the caller
 * runs the poll and sync steps. */
package z9.drivers.apisync

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.sync.SyncObjType

interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}

class UnusedApiSyncSelectiveDeleteIterator

/** What the remote side calls a synced object. */
class SyncStateElement(val remoteTag: String?)

class SyncUpdateSpec(var remoteTag: String? = null)

/** One object to push ([delete] false) or to remove ([delete] true, named by [syncStateElement]). */
class ApiSyncTaskElement(
    val syncObjType: SyncObjType,
    val objUnid: Int,
    val obj: Any?,
    val delete: Boolean = false,
    val syncStateElement: SyncStateElement? = null
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
    val syncUpdateSpec: SyncUpdateSpec? = if (delete) null else SyncUpdateSpec()
}

abstract class ApiSyncDriverBase<API, X, D2A, SDI, PEI : ApiSyncPollEvtsIterator, EXT>(
    val devPlatform: DevPlatform,
    val driverName: String,
    val devMod: DevMod,
    val syncObjTypes: Array<SyncObjType>,
    val selectiveDeleteSyncObjTypes: Set<SyncObjType>,
    val syncBatchSizes: Map<SyncObjType, Int>,
    val doorDevPlatform: DevPlatform,
    private val defaultEvtPollInterval: Int,
    private val defaultDevStatePollInterval: Int,
    protected val log: Logger,
    val devInitiatesConnection: Boolean,
    val maxSyncBatchSize: Int,
    val extra: Any?
) {
    /** The host's per-controller state, filled from the Controller and its config. */
    class ControllerState {
        var controllerUnid: Int? = null
        var accountUnid: Int? = null
        var accountRef: EvtAccountRef? = null
        var controllerAddress: String? = null
        var controllerPort: Int? = null
        var controllerDisableEncryption: Boolean = false
        var controllerUsername: String? = null
        var controllerPassword: String? = null
        var controllerEncryptionKeyRef: EncryptionKeyRef? = null
        var defaultTimeZone: String = "UTC"
        var logPrefix: String = ""
        var api: Any? = null
        var domain2api: Any? = null
        var ext: Any? = null
        var pollEvtsIterator: ApiSyncPollEvtsIterator? = null
        /** Why the last connect failed, for the caller to show. */
        var lastConnectFailure: Exception? = null
    }

    lateinit var daemonGlobals: Z9DaemonGlobals
    val dbFacade: DbFacade get() = daemonGlobals.dbFacade

    open val numExecutorThreads: Int get() = 1
    open val evtPollInterval: Int get() = defaultEvtPollInterval
    open val devStatePollInterval: Int get() = defaultDevStatePollInterval

    private val onlineControllerStates = LinkedHashMap<Int, ControllerState>()
    /** Every controller state of the last [run], online or not. */
    val controllerStates = ArrayList<ControllerState>()

    /** Keeps the globals and connects every enabled controller of [devMod] found in the database. */
    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        val session = dbFacade.openSessionNoCache()
        val controllerUnids = try {
            session.createQuery("select c.unid from Controller c where c.devMod = :m and c.enabled = true order by c.unid", Int::class.javaObjectType)
                .setParameter("m", devMod).list()
        } finally {
            dbFacade.closeSession(session)
        }
        controllerStates.clear()
        controllerUnids.forEach { connect(it) }
    }

    /** Fills a controller state from the stored Controller and its config, and connects it. */
    fun connect(controllerUnid: Int): ControllerState {
        val session = dbFacade.openSessionNoCache()
        val state = try {
            val controller = session.get(Controller::class.java, controllerUnid)
            val config = controller.controllerConfig
            ControllerState().apply {
                this.controllerUnid = controller.unid
                accountUnid = controller.account?.unid
                accountRef = controller.account?.let { EvtAccountRef(it) }
                controllerAddress = config.address
                controllerPort = config.port
                controllerDisableEncryption = config.disableEncryption
                controllerUsername = config.username
                controllerPassword = config.password
                controllerEncryptionKeyRef = config.encryptionKeyRef
                defaultTimeZone = controller.timeZone ?: "UTC"
                logPrefix = "[${controller.name} unid=${controller.unid}] "
            }
        } finally {
            dbFacade.closeSession(session)
        }
        controllerStates += state
        connect(state)
        return state
    }

    /** Connects one controller: online and synced, or offline with its reason. */
    fun connect(state: ControllerState) {
        try {
            doConnect(state)
            reportOnline(state)
            onlineControllerStates[state.controllerUnid!!] = state
            doConnectSync(state)
        } catch (e: Exception) {
            log.warn("${state.logPrefix}connect failed: $e")
            state.lastConnectFailure = e
            onlineControllerStates.remove(state.controllerUnid!!)
            reportOffline(state, (e as? CommOfflineReasonException)?.commOfflineReason ?: CommOfflineReason.ERROR)
        }
    }

    fun getOnlineControllerStateByUnid(controllerUnid: Int): ControllerState =
        onlineControllerStates[controllerUnid] ?: throw IllegalStateException("Controller unid=$controllerUnid is not online")

    fun doorServicedByThisDriver(door: Door): Boolean =
        door.devPlatform == doorDevPlatform && (door.physicalParent as? Controller)?.devMod == devMod

    /** Runs one sync task element as the host does: convert in a session, then execute. */
    fun runSyncTaskElement(state: ControllerState, taskElement: ApiSyncTaskElement) {
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            if (taskElement.delete) domain2ApiDelete(state, taskElement, session) else domain2ApiUpdate(state, taskElement, session)
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
        executeSyncTaskElement(state, taskElement)
    }

    abstract fun doConnect(controllerState: ControllerState)
    abstract fun reportOnline(controllerState: ControllerState)
    abstract fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?)
    abstract fun doMaintainConnect(controllerState: ControllerState)
    abstract fun doConnectSync(controllerState: ControllerState)
    abstract fun periodicSync(controllerState: ControllerState)
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
    abstract fun pollDevState(controllerState: ControllerState)
    abstract fun pollEvts(controllerState: ControllerState)
    abstract fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?
    )
}
