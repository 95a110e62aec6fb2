@file:JvmName("SaltoDbGroupKt")

package z9.drivers.salto.ship.om

/** Request names used by the Salto SHIP Web Service */
const val REQUEST_NAME_SALTO_DB_GROUP_INSERT = "SaltoDBGroup.Insert"
const val REQUEST_NAME_SALTO_DB_GROUP_UPDATE = "SaltoDBGroup.Update"
const val REQUEST_NAME_SALTO_DB_GROUP_INSERT_OR_UPDATE = "SaltoDBGroup.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_GROUP_DELETE = "SaltoDBGroup.Delete"
const val REQUEST_NAME_SALTO_DB_GROUP_LIST_READ = "SaltoDBGroupList.Read"
