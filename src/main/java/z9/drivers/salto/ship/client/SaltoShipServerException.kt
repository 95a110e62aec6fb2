/*
 * Runtime exception carrying a SHIP error's code, message and request name, all folded into its
 * message text.
 */
package z9.drivers.salto.ship.client

class SaltoShipServerException(
    val shipCode: Int,
    val shipMessage: String,
    val requestName: String
) : RuntimeException("SALTO SHIP '$requestName' failed: code=$shipCode message=$shipMessage") {

    /**
     * Nullable; computed once at construction from shipCode.
     */
    val errorCode: SaltoShipErrorCode? = SaltoShipErrorCode.fromCode(shipCode)
}
