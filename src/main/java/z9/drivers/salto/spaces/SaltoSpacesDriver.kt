package z9.drivers.salto.spaces

import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import z9.db.EvtBuilder
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.om.dev.state.DoorLocalState
import z9.om.evt.EvtCode
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    SaltoSpacesDriver::class.java,
    "z9.drivers.salto.spaces",
    "SaltoSpacesDriver"
)

private val DOOR_POSITION_STATUSES = setOf(0, 1, 2, 3)

/** Page size for door imports. */
private const val DOOR_IMPORT_PAGE_SIZE: Int = 1024

/** Maximum number of door import pages. */
private const val DOOR_IMPORT_MAX_PAGES: Int = 100

/** Page size and maximum number of pages for zone imports. */
private const val ZONE_IMPORT_PAGE_SIZE: Int = 1024
private const val ZONE_IMPORT_MAX_PAGES: Int = 100

/** Page size for audit-trail reads. */
private const val AUDIT_POLL_PAGE_SIZE: Int = 1000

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
    if (saltoDoorStatus == 4) return DoorLocalStateDelta(
        DoorLocalState.UNLOCKED,
        EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED)
    )
    if (saltoDoorStatus == 5) return DoorLocalStateDelta(
        DoorLocalState.LOCKED,
        EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED)
    )
    if (saltoCommStatus == null || saltoCommStatus != 1) return null
    if (saltoDoorStatus == null || saltoDoorStatus !in DOOR_POSITION_STATUSES) return null
    // Only a static unlocked or locked state is returned to access control.
    if (currentDoorLocalState == DoorLocalState.UNLOCKED || currentDoorLocalState == DoorLocalState.LOCKED) {
        return DoorLocalStateDelta(
            DoorLocalState.ACCESS_CONTROLLED,
            EvtBuilder(EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED)
        )
    }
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
    if (evtHwDateTime == null) return false
    val lowerBound = now.minus(devStatePollIntervalMillis)
    val upperBound = now.plus(devStatePollIntervalMillis)
    return !evtHwDateTime.isBefore(lowerBound) && !evtHwDateTime.isAfter(upperBound)
}
