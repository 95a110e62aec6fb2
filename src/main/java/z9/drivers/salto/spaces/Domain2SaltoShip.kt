package z9.drivers.salto.spaces

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Year
import java.time.ZoneId
import java.util.Date

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SchedHardwareSupport
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.salto.ship.om.DAY_TYPE_HOLIDAY
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionGroupDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionGroupZone
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionListGroupDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionListGroupZone
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionListUserDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionListUserZone
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionUserDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionUserZone
import z9.drivers.salto.ship.om.SaltoDbAuditTrailEvent
import z9.drivers.salto.ship.om.SaltoDbCalendar
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbMembershipListUserGroup
import z9.drivers.salto.ship.om.SaltoDbMembershipUserGroup
import z9.drivers.salto.ship.om.SaltoDbTimezone
import z9.drivers.salto.ship.om.SaltoDbTimezoneList
import z9.drivers.salto.ship.om.SaltoDbTimezoneTable
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbYearCalendar
import z9.drivers.salto.ship.om.TIMEZONE_TABLE_ALWAYS
import z9.meta.ObjectModel
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtDevRef
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredHolderRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2SaltoShip::class.java,
    "z9.drivers.salto.spaces",
    "Domain2SaltoShip",
)

private val OPENING_OP_CODES: Set<Int> =
    (17..21).toSet() + (25..27).toSet() + setOf(29, 123, 125)

private val REJECTION_OP_CODES: Set<Int> = buildSet {
    addAll(81..85)
    addAll(87..93)
    addAll(95..98)
    addAll(100..103)
    add(107)
    add(111)
}

/**
 * Codes here are looked up only after both sets miss. 49/50 and 65/66 map to the same pair as
 * 31/32.
 */
private val SPECIFIC_OP_CODE_TO_EVT_CODE: Map<Int, EvtCodeAndSubCode> = mapOf(
    // 16 = door opened (inside handle).
    16 to EvtCodeAndSubCode.EXIT_REQUESTED,
    // 22 = door opened (mechanical key).
    22 to EvtCodeAndSubCode.KEY_OVERRIDE,
    // 28 = door opened (online).
    28 to EvtCodeAndSubCode.MOMENTARY_UNLOCK,
    // 31, 32 = office mode start/end at keypad.
    31 to EvtCodeAndSubCode.DOOR_LOCAL_UNLOCKED,
    32 to EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED,
    // 33..36 = door closed (key / key and keypad / keypad / switch).
    33 to EvtCodeAndSubCode.DOOR_LOCKED,
    34 to EvtCodeAndSubCode.DOOR_LOCKED,
    35 to EvtCodeAndSubCode.DOOR_LOCKED,
    36 to EvtCodeAndSubCode.DOOR_LOCKED,
    // 40, 41 = privacy start/end.
    40 to EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY,
    41 to EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY,
    // 42 = duress alarm.
    42 to EvtCodeAndSubCode.DURESS,
    // 47, 48 = communication with the reader lost/reestablished.
    47 to EvtCodeAndSubCode.DOOR_OFFLINE,
    48 to EvtCodeAndSubCode.DOOR_ONLINE,
    49 to EvtCodeAndSubCode.DOOR_LOCAL_UNLOCKED,
    50 to EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED,
    // 52, 53 = locked/unlocked (door-level state).
    52 to EvtCodeAndSubCode.DOOR_LOCKED,
    53 to EvtCodeAndSubCode.DOOR_UNLOCKED,
    // 56..59 = start/end of emergency opening and emergency closing (online).
    56 to EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED,
    57 to EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED,
    58 to EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED,
    59 to EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED,
    // 60 = intrusion alarm.
    60 to EvtCodeAndSubCode.DOOR_FORCED,
    // 61 = tamper alarm.
    61 to EvtCodeAndSubCode.TAMPER,
    // 62, 63 = door-left-opened set/cleared.
    62 to EvtCodeAndSubCode.DOOR_HELD,
    63 to EvtCodeAndSubCode.DOOR_NOT_HELD,
    // 64 = end of intrusion alarm.
    64 to EvtCodeAndSubCode.DOOR_NOT_FORCED,
    // 65, 66 = office mode start/end (online).
    65 to EvtCodeAndSubCode.DOOR_LOCAL_UNLOCKED,
    66 to EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED,
    // 67 = end of tamper alarm.
    67 to EvtCodeAndSubCode.TAMPER_NORMAL,
    // 115 = low battery.
    115 to EvtCodeAndSubCode.BATTERY_LOW,
    // 121, 122 = deadbolt out/in.
    121 to EvtCodeAndSubCode.DEADBOLT_ACTIVE,
    122 to EvtCodeAndSubCode.DEADBOLT_INACTIVE,
    1000 to EvtCodeAndSubCode.DOOR_ONLINE,   // "Communication with the device reestablished"
    1001 to EvtCodeAndSubCode.DOOR_OFFLINE,  // "Communication with the device lost"
)

/** Human-friendly descriptions of SALTO opCodes. */
private val OP_CODE_DESCRIPTION: Map<Int, String> = mapOf(
    1 to "Opening or closing",
    8 to "New renovation code for key (online)",
    16 to "Door opened (inside handle)",
    17 to "Door opened (key)",
    18 to "Door opened (key and keypad)",
    19 to "Door opened (multiple guest key)",
    20 to "Door opened (unique opening)",
    21 to "Door opened (switch)",
    22 to "Door opened (mechanical key)",
    25 to "Door opened (PPD)",
    26 to "Door opened (keypad)",
    27 to "Door opened (spare key)",
    28 to "Door opened (online)",
    29 to "Door most probably opened (key and PIN)",
    31 to "Start of office mode (keypad)",
    32 to "End of office mode (keypad)",
    33 to "Door closed (key)",
    34 to "Door closed (key and keypad)",
    35 to "Door closed (keypad)",
    36 to "Door closed (switch)",
    37 to "Key inserted (energy saving device)",
    38 to "Key removed (energy saving device)",
    39 to "Room prepared (energy saving device)",
    40 to "Start of privacy",
    41 to "End of privacy",
    42 to "Duress alarm",
    47 to "Communication with the reader lost",
    48 to "Communication with the reader reestablished",
    49 to "Start of office mode",
    50 to "End of office mode",
    51 to "Hotel guest cancelled",
    52 to "Locked",
    53 to "Unlocked",
    54 to "Door programmed with spare key",
    55 to "New hotel guest key",
    56 to "Start of emergency opening (online)",
    57 to "End of emergency opening (online)",
    58 to "Start of emergency closing (online)",
    59 to "End of emergency closing (online)",
    60 to "Alarm: intrusion",
    61 to "Alarm: tamper",
    62 to "Door left opened (DLO)",
    63 to "End of door left opened",
    64 to "End of intrusion alarm",
    65 to "Start of office mode (online)",
    66 to "End of office mode (online)",
    67 to "End of tamper alarm",
    68 to "Automatic change",
    69 to "Key updated in 'out of site' mode (online)",
    70 to "Expiration extended (offline)",
    72 to "Access point updated",
    76 to "Key updated (online)",
    78 to "Key deleted (online)",
    79 to "Communication with the server lost",
    80 to "Communication with the server established",
    81 to "Opening not allowed: key not activated",
    82 to "Opening not allowed: key expired",
    83 to "Opening not allowed: key out of date",
    84 to "Opening not allowed: invalid key",
    85 to "Opening not allowed: out of time",
    87 to "Opening not allowed: key does not override privacy",
    88 to "Opening not allowed: old guest key",
    89 to "Opening not allowed: invalid key due to cancel key or check-out",
    90 to "Opening not allowed: antipassback",
    91 to "Opening not allowed: second double key not presented",
    92 to "Opening not allowed: no authorization",
    93 to "Opening not allowed: invalid PIN",
    95 to "Opening not allowed: door in emergency state",
    96 to "Opening not allowed: key cancelled",
    97 to "Opening not allowed: unique opening key already used",
    98 to "Opening not allowed: incompatible renovation number",
    99 to "Warning: key has not been completely updated",
    100 to "Opening not allowed: run out of battery",
    101 to "Opening not allowed: it is not possible to audit opening",
    102 to "Opening not allowed: locker occupancy timeout",
    103 to "Opening not allowed: refused by host",
    104 to "Key deleted",
    107 to "Opening not allowed: key with data manipulated",
    111 to "Closing not allowed: door in emergency state",
    112 to "New renovation code for door",
    113 to "PPD connection",
    114 to "DST (daylight saving time)",
    115 to "Low battery level",
    119 to "Open/close operation not completed",
    120 to "Lock restarted",
    121 to "Bolt out",
    122 to "Bolt inside",
    123 to "Locker taken",
    125 to "Locker released",
    1000 to "Communication with the device reestablished",
    1001 to "Communication with the device lost",
)

/** Resolves the external door identifier to the persisted SALTO `Door` under the given controller. */
fun findSaltoDoor(session: Session, controllerUnid: Int, extDoorId: String): Door? =
    (session.createQuery(
        "select d from Door d where d.externalId = :extId and d.devPlatform = :plat and d.physicalParent.unid = :ctrl"
    )
        .setParameter("extId", extDoorId)
        .setParameter("plat", DevPlatform.SALTO_SPACES)
        .setParameter("ctrl", controllerUnid)
        .list() as List<Door>)
        .firstOrNull()

/**
 * Forward-mapping helpers that convert Z9 domain objects into the
 * SALTO SHIP rows, plus the inbound audit-trail conversion:
 *
 * - [toSaltoDbUser] CredHolder → SaltoDbUser + group memberships +
 *   per-door / per-zone access permissions.
 * - [toSaltoDbGroup] Role → SaltoDbGroup + same access shape.
 * - [toSaltoDbTimezoneTable] Sched → SaltoDbTimeZoneTable + up to 8
 *   SaltoDbTimeZone rows.
 * - [toEvtBuilder] SaltoDbAuditTrailEvent → EvtBuilder.
 * - [toSaltoDbCalendar] / [toSaltoDbYearCalendar] HolCal → SaltoDBCalendar
 *   metadata + SaltoDBYearCalendar day-type table.
 *
 * Only [toEvtBuilder] touches the Hibernate session, which it uses to
 * look up doors and cred holders.
 */
class Domain2SaltoShip(
    /** Zone id used to convert between Date / LocalDateTime and instants. */
    private val defaultTimeZone: String,
    /** Prefix used in log lines. */
    private val logPrefix: String) {


    // =========================================================================
    //  CredHolder → SaltoDbUser
    // =========================================================================

    /**
     * Resolve a [Sched] to a TimeZoneTableID via [resolveTimezoneTableId].
     *
     * Returns null when [sched] is null or the resolver returns null; the
     * caller is expected to fall back to an outer-context TimeZoneTableID
     * rather than losing the permission.
     */
    private fun resolveTzId(
        sched: Sched?,
        resolveTimezoneTableId: (Sched) -> Int?
    ): Int? = sched?.let(resolveTimezoneTableId)

    /**
     * Build a SALTO SHIP User from a Z9 CredHolder, including its
     * direct door / zone access and group memberships for any
     * Role-shaped Priv bindings.
     *
     * [resolveTimezoneTableId] maps a [Sched] to a TimeZoneTableID. It is
     * consulted per access row so that each row carries its own table ID;
     * rows without a schedule of their own fall back to the binding's
     * schedule, and to 0 ("always") when neither has one.
     */
    fun toSaltoDbUser(
        credHolder: CredHolder,
        calendarId: Int? = null,
        resolveTimezoneTableId: (Sched) -> Int?
    ): SaltoDbUser {
        // A holder with no idNum fails the whole conversion before any access is walked, since
        // idNum keys every user, door, zone and membership row.
        val extUserId = credHolder.idNum
            ?: throw UnconvertableDomainObjectException(
                "No ID number for ${CredHolderRef(credHolder)}")

        val (doorList, zoneList, memberships) =
            buildUserAccessAndMemberships(credHolder, extUserId, resolveTimezoneTableId)

        // expires is true exactly when expirationDate is set, and auxDisabled is the inverse of
        // enabled. Both dates are rendered in defaultTimeZone.
        return SaltoDbUser(
            extUserId,
            credHolder.first,
            credHolder.last,
            credHolder.title,
            calendarId = calendarId,
            effective      = credHolder.effective?.let { toLocalDateTime(it) },
            expires        = credHolder.expires !== null,
            expirationDate = credHolder.expires?.let { toLocalDateTime(it) },
            auxDisabled    = !credHolder.enabled,
            accessPermissionList_USERxDOOR = doorList,
            accessPermissionList_USERxZONE = zoneList,
            membershipList_USERxGROUP = memberships
        )
    }

    // Each list is null when the walk found no rows of that kind.
    private data class UserAccessBuild(
        val doorList: SaltoDbAccessPermissionListUserDoor?,
        val zoneList: SaltoDbAccessPermissionListUserZone?,
        val memberships: SaltoDbMembershipListUserGroup?)

    // Rows come out in the order their door or zone ids were first seen across all bindings.
    private fun buildUserAccessAndMemberships(
        credHolder: CredHolder,
        extUserId: String,
        resolveTimezoneTableId: (Sched) -> Int?
    ): UserAccessBuild {
        // Walk every PrivBinding to:
        //   1. Derive direct (User x Door / User x Zone) access rows,
        //      including DevGroup-shaped targets expanded to members.
        //   2. Derive User x Group memberships for Role-shaped Privs.
        val permByDoor = LinkedHashMap<String, Int>()      // externalDoorId → tableId (0 = always)
        val permByZone = LinkedHashMap<String, Int>()      // externalZoneId → tableId
        val memberships = mutableListOf<SaltoDbMembershipUserGroup>()
        val seenRoleExtGroupIds = mutableSetOf<String>()

        /**
         * One pair of maps spans all bindings, so a door granted by several bindings yields one
         * row, merged by mergeTzId.
         */
        credHolder.privBindings.forEach { pb ->
            // Resolve this binding's TimeZoneTableID once — reused by the
            // direct dev access and by any element that lacks its own
            // SchedRestriction.
            val pbTzId = resolveTzId(pb.schedRestriction?.sched, resolveTimezoneTableId)
            // Direct dev access at the PB level (PB.dev → Door or DevGroup).
            recordPbTarget(pb.devAsDoorAccessPriv, pbTzId, permByDoor, permByZone)

            // The binding-level target is recorded above even when priv is null. return@forEach
            // only moves on to the next binding.
            val priv = pb.priv ?: return@forEach
            when (priv.privType) {
                PrivType.DOOR -> {
                    val dap = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
                        ?: return@forEach
                    dap.elements.forEach { element ->
                        val elementTzId = resolveTzId(element.schedRestriction?.sched, resolveTimezoneTableId) ?: pbTzId
                        // An element may carry both a door and a devGroup; both are recorded.
                        element.door?.let { recordPermission(it, elementTzId, permByDoor) }
                        element.devGroup?.let { recordDevGroupTarget(it, elementTzId, permByDoor, permByZone) }
                    }
                }
                PrivType.ROLE -> {
                    val role = ObjectModel.proxySafeCast(priv, Role::class.java)
                        ?: return@forEach
                    // A Role grants membership only; its door access reaches SALTO through the
                    // group rows built by toSaltoDbGroup. Both sides call roleExtGroupId, so
                    // membership and group ids match.
                    val extGroupId = roleExtGroupId(role)
                    // Deduplication is by group id, so two roles sharing one externalId give one
                    // membership.
                    if (seenRoleExtGroupIds.add(extGroupId)) {
                        memberships.add(
                            SaltoDbMembershipUserGroup(extUserId, extGroupId))
                    }
                }
                else -> { /* other privilege types carry no SALTO access */ }
            }
        }

        /**
         * An empty accumulator becomes a null list rather than an empty one; the same holds for
         * zones and memberships.
         */
        val doorList = permByDoor.takeIf { it.isNotEmpty() }?.let { dMap ->
            SaltoDbAccessPermissionListUserDoor(
                dMap.map { (extDoorId, tableId) ->
                    SaltoDbAccessPermissionUserDoor(extUserId, extDoorId, tableId)
                }
            )
        }
        val zoneList = permByZone.takeIf { it.isNotEmpty() }?.let { zMap ->
            SaltoDbAccessPermissionListUserZone(
                zMap.map { (extZoneId, tableId) ->
                    SaltoDbAccessPermissionUserZone(extUserId, extZoneId, tableId)
                }
            )
        }
        val membershipList = memberships.takeIf { it.isNotEmpty() }
            ?.let { SaltoDbMembershipListUserGroup(it) }

        return UserAccessBuild(doorList, zoneList, membershipList)
    }

    // =========================================================================
    //  Role → SaltoDbGroup
    // =========================================================================

    /**
     * Build a SALTO SHIP Group from a Z9 Role, including the
     * AccessPermissionList_GROUPxDOOR / _GROUPxZONE collections
     * derived from the role's [Role.privBindings].
     */
    fun toSaltoDbGroup(
        role: Role,
        resolveTimezoneTableId: (Sched) -> Int?
    ): SaltoDbGroup {
        val extGroupId = roleExtGroupId(role)

        val permByDoor = LinkedHashMap<String, Int>()
        val permByZone = LinkedHashMap<String, Int>()
        // Unlike users, role bindings have no binding-level device target here, and ROLE privs
        // inside a role add nothing.
        role.privBindings.forEach { rpb ->
            val rpbTzId = resolveTzId(rpb.schedRestriction?.sched, resolveTimezoneTableId)
            val p = rpb.priv ?: return@forEach
            when (p.privType) {
                PrivType.DOOR -> {
                    val dap = ObjectModel.proxySafeCast(p, DoorAccessPriv::class.java)
                        ?: return@forEach
                    dap.elements.forEach { element ->
                        val elementTzId = resolveTzId(element.schedRestriction?.sched, resolveTimezoneTableId) ?: rpbTzId
                        element.door?.let { recordPermission(it, elementTzId, permByDoor) }
                        element.devGroup?.let { recordDevGroupTarget(it, elementTzId, permByDoor, permByZone) }
                    }
                }
                else -> { /* only door privileges map onto GROUP x {DOOR, ZONE} rows */
                }
            }
        }

        // privExclusions are dropped from the wire form — SaltoDbGroup
        // has no exclusion columns. Surface a one-line warning so the
        // loss is audible in the log.
        if (role.privExclusions.isNotEmpty()) {
            logger.warn(
                "${logPrefix}toSaltoDbGroup: Role unid=${role.unid} name=${role.name} " +
                    "has ${role.privExclusions.size} privExclusion(s); SaltoDBGroup has " +
                    "no exclusion semantics, skipping"
            )
        }

        val groupDoorList = permByDoor.takeIf { it.isNotEmpty() }?.let { dMap ->
            SaltoDbAccessPermissionListGroupDoor(
                dMap.map { (extDoorId, tableId) ->
                    SaltoDbAccessPermissionGroupDoor(extGroupId, extDoorId, tableId)
                }
            )
        }
        val groupZoneList = permByZone.takeIf { it.isNotEmpty() }?.let { zMap ->
            SaltoDbAccessPermissionListGroupZone(
                zMap.map { (extZoneId, tableId) ->
                    SaltoDbAccessPermissionGroupZone(extGroupId, extZoneId, tableId)
                }
            )
        }

        return SaltoDbGroup(
            extGroupId,
            role.name,
            role.comments,
            accessPermissionListGroupDoor = groupDoorList,
            accessPermissionListGroupZone = groupZoneList
        )
    }

    // =========================================================================
    //  Sched → SaltoDbTimeZoneTable + up to 8 SaltoDbTimeZone rows
    // =========================================================================

    /**
     * Convert a basic-weekly recurring [Sched] to a SALTO
     * TIME_ZONE_DESCRIPTOR + up to 8 TIME_ZONE rows.
     *
     * Restrictions:
     *   - Sched must satisfy [SchedHardwareSupport.requireBasicWeeklySched].
     *   - At most [SALTO_MAX_TIMEZONES_PER_TABLE] SchedElements are pushed
     *     (truncates with a warning if more).
     *   - SchedElements with plusDays > 0 (past midnight) are skipped
     *     with a one-line warning; SALTO has no representation for
     *     SchedElements that span past midnight.
     *
     * Each emitted SaltoDbTimeZone gets `timezoneId = elementIndex + 1`
     * (1..8) referencing [timezoneTableId].
     */
    fun toSaltoDbTimezoneTable(sched: Sched, timezoneTableId: Int): SaltoDbTimezoneTable {
        // Runs before any element is read, so the check covers the whole sched, including elements
        // skipped below.
        SchedHardwareSupport.requireBasicWeeklySched(sched)

        // First pass: drop elements that can't be represented in SALTO
        // at all (plusDays > 0); warn so the precision loss is visible.
        val usableElements = sched.elements.filter { element ->
            if (element.plusDays > 0) {
                logger.warn("${logPrefix}toSaltoDbTimezoneTable: skipping SchedElement on " +
                    "${sched.name} with plusDays=${element.plusDays} (not representable in SALTO)")
                false
            } else true
        }

        // Second pass: enforce the 8-element SALTO cap.
        val elementsToPush = if (usableElements.size > SALTO_MAX_TIMEZONES_PER_TABLE) {
            logger.warn("${logPrefix}toSaltoDbTimezoneTable: Sched ${sched.name} has " +
                "${usableElements.size} elements; truncating to $SALTO_MAX_TIMEZONES_PER_TABLE " +
                "for SALTO")
            // take keeps the first 8 in sched.elements order and drops the rest.
            usableElements.take(SALTO_MAX_TIMEZONES_PER_TABLE)
        } else usableElements

        // Filtering runs before the cap, so skipped past-midnight elements use none of the 8
        // slots. Ids are numbered over the kept list: with elements x (plusDays=1), y, z, y
        // becomes timezone 1 and z becomes 2.
        val timezones = elementsToPush.mapIndexed { idx, element ->
            toSaltoDbTimezone(element, idx + 1, timezoneTableId)
        }

        return SaltoDbTimezoneTable(
            timezoneTableId,
            sched.name,
            sched.comments,
            timezoneList = SaltoDbTimezoneList(timezones)
        )
    }

    private fun toSaltoDbTimezone(
        element: SchedElement,
        timezoneId: Int,
        timezoneTableId: Int
    ): SaltoDbTimezone {
        // Time-of-day range for the row; a missing bound means the
        // start or the end of the day.
        val start = element.start?.toLocalTime() ?: LocalTime.MIDNIGHT
        // An element with neither bound therefore covers 00:00 to 23:59:59 rather than 00:00 to
        // 00:00.
        val stop  = element.stop?.toLocalTime()  ?: DAY_END

        return SaltoDbTimezone(
            timezoneId,
            timezoneTableId,
            startTime = start,
            endTime   = stop,
            monday = element.schedDays.contains(SchedDay.MON),
            tuesday = element.schedDays.contains(SchedDay.TUES),
            wednesday = element.schedDays.contains(SchedDay.WED),
            thursday = element.schedDays.contains(SchedDay.THUR),
            friday = element.schedDays.contains(SchedDay.FRI),
            saturday = element.schedDays.contains(SchedDay.SAT),
            sunday = element.schedDays.contains(SchedDay.SUN),
            holiday = element.isHolidays
        )
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    /**
     * Record a binding's device-side access target onto the appropriate
     * accumulator. A [Door] lands in `permByDoor`; a [DevGroup] is
     * handled by [recordDevGroupTarget]. Other targets yield no rows.
     */
    private fun recordPbTarget(
        target: Any?,
        tzId: Int?,
        permByDoor: MutableMap<String, Int>,
        permByZone: MutableMap<String, Int>,
    ) {
        // A null target, or any other type, records nothing.
        when (target) {
            is Door     -> recordPermission(target, tzId, permByDoor)
            is DevGroup -> recordDevGroupTarget(target, tzId, permByDoor, permByZone)
        }
    }

    /**
     * Record a [DevGroup] target, branching on [DevGroup.devMod]:
     *
     *  - [DevMod.DEV_GROUP_SALTO_SPACES] with an external id → one
     *    `permByZone` row (the group IS the zone); the group's members
     *    are not expanded.
     *  - Anything else → recursive member expansion into `permByDoor`.
     */
    private fun recordDevGroupTarget(
        devGroup: DevGroup,
        tzId: Int?,
        permByDoor: MutableMap<String, Int>,
        permByZone: MutableMap<String, Int>,
    ) {
        val extZoneId = devGroup.externalId
        // A SALTO group with no external id has no zone to name, so it falls through to member
        // expansion like any other group.
        if (devGroup.devMod == DevMod.DEV_GROUP_SALTO_SPACES && extZoneId != null) {
            // Group rendered as one SALTO SHIP zone — one row in
            // ACCESS_PERMISSION_LIST_xxxxZONE, members NOT expanded.
            mergeTzId(extZoneId, tzId, permByZone)
        } else {
            // Other groups expand into their member Doors
            // (recursive through nested DevGroups).
            expandDevGroup(devGroup, tzId, permByDoor)
        }
    }

    /**
     * Merge [tzId] into [into] under [key]. A missing schedule is stored
     * as 0 ("always"), which wins from then on; otherwise the first
     * value seen is kept.
     */
    private fun mergeTzId(key: String, tzId: Int?, into: MutableMap<String, Int>) {
        // A schedule that is absent or that the resolver maps to null widens the target to
        // "always" here; the target is not dropped.
        val incoming = tzId ?: TIMEZONE_TABLE_ALWAYS
        val existing = into[key]
        // For one key, two real table IDs keep whichever came first: 5 then 7 keeps 5, and 7 then
        // 5 keeps 7. 5 then null stores "always", and a later 7 leaves it there. Reassigning an
        // existing key keeps its place in a LinkedHashMap, so row order stays the order keys were
        // first seen.
        into[key] = when {
            existing == null -> incoming
            existing == TIMEZONE_TABLE_ALWAYS -> existing   // "always" wins from then on
            incoming == TIMEZONE_TABLE_ALWAYS -> incoming
            else             -> existing   // first-resolved Int wins
        }
    }

    /**
     * Recursively expand a Z9 [DevGroup] into its leaf Doors, sinking
     * each leaf into [into] under the supplied [tzId]. The [visited]
     * set guards against diamond / cycle shapes and turns them into a
     * clean termination instead of a StackOverflowError.
     */
    private fun expandDevGroup(
        devGroup: DevGroup,
        tzId: Int?,
        into: MutableMap<String, Int>,
        visited: MutableSet<Int> = mutableSetOf(),
    ) {
        // visited is keyed by unid and shared down the recursion, so a group reached twice under
        // one top-level group is expanded once. Every path carries the same tzId, so no permission
        // is lost. Each call from recordDevGroupTarget starts with a fresh set.
        if (!visited.add(devGroup.unid)) return
        devGroup.members.forEach { dev ->
            when (dev.devType) {
                DevType.DOOR -> {
                    // A member that fails the cast is skipped; its siblings are still processed.
                    val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                        ?: return@forEach
                    recordPermission(door, tzId, into)
                }
                DevType.DEV_GROUP -> {
                    val nested = ObjectModel.proxySafeCast(dev, DevGroup::class.java)
                        ?: return@forEach
                    expandDevGroup(nested, tzId, into, visited)
                }
                else -> {
                    // Other device types yield no SALTO door rows.
                }
            }
        }
    }

    private fun recordPermission(door: Door, tzId: Int?, into: MutableMap<String, Int>) {
        // Doors on other platforms, or with no external id, add no row and are skipped without
        // logging.
        if (door.devPlatform != DevPlatform.SALTO_SPACES) return
        val extId = door.externalId ?: return
        mergeTzId(extId, tzId, into)
    }

    /**
     * Convert a Date to LocalDateTime in the default zone — used for
     * SaltoDbUser `Effective` / `ExpirationDate` columns.
     */
    private fun toLocalDateTime(date: Date): LocalDateTime =
        date.toInstant().atZone(ZoneId.of(defaultTimeZone)).toLocalDateTime()

    // =========================================================================
    //  SaltoDbAuditTrailEvent → EvtBuilder
    // =========================================================================

    /**
     * Build an [EvtBuilder] from a single [SaltoDbAuditTrailEvent] row
     * and the parent [Controller].
     *
     * The event's DoorId is resolved to a SALTO door under the controller
     * when a [session] is available; otherwise, or when no door matches,
     * the raw DoorId is kept in the evtDevRef. Events without a resolved
     * door are attributed to the controller. For SubjectType 0 the
     * SubjectId is looked up as a CredHolder idNum within [accountRef]'s
     * account.
     */
    fun toEvtBuilder(
        event: SaltoDbAuditTrailEvent,
        session: Session?,
        controller: Controller,
        accountRef: EvtAccountRef?
    ): EvtBuilder? {
        // Opening operations → DOOR_ACCESS_GRANTED; rejections →
        // DOOR_ACCESS_DENIED__EXTERNAL; specifically mapped operations →
        // their code; everything else → EXTERNAL. A missing operation is
        // treated as an access grant.
        val op = event.operation
        // Branch order matters. null and the two sets are tested before the specific map, so
        // putting a code into either set overrides any map entry for it. The opening set holds 11
        // codes: 17–21, 25–27, 29, 123 and 125.
        val evtCode = when {
            op == null               -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
            op in OPENING_OP_CODES   -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
            // 111 (closing not allowed) counts as a rejection as well. 86, 94 and 99 are outside
            // the set, so 99 (a warning) ends as EXTERNAL with its description.
            op in REJECTION_OP_CODES -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
            else                     -> SPECIFIC_OP_CODE_TO_EVT_CODE[op] ?: EvtCodeAndSubCode.EXTERNAL
        }

        val b = EvtBuilder(evtCode)
        // eventId's text becomes the event's external id.
        b.externalId(event.eventId.toString())
        // A null op sets none of the external code fields.
        if (op != null) {
            // The raw op is recorded for every code, including grants and specifically mapped
            // ones; only denials and EXTERNAL also get text.
            b.externalEvtCodeId(op.toString())
            val description = OP_CODE_DESCRIPTION[op]
            when (evtCode) {
                EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL -> {
                    // Expose the raw SALTO op verbatim as the SubCode.
                    b.externalSubCodeId(op.toString())
                    if (description != null) {
                        b.externalSubCodeText(description)
                    }
                }
                EvtCodeAndSubCode.EXTERNAL -> {
                    // Emit the verbatim description as the event code text.
                    if (description != null) {
                        b.externalEvtCodeText(description)
                    } else {
                        logger.debug(
                            "${logPrefix}toEvtBuilder: SALTO op=" + op +
                            " not in Table 77 (eventId=" + event.eventId +
                            "); emitting EXTERNAL with no description"
                        )
                    }
                }
                else -> {}
            }
        }

        // Keep SALTO's own event time, interpreted in the default zone.
        val zone = DateTimeZone.forID(defaultTimeZone)
        // The same zone id string feeds both java.time and Joda, so both agree on the instant.
        // LocalDateTime.atZone moves a wall time that falls in a DST gap forward by the gap
        // length, and takes the earlier offset in an overlap.
        val instant = event.eventDateTime
            .atZone(ZoneId.of(defaultTimeZone))
            .toInstant()
        b.hwDateTime_CheckAccuracy(DateTime(instant.toEpochMilli(), zone))

        // Resolve the reporting door among the controller's SALTO doors;
        // without a session or a match, keep the raw DoorId in evtDevRef.
        val doorId = event.doorId
        var doorResolved = false
        // A blank DoorId sets neither dev nor evtDevRef, with or without a session, so the event
        // is tied only to the controller.
        if (!doorId.isNullOrBlank() && session != null) {
            // findSaltoDoor matches on external id, the SALTO platform and this controller as
            // physical parent. With several matches it takes the first row of an unordered query.
            val resolvedDev = findSaltoDoor(session, controller.unid, doorId)
            if (resolvedDev != null) {
                b.dev(resolvedDev)
                doorResolved = true
            } else {
                b.evtDevRef(EvtDevRef().also { it.name = doorId })
            }
        } else if (!doorId.isNullOrBlank()) {
            b.evtDevRef(EvtDevRef().also { it.name = doorId })
        }
        // The controller ref is added whenever no door was resolved, including alongside a
        // raw-DoorId evtDevRef.
        if (!doorResolved) {
            b.evtControllerRef(EvtDevRef(controller))
        }

        // subjectType → subject attribution:
        //   0 User        → SubjectID as evtCredHolderRef.idNum, promoted
        //                   to a CredHolder when exactly one matches.
        //   1 UserAccount → no attribution.
        //   2 Token       → SubjectID as evtCredHolderRef.name.
        //   null          → no attribution.
        //   other         → warning, no attribution.
        val st = event.subjectType
        val sid = event.subjectId
        when (st) {
            0 -> {
                if (!sid.isNullOrBlank()) {
                    // The idNum ref is set before the lookup, so it stays when zero or several
                    // holders match; only a single match also links the CredHolder.
                    b.evtCredHolderRef(EvtCredHolderRef().also { it.idNum = sid })
                    if (session != null) {
                        val holders = DbFacade.listCredHolderByIdNum(
                            session, sid, accountRef?.unid)
                        if (holders.size == 1) {
                            b.credHolder(holders[0])
                        } else if (holders.size > 1) {
                            logger.warn(
                                "${logPrefix}Multiple CredHolder for subjectId " +
                                sid)
                        }
                    }
                }
            }
            2 -> if (!sid.isNullOrBlank()) {
                b.evtCredHolderRef(EvtCredHolderRef().also { it.name = sid })
            }
            // SubjectType 1 and a missing SubjectType leave attribution unset without a warning.
            1, null -> {}
            else -> {
                // Unknown SubjectType value → log it so the event is visible
                // in operator diagnostics and leave attribution unset.
                logger.warn(
                    "${logPrefix}toEvtBuilder: unknown SubjectType=" + st +
                    " (eventId=" + event.eventId + " subjectId=" + sid + "); " +
                    "skipping subject attribution")
            }
        }
        // accountRef is passed through even when null.
        b.evtAccountRef(accountRef)
        return b
    }

    // =========================================================================
    //  HolCal → SaltoDbCalendar + SaltoDbYearCalendar
    // =========================================================================

    /** Metadata-only SALTO Calendar header row. */
    fun toSaltoDbCalendar(holCal: HolCal, calendarId: Int): SaltoDbCalendar =
        SaltoDbCalendar(calendarId, holCal.name, holCal.comments)

    /**
     * Build a SaltoDbYearCalendar — one space-separated list of day types
     * per month for [year]. Holiday days get day type 3, all other days 0.
     * Multi-day holidays (`numDays > 1`) cover consecutive days, also
     * across month ends; days that fall outside [year] are dropped.
     */
    fun toSaltoDbYearCalendar(holCal: HolCal, calendarId: Int, year: Int): SaltoDbYearCalendar {
        // A 30-day month gives 30 numbers separated by single spaces, with no trailing space.
        fun toMonthStr(days: IntArray): String =
            days.joinToString(" ")

        val y = Year.of(year)
        // Arrays follow the real month length for year, so February has 29 slots in a leap year.
        // Unmarked slots keep IntArray's default of 0.
        val months = Array(12) { mIdx -> IntArray(y.atMonth(mIdx + 1).lengthOfMonth()) }
        holCal.elements.forEach { hol ->
            val startDate = hol.date?.toLocalDate() ?: return@forEach
            // A numDays of 0 or less counts as one day.
            for (i in 0 until hol.numDays.coerceAtLeast(1)) {
                val day = startDate.plusDays(i.toLong())
                // A three-day holiday starting on the year's last day marks only that day here. A
                // holiday begun in the previous year can still mark the first days of this one.
                if (day.year == year) {
                    months[day.monthValue - 1][day.dayOfMonth - 1] = DAY_TYPE_HOLIDAY
                }
            }
        }
        return SaltoDbYearCalendar(
            calendarId,
            year,
            toMonthStr(months[0]),
            toMonthStr(months[1]),
            toMonthStr(months[2]),
            toMonthStr(months[3]),
            toMonthStr(months[4]),
            toMonthStr(months[5]),
            toMonthStr(months[6]),
            toMonthStr(months[7]),
            toMonthStr(months[8]),
            toMonthStr(months[9]),
            toMonthStr(months[10]),
            toMonthStr(months[11])
        )
    }

    // roleExtGroupId: a Role with unid 42 and no externalId gives "z9-role:42". User memberships
    // and groups both rely on this form, so it must stay the same for both.
    companion object {
        /** SALTO Timezone-Table row cap. */
        private const val SALTO_MAX_TIMEZONES_PER_TABLE = 8

        /** End of day used when a SchedElement has no stop time. */
        private val DAY_END: LocalTime = LocalTime.of(23, 59, 59)

        /**
         * External group id for a Role: the Role's own externalId when
         * set, otherwise the synthetic `z9-role:<unid>` form.
         */
        fun roleExtGroupId(role: Role): String =
            role.externalId ?: "z9-role:${role.unid}"
    }
}
