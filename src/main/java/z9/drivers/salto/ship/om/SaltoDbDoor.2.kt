package z9.drivers.salto.ship.om

const val REQUEST_NAME_SALTO_DB_DOOR_INSERT = "SaltoDBDoor.Insert"
const val REQUEST_NAME_SALTO_DB_DOOR_UPDATE = "SaltoDBDoor.Update"
const val REQUEST_NAME_SALTO_DB_DOOR_INSERT_OR_UPDATE = "SaltoDBDoor.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_DOOR_DELETE = "SaltoDBDoor.Delete"

const val REQUEST_NAME_SALTO_DB_DOOR_LIST_READ = "SaltoDBDoorList.Read"
