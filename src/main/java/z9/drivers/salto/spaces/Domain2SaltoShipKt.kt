package z9.drivers.salto.spaces

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.evt.EvtCodeAndSubCode
import z9.util.UnobfuscatedLoggerFactory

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
