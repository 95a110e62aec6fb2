@file:JvmName("SaltoDbLocationKt")

package z9.drivers.salto.ship.om

const val REQUEST_NAME_SALTO_DB_LOCATION_INSERT = "SaltoDBLocation.Insert"
const val REQUEST_NAME_SALTO_DB_LOCATION_UPDATE = "SaltoDBLocation.Update"
const val REQUEST_NAME_SALTO_DB_LOCATION_INSERT_OR_UPDATE = "SaltoDBLocation.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_LOCATION_DELETE = "SaltoDBLocation.Delete"
const val REQUEST_NAME_SALTO_DB_LOCATION_LIST_READ = "SaltoDBLocationList.Read"
