@file:JvmName("SaltoDbZoneKt")

package z9.drivers.salto.ship.om

const val REQUEST_NAME_SALTO_DB_ZONE_INSERT: String = "SaltoDBZone.Insert"

const val REQUEST_NAME_SALTO_DB_ZONE_UPDATE: String = "SaltoDBZone.Update"

const val REQUEST_NAME_SALTO_DB_ZONE_INSERT_OR_UPDATE: String = "SaltoDBZone.InsertOrUpdate"

const val REQUEST_NAME_SALTO_DB_ZONE_DELETE: String = "SaltoDBZone.Delete"

const val REQUEST_NAME_SALTO_DB_ZONE_LIST_READ: String = "SaltoDBZoneList.Read"
