/*
 * Names the OnlineDoor and OnlineIPDoor request operations and gives the integer codes for the
 * communication, door, battery and tamper status values of GetOnlineStatusList results.
 */
package z9.drivers.salto.ship.om

// --- OnlineDoor request names ---

const val REQUEST_NAME_ONLINE_DOOR_OPEN = "OnlineDoor.Open"
const val REQUEST_NAME_ONLINE_DOOR_EMERGENCY_OPEN = "OnlineDoor.EmergencyOpen"
const val REQUEST_NAME_ONLINE_DOOR_EMERGENCY_CLOSE = "OnlineDoor.EmergencyClose"
const val REQUEST_NAME_ONLINE_DOOR_END_OF_EMERGENCY = "OnlineDoor.EndOfEmergency"
/**
 * Unlike the four requests above, this one uses the OnlineIPDoor prefix.
 */
const val REQUEST_NAME_ONLINE_IP_DOOR_GET_ONLINE_STATUS_LIST = "OnlineIPDoor.GetOnlineStatusList"

// --- GetOnlineStatusList status codes ---

const val COMM_STATUS_UNKNOWN = -1
/**
 * Every status group keeps -1 for unknown, so 0 is always a real state and never a placeholder.
 */
const val COMM_STATUS_NO_COMMUNICATION = 0
const val COMM_STATUS_OK = 1

const val DOOR_STATUS_UNKNOWN = -1
/**
 * Door codes run from -1 to 6, so a code of 0 reads as an opened door, not as unknown.
 */
const val DOOR_STATUS_OPENED = 0
const val DOOR_STATUS_CLOSED = 1
const val DOOR_STATUS_LEFT_OPENED = 2
const val DOOR_STATUS_INTRUSION = 3
const val DOOR_STATUS_EMERGENCY_OPEN = 4
const val DOOR_STATUS_EMERGENCY_CLOSE = 5
const val DOOR_STATUS_INITIALIZING = 6

const val BATTERY_STATUS_UNKNOWN = -1
const val BATTERY_STATUS_NORMAL = 0
const val BATTERY_STATUS_LOW = 1
const val BATTERY_STATUS_VERY_LOW = 2

const val TAMPER_STATUS_UNKNOWN = -1
const val TAMPER_STATUS_NORMAL = 0
const val TAMPER_STATUS_ALARMED = 1
