package z9.drivers.salto.ship.om

const val REQUEST_NAME_SALTO_DB_FUNCTION_INSERT = "SaltoDBFunction.Insert"
const val REQUEST_NAME_SALTO_DB_FUNCTION_UPDATE = "SaltoDBFunction.Update"
const val REQUEST_NAME_SALTO_DB_FUNCTION_INSERT_OR_UPDATE = "SaltoDBFunction.InsertOrUpdate"
const val REQUEST_NAME_SALTO_DB_FUNCTION_DELETE = "SaltoDBFunction.Delete"
const val REQUEST_NAME_SALTO_DB_FUNCTION_LIST_READ = "SaltoDBFunctionList.Read"
