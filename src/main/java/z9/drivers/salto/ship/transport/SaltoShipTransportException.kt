package z9.drivers.salto.ship.transport

/**
 * HTTP error response from SHIP, carrying the status code and the response body.
 */
class SaltoShipTransportException(
    val statusCode: Int,
    val responseBody: String,
    message: String = "SALTO SHIP HTTP $statusCode${explainStatus(statusCode)}",
) : RuntimeException(message)
