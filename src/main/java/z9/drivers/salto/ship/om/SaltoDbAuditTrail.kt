/*
 * Holds the audit-trail read request name and the integer codes for subject types and for showing
 * door and user IDs.
 */
package z9.drivers.salto.ship.om

const val REQUEST_NAME_SALTO_DB_AUDIT_TRAIL_READ = "SaltoDBAuditTrail.Read"

const val SUBJECT_TYPE_CARDHOLDER = 0
const val SUBJECT_TYPE_DOOR = 1
const val SUBJECT_TYPE_OPERATOR = 2

const val SHOW_DOOR_ID_AS_NAME = 0
const val SHOW_DOOR_ID_AS_EXT = 1

const val SHOW_USER_ID_AS_NAME = 0
const val SHOW_USER_ID_AS_EXT = 1
const val SHOW_USER_ID_AS_CARD_SERIAL = 2
