/*
 * Example start of the driver. It plays the host platform's part, and no more: it opens the host
 * stand-in's database, starts the SALTO Spaces SHIP stand-in, asks the platform info holder for the
 * controller template, stores SALTO controllers, runs the real SaltoSpacesDriver and calls its poll
 * and sync steps as the host's timers would, and prints what came back on each side.
 */
package z9.example

import java.io.File
import org.hibernate.Session
import salto.standin.SaltoShipServerStandIn
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.salto.spaces.SaltoSpacesDriver
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.DevAspectState
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.platform.salto.spaces.SaltoSpacesDevPlatformInfoHolder


object SaltoSpacesExampleHost {
    const val USERNAME = "ship"
    const val PASSWORD = "ship-secret"

    /** Runs [block] in a transaction of its own. */
    fun <T> inSession(db: DbFacade, block: (Session) -> T): T {
        val session = db.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            db.closeSession(session)
        }
    }

    /** Stores a SALTO Spaces controller as the platform's database holds it. */
    fun storeController(
        session: Session, name: String, account: Account?, address: String?, port: Int?,
        password: String = PASSWORD, disableEncryption: Boolean = true
    ): Controller = Controller().apply {
        this.name = name
        this.account = account
        isEnabled = true
        devPlatform = DevPlatform.SALTO_SPACES
        devMod = DevMod.IO_CONTROLLER_SALTO_SPACES_INTEGRATION
        devSubType = devMod.devSubType
        controllerConfig.address = address
        controllerConfig.port = port
        controllerConfig.disableEncryption = disableEncryption
        controllerConfig.username = USERNAME
        controllerConfig.password = password
        session.save(this)
    }

    fun doors(db: DbFacade): List<Door> = inSession(db) {
        it.createQuery("select d from Door d order by d.externalId", Door::class.java).list()
    }

    fun zoneGroups(db: DbFacade): List<Pair<DevGroup, List<String?>>> = inSession(db) { session ->
        session.createQuery("select g from DevGroup g order by g.externalId", DevGroup::class.java).list()
            .map { it to it.members.map { member -> member.externalId } }
    }

    fun states(db: DbFacade): Map<Int, DevAspectState> = inSession(db) { session ->
        session.createQuery("select s from DevAspectState s", DevAspectState::class.java).list().associateBy { it.devUnid }
    }

    fun evts(db: DbFacade): List<Evt> = inSession(db) {
        it.createQuery("select e from Evt e order by e.unid", Evt::class.java).list()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val siteFile = File(args.firstOrNull() ?: "stubs/site.xml")
        val db = DbFacade()
        SaltoShipServerStandIn.start(siteFile, username = USERNAME, password = PASSWORD).use { salto ->
            println("== SALTO Spaces stand-in on localhost:${salto.port}, site file $siteFile")

            // J1, J2: the platform finds SALTO Spaces and its templates; the licence check refuses.
            val info = SaltoSpacesDevPlatformInfoHolder().instance
            println("== Platform ${info.devPlatform}: templates ${info.templateFactories.keys}")
            inSession(db) { session ->
                val account = Account().apply { name = "Example account" }.also { session.save(it) }
                val node = Node().apply { name = "Example node" }.also { session.save(it) }
                val parent = Controller().apply { name = "z9 host" }
                for (type in DevCreationTemplateType.values()) {
                    val factory = info.templateFactories[type]?.getDeclaredConstructor()?.newInstance()
                        ?: info.createTemplateFactory(DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION)
                    val params = factory.createDevCreationTemplateParams(type)
                    try {
                        factory.createTemplateData(node.unid.toLong(), "en", params, emptyList())
                            .generateData(session, node, parent, account)
                        println("   $type: created")
                    } catch (e: Exception) {
                        println("   $type: refused: ${e.javaClass.simpleName}: ${e.message}")
                    }
                }
                storeController(session, "SALTO Spaces", account, "localhost", salto.port)
                storeController(session, "SALTO no address", account, null, null)
                storeController(session, "SALTO wrong password", account, "localhost", salto.port, password = "wrong")
            }

            // J3, J5, J6, J9: the host runs the driver; it connects every enabled controller.
            val driver = SaltoSpacesDriver()
            driver.run(Z9DaemonGlobals(db), ThreadGroup("salto-spaces"))
            val stateByDev = states(db)
            for (cs in driver.controllerStates) {
                val state = stateByDev[cs.controllerUnid]
                println("== Controller ${cs.logPrefix.trim()}: ${state?.commState}" +
                        (state?.commOfflineReason?.let { " reason=$it (${cs.lastConnectFailure?.message})" } ?: ""))
            }
            val online = driver.controllerStates.first { stateByDev[it.controllerUnid]?.commState.toString() == "ONLINE" }
            println("== Doors imported")
            doors(db).forEach { println("   ${it.externalId} ${it.name}") }
            println("== Zones imported as device groups")
            zoneGroups(db).forEach { (group, members) -> println("   ${group.externalId} ${group.name}: $members") }

            // J10: door statuses.
            driver.pollDevState(online)
            val afterPoll = states(db)
            println("== Door states")
            doors(db).forEach { door ->
                val s = afterPoll[door.unid]
                println("   ${door.externalId}: comm=${s?.commState} battery=${s?.batteryState} tamper=${s?.tamperState} local=${s?.doorLocalState}")
            }

            // J12: momentary unlock of an imported door.
            val door = doors(db).first()
            inSession(db) { session -> driver.doorMomentaryUnlock_singleDev(SessionHolder(session), door, null) }
            println("== Momentary unlock of ${door.externalId} sent")

            // J11: the audit trail as events.
            driver.pollEvts(online)
            println("== Events")
            evts(db).forEach { println("   $it") }
        }
    }
}
