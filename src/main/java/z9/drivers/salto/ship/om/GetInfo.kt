package z9.drivers.salto.ship.om

/**
 * Request name of the GetInfo call.
 */
const val REQUEST_NAME_GET_INFO = "GetInfo"
