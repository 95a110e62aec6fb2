/*
 * Example start of the driver. It plays the host platform's part, and no more: it opens the host
 * stand-in's database, starts the SALTO Spaces SHIP stand-in, asks the platform info holder for the
 * controller template, stores SALTO controllers, runs the real SaltoSpacesDriver and calls its poll
 * and sync steps as the host's timers would, and prints what came back on each side.
 */
package z9.example

import java.io.File
import java.sql.Time
import java.time.LocalDate
import java.util.Date
import java.util.EnumSet
import kotlinx.coroutines.runBlocking
import org.hibernate.Session
import salto.standin.SaltoShipServerStandIn
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.apisync.ApiSyncDriverBase.ControllerState
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.SyncStateElement
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbCalendarListReadParams
import z9.drivers.salto.ship.om.SaltoDbGroupListReadParams
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableListReadParams
import z9.drivers.salto.ship.om.SaltoDbUserListReadParams
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.drivers.salto.spaces.Domain2SaltoShip
import z9.drivers.salto.spaces.SaltoSpacesDriver
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.om.sync.SyncObjType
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
import z9.util.KeystoreUtil


/**
 * Holds the helpers that both this example and the driver tests call, plus the main flow. Every
 * database helper opens its own short session through inSession and closes it before returning.
 * Entities handed back to callers are therefore no longer attached to an open Hibernate session.
 */
object SaltoSpacesExampleHost {
    const val USERNAME = "ship"
    const val PASSWORD = "ship-secret"

    /** Runs [block] in a transaction of its own. */
    fun <T> inSession(db: DbFacade, block: (Session) -> T): T {
        // Each call gets a session of its own, so one helper's work never shares a transaction
        // with another's.
        val session = db.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // The commit happens only after block returns normally. If block throws,
            // flushAndCommit is skipped and the exception reaches the caller.
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            // The session is closed in finally, on success and on failure alike.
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
        // The subtype is copied from the mod set just above, so the two always agree.
        devSubType = devMod.devSubType
        // Address and port may be null. main and the tests store such a controller to show it
        // going offline with a NETWORK reason.
        controllerConfig.address = address
        controllerConfig.port = port
        controllerConfig.disableEncryption = disableEncryption
        controllerConfig.username = USERNAME
        controllerConfig.password = password
        // The controller is saved in the caller's session and returned, so callers can read its
        // unid once the session commits.
        session.save(this)
    }

    /**
     * Sorting by externalId fixes the order. Callers rely on that order when they take first() or
     * elementAt(n), and tests compare lists by position.
     */
    fun doors(db: DbFacade): List<Door> = inSession(db) {
        it.createQuery("select d from Door d order by d.externalId", Door::class.java).list()
    }

    /**
     * Each group is paired with its members' externalIds. The pairs are built while the session is
     * still open.
     */
    fun zoneGroups(db: DbFacade): List<Pair<DevGroup, List<String?>>> = inSession(db) { session ->
        session.createQuery("select g from DevGroup g order by g.externalId", DevGroup::class.java).list()
            .map { it to it.members.map { member -> member.externalId } }
    }

    /**
     * Keyed by devUnid. If two rows shared a devUnid, associateBy would keep the last one.
     */
    fun states(db: DbFacade): Map<Int, DevAspectState> = inSession(db) { session ->
        session.createQuery("select s from DevAspectState s", DevAspectState::class.java).list().associateBy { it.devUnid }
    }

    fun evts(db: DbFacade): List<Evt> = inSession(db) {
        it.createQuery("select e from Evt e order by e.unid", Evt::class.java).list()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // The optional first argument is the site file path; without it, stubs/site.xml is used.
        val siteFile = File(args.firstOrNull() ?: "stubs/site.xml")
        val db = DbFacade()
        SaltoShipServerStandIn.start(siteFile, username = USERNAME, password = PASSWORD).use { salto ->
            println("== SALTO Spaces stand-in on localhost:${salto.port}, site file $siteFile")

            // The platform finds SALTO Spaces and its templates; the licence check refuses.
            val info = SaltoSpacesDevPlatformInfoHolder().instance
            println("== Platform ${info.devPlatform}: templates ${info.templateFactories.keys}")
            // The account, node, template attempts and all three controllers are written in one
            // transaction.
            inSession(db) { session ->
                val account = Account().apply { name = "Example account" }.also { session.save(it) }
                val node = Node().apply { name = "Example node" }.also { session.save(it) }
                // This parent is never saved; it is only handed to generateData.
                val parent = Controller().apply { name = "z9 host" }
                for (type in DevCreationTemplateType.values()) {
                    // A type with no registered factory class falls back to the controller
                    // integration factory. That way every template type still goes through a
                    // factory and reports its own refusal. A registered class needs a no-argument
                    // constructor.
                    val factory = info.templateFactories[type]?.getDeclaredConstructor()?.newInstance()
                        ?: info.createTemplateFactory(DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION)
                    val params = factory.createDevCreationTemplateParams(type)
                    // Each refusal is caught per type, so the loop goes on. The tests expect a
                    // LicenseException for the controller template, UnsupportedOperationException
                    // for the door, and IllegalArgumentException for foreign types.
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

            // The host runs the driver; it connects every enabled controller.
            val driver = SaltoSpacesDriver()
            // The driver's state is written to the same db during run, so the states read right
            // after it already show the connection results.
            driver.run(Z9DaemonGlobals(db), ThreadGroup("salto-spaces"))
            val stateByDev = states(db)
            for (cs in driver.controllerStates) {
                val state = stateByDev[cs.controllerUnid]
                println("== Controller ${cs.logPrefix.trim()}: ${state?.commState}" +
                        (state?.commOfflineReason?.let { " reason=$it (${cs.lastConnectFailure?.message})" } ?: ""))
            }
            // Picks the controller whose state reads ONLINE. If none connected, first throws
            // NoSuchElementException and main stops here.
            val online = driver.controllerStates.first { stateByDev[it.controllerUnid]?.commState.toString() == "ONLINE" }
            println("== Doors imported")
            doors(db).forEach { println("   ${it.externalId} ${it.name}") }
            println("== Zones imported as device groups")
            zoneGroups(db).forEach { (group, members) -> println("   ${group.externalId} ${group.name}: $members") }

            // Door statuses.
            driver.pollDevState(online)
            val afterPoll = states(db)
            println("== Door states")
            doors(db).forEach { door ->
                val s = afterPoll[door.unid]
                println("   ${door.externalId}: comm=${s?.commState} battery=${s?.batteryState} tamper=${s?.tamperState} local=${s?.doorLocalState}")
            }

            // Momentary unlock of an imported door.
            val door = doors(db).first()
            // The unlock runs inside a session of its own, wrapped in a SessionHolder for the
            // driver.
            inSession(db) { session -> driver.doorMomentaryUnlock_singleDev(SessionHolder(session), door, null) }
            println("== Momentary unlock of ${door.externalId} sent")

            // The audit trail as events.
            driver.pollEvts(online)
            println("== Events")
            evts(db).forEach { println("   $it") }

            // The platform's sync hands the driver one task element each.
            pushSyncExample(db, driver, online)

            // A controller with encryption on pins the SALTO server's certificate on first use.
            pinExample(db, driver, siteFile)
        }
    }

    private fun pinExample(db: DbFacade, driver: SaltoSpacesDriver, siteFile: File) {
        var salto = SaltoShipServerStandIn.start(siteFile, username = USERNAME, password = PASSWORD, https = true)
        try {
            val port = salto.port
            // This controller has no account and has encryption on, so the driver must set up TLS
            // to this port.
            val unid = inSession(db) { session -> storeController(session, "SALTO over HTTPS", null, "localhost", port, disableEncryption = false).unid }
            println("== HTTPS stand-in on localhost:$port")
            for (attempt in listOf("first use", "reconnect", "after the server's certificate was replaced")) {
                if (attempt.startsWith("after")) {
                    salto.close()
                    salto = SaltoShipServerStandIn.start(siteFile, port, USERNAME, PASSWORD, https = true)
                }
                // connect returns the controller state; lastConnectFailure is non-null when that
                // attempt failed.
                val cs = driver.connect(unid)
                // Reads back the certificate stored on the controller after each attempt and
                // prints its SHA-256 fingerprint. pinned stays null when no key reference is
                // stored.
                val pinned = inSession(db) { session ->
                    session.get(Controller::class.java, unid).controllerConfig.encryptionKeyRef?.let { ref ->
                        "EncryptionKeyRef unid=${ref.unid}, SHA-256 " +
                                SaltoShipTransport.sha256Fingerprint(KeystoreUtil.parseX509Certificate(ref.encryptionKey.bytes))
                    }
                }
                println("   $attempt: ${states(db)[unid]?.commState}" +
                        (cs.lastConnectFailure?.let { " ${states(db)[unid]?.commOfflineReason}: ${it.message}" } ?: "") +
                        "\n     pinned: $pinned")
            }
        } finally {
            salto.close()
        }
    }

    /**
     * Builds an unsaved schedule with exactly one element. start and stop must be "HH:MM:SS"
     * strings, or Time.valueOf throws IllegalArgumentException.
     */
    fun sched(unid: Int, name: String, start: String, stop: String, days: Set<SchedDay>, holidays: Boolean = false) = Sched().apply {
        this.unid = unid
        this.name = name
        lastModified = Date()
        elements.add(SchedElement().apply {
            this.start = Time.valueOf(start)
            this.stop = Time.valueOf(stop)
            schedDays.addAll(days)
            isHolidays = holidays
        })
    }

    /**
     * Either priv or dev is given. A null sched leaves the binding with no schedule restriction.
     */
    fun binding(priv: Priv? = null, dev: Any? = null, sched: Sched? = null) = PrivBinding().apply {
        this.priv = priv
        devAsDoorAccessPriv = dev
        schedRestriction = sched?.let { SchedRestriction(it) }
    }

    /**
     * Each target should be a Door or a DevGroup; the safe casts set the matching field and leave
     * the other null. Any other type leaves both null.
     */
    fun doorAccess(vararg targets: Pair<Any, Sched?>) = DoorAccessPriv().apply {
        for ((target, sched) in targets) elements.add(DoorAccessPriv.Element().apply {
            door = target as? Door
            devGroup = target as? DevGroup
            schedRestriction = sched?.let { SchedRestriction(it) }
        })
    }

    /** Stores a cred holder under the controller's account; its bindings stay in memory, as the caller built them. */
    fun storeCredHolder(db: DbFacade, controllerUnid: Int, idNum: String?, first: String, vararg bindings: PrivBinding) =
        inSession(db) { session ->
            CredHolder().apply {
                this.idNum = idNum
                this.first = first
                last = "Example"
                // The cred holder takes the controller's account, so it falls under the same
                // account as the controller that syncs it.
                account = session.get(Controller::class.java, controllerUnid).account
                session.save(this)
                privBindings.addAll(bindings)
            }
        }

    /** Stores the holiday calendar of the controller's account with [holidays] (first day, number of days). */
    fun storeHolCal(db: DbFacade, controllerUnid: Int, vararg holidays: Pair<LocalDate, Int>): HolCal = inSession(db) { session ->
        HolCal().apply {
            name = "Public holidays"
            lastModified = Date()
            account = session.get(Controller::class.java, controllerUnid).account
            // Each holiday points back to the calendar before the calendar is saved. numDays is
            // the length in days starting at date.
            for ((day, days) in holidays) elements.add(Hol().also { it.holCal = this; it.date = java.sql.Date.valueOf(day); it.numDays = days })
            session.save(this)
        }
    }

    private fun pushSyncExample(db: DbFacade, driver: SaltoSpacesDriver, online: ControllerState) {
        val ctrl = online.controllerUnid!!
        // Both maps keep the externalId order of the sorted queries. With the example site,
        // door.values.first() is D-100, elementAt(1) is D-101 and drop(2) leaves D-102 to D-104.
        // zone.values.first() is Z-1 and zone.values.last() is Z-2.
        val door = doors(db).associateBy { it.externalId }
        val zone = zoneGroups(db).map { it.first }.associateBy { it.externalId }
        // EnumSet.range includes both ends, so this covers Monday to Friday in the enum's order.
        val office = sched(1, "Office hours", "08:00:00", "18:00:00", EnumSet.range(SchedDay.MON, SchedDay.FRI))
        val weekend = sched(2, "Weekend", "10:00:00", "14:00:00", EnumSet.of(SchedDay.SAT, SchedDay.SUN), holidays = true)
        val year = LocalDate.now().year
        // One one-day holiday this year and a three-day holiday next year. Both fall inside the
        // two years that printSalto reads back.
        val holCal = storeHolCal(db, ctrl, LocalDate.of(year, 12, 25) to 1, LocalDate.of(year + 1, 4, 29) to 3)
        // This group and the role below are built in memory only, with hand-set unids, and are
        // never stored.
        val plainGroup = DevGroup().apply {
            unid = 1000
            name = "Back doors"
            devMod = DevMod.DEV_GROUP
            members.addAll(door.values.drop(2))
        }
        val role = Role().apply {
            unid = 1
            name = "Staff"
            privBindings.add(binding(doorAccess(door.values.first() to office, zone.values.last() to null)))
        }
        // Ada gets a direct door binding with a schedule and a door-access priv mixing an
        // unrestricted door, a zone and the unsaved plain group. She also gets the shared role.
        val ada = storeCredHolder(db, ctrl, "U-1001", "Ada", binding(dev = door.values.first(), sched = office),
            binding(doorAccess(door.values.elementAt(1) to null, zone.values.first() to weekend, plainGroup to office)), binding(role))
        val grace = storeCredHolder(db, ctrl, "U-1002", "Grace", binding(dev = door.values.elementAt(1), sched = weekend), binding(role))
        // This cred holder has a null idNum. Whatever the push does with it is printed below as
        // pushed or refused.
        val nobody = storeCredHolder(db, ctrl, null, "Nobody", binding(role))

        // The holiday, the cred holders and the role are pushed in this order, with the null-idNum
        // holder last.
        val tasks = listOf(
            ApiSyncTaskElement(SyncObjType.HOL, holCal.elements.first().unid, holCal.elements.first()),
            ApiSyncTaskElement(SyncObjType.CRED_HOLDER, ada.unid, ada),
            ApiSyncTaskElement(SyncObjType.CRED_HOLDER, grace.unid, grace),
            ApiSyncTaskElement(SyncObjType.PRIV, role.unid, role),
            ApiSyncTaskElement(SyncObjType.CRED_HOLDER, nobody.unid, nobody))
        println("== Sync task elements")
        for (task in tasks) {
            try {
                // Exceptions are caught per task, so one refusal does not stop the tasks after it.
                driver.runSyncTaskElement(online, task)
                // A remote tag is printed only when the push left a syncUpdateSpec carrying one.
                println("   ${task.syncObjType} ${task.objUnid}: pushed" + (task.syncUpdateSpec?.remoteTag?.let { " as $it" } ?: ""))
            } catch (e: Exception) {
                println("   ${task.syncObjType} ${task.objUnid}: refused: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // The cast requires the online controller's api to be a SaltoShipClient.
        val client = online.api as SaltoShipClient
        printSalto(client, year)
        for ((type, unid, tag) in listOf(Triple(SyncObjType.CRED_HOLDER, grace.unid, "U-1002"),
                Triple(SyncObjType.PRIV, role.unid, Domain2SaltoShip.roleExtGroupId(role)), Triple(SyncObjType.CRED_HOLDER, 99, "U-0099"))) {
            // Deletes carry no object, only the remote tag in a SyncStateElement. The third tag,
            // for unid 99, was never pushed. These calls are not wrapped in try, so an exception
            // here ends main.
            driver.runSyncTaskElement(online, ApiSyncTaskElement(type, unid, null, delete = true, syncStateElement = SyncStateElement(tag)))
            println("   delete $type $tag: done")
        }
        printSalto(client, year)
    }

    /**
     * runBlocking lets the suspending client reads run from this plain function. Each list read
     * asks for at most 100 entries and no further pages.
     */
    private fun printSalto(client: SaltoShipClient, year: Int) = runBlocking {
        println("== SALTO side")
        for (user in client.readUserList(SaltoDbUserListReadParams(100)).users) {
            println("   user ${user.extUserId} ${user.firstName} ${user.lastName} calendar=${user.calendarId}" +
                    " doors=${user.accessPermissionList_USERxDOOR?.entries?.map { "${it.extDoorId}@${it.timezoneTableId}" }}" +
                    " zones=${user.accessPermissionList_USERxZONE?.entries?.map { "${it.extZoneId}@${it.timezoneTableId}" }}" +
                    " groups=${user.membershipList_USERxGROUP?.entries?.map { it.extGroupId }}")
        }
        for (group in client.readGroupList(SaltoDbGroupListReadParams(100)).groups) {
            println("   group ${group.extGroupId} ${group.name}" +
                    " doors=${group.accessPermissionListGroupDoor?.entries?.map { "${it.extDoorId}@${it.timezoneTableId}" }}" +
                    " zones=${group.accessPermissionListGroupZone?.entries?.map { "${it.extZoneId}@${it.timezoneTableId}" }}")
        }
        for (table in client.readTimezoneTableList(SaltoDbTimezoneTableListReadParams(100)).tables) {
            // Each timezone prints its id, its time range and eight flags, Monday through Sunday
            // and then holiday, with 1 for on.
            println("   timezone table ${table.timezoneTableId} ${table.name}: ${table.timezoneList?.timezones?.map {
                "${it.timezoneId}: ${it.startTime}-${it.endTime} MTWTFSS+H=" +
                        listOf(it.monday, it.tuesday, it.wednesday, it.thursday, it.friday, it.saturday, it.sunday, it.holiday).joinToString("") { on -> if (on) "1" else "0" }
            }}")
        }
        for (calendar in client.readCalendarList(SaltoDbCalendarListReadParams(100)).calendars) {
            println("   calendar ${calendar.calendarId} ${calendar.name}")
            for (y in listOf(year, year + 1)) {
                // A year with no calendar data is skipped.
                val yc = client.readYearCalendar(calendar.calendarId, y) ?: continue
                val months = listOf(yc.month1, yc.month2, yc.month3, yc.month4, yc.month5, yc.month6, yc.month7, yc.month8,
                    yc.month9, yc.month10, yc.month11, yc.month12)
                // Each month string is split on spaces, and entry index plus one is the day.
                // Entries equal to "3" are listed under the holidays label; for example, a "3" as
                // the 25th entry of month12 prints as 12/25.
                println("     $y holidays: " + months.flatMapIndexed { m, days ->
                    days.orEmpty().split(" ").withIndex().filter { it.value == "3" }.map { "${m + 1}/${it.index + 1}" }
                })
            }
        }
    }
}
