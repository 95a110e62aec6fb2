package z9.drivers.salto.ship.om

/**
 * Time-table id sentinel meaning access is *never* granted. Accepted values are `-1`, `0`, or a
 * slot in [VALID_TIMEZONE_TABLE_SLOTS] — see [requireValidAccessTimezoneTableId].
 */
const val TIMEZONE_TABLE_NEVER = -1

/**
 * Time-table id sentinel meaning access is *always* granted. See also [TIMEZONE_TABLE_NEVER].
 */
const val TIMEZONE_TABLE_ALWAYS = 0

/** Valid slot range for a real time-table id. */
val VALID_TIMEZONE_TABLE_SLOTS: IntRange = 1..1024

/** Valid range for a `TimezoneID`. */
val VALID_TIMEZONE_IDS: IntRange = 1..8

/** Valid output ids: 1..128 plus 900 and 901. */
val VALID_OUTPUT_IDS: Set<Int> = (1..128).toSet() + setOf(900, 901)

/**
 * Enforces that a time-table id is `-1` = NEVER, `0` = ALWAYS, or a slot in
 * [VALID_TIMEZONE_TABLE_SLOTS].
 */
fun requireValidAccessTimezoneTableId(id: Int) {
    require(id == TIMEZONE_TABLE_NEVER || id == TIMEZONE_TABLE_ALWAYS || id in VALID_TIMEZONE_TABLE_SLOTS) {
        "TimezoneTableID must be -1 (NEVER), 0 (ALWAYS), " +
            "or in ${VALID_TIMEZONE_TABLE_SLOTS.first}..${VALID_TIMEZONE_TABLE_SLOTS.last} (was $id)"
    }
}

/**
 * Enforces [VALID_TIMEZONE_TABLE_SLOTS] on a time-table slot; unlike
 * [requireValidAccessTimezoneTableId], the sentinels `-1` and `0` are rejected.
 */
fun requireValidTimezoneTableSlot(id: Int) {
    require(id in VALID_TIMEZONE_TABLE_SLOTS) {
        "TimezoneTableID slot must be in " +
            "${VALID_TIMEZONE_TABLE_SLOTS.first}..${VALID_TIMEZONE_TABLE_SLOTS.last} (was $id)"
    }
}

/** Enforces [VALID_TIMEZONE_IDS]. */
fun requireValidTimezoneId(id: Int) {
    require(id in VALID_TIMEZONE_IDS) { "TimezoneID must be in ${VALID_TIMEZONE_IDS.first}..${VALID_TIMEZONE_IDS.last} (was $id)" }
}

/**
 * Enforces [VALID_OUTPUT_IDS]: rejects anything outside 1..128 and 900/901.
 */
fun requireValidOutputId(id: Int) {
    require(id in VALID_OUTPUT_IDS) { "OutputID must be in 1..128 or 900/901 (was $id)" }
}
