/*
 * Represents a failed SHIP HTTP response as an exception carrying the status code and body, whose
 * default message adds a short explanation for a few known codes.
 */
package z9.drivers.salto.ship.transport

/**
 * HTTP error response from SHIP, carrying the status code and the response body.
 */
class SaltoShipTransportException(
    val statusCode: Int,
    val responseBody: String,
    message: String = "SALTO SHIP HTTP $statusCode${explainStatus(statusCode)}",
) : RuntimeException(message)

const val HTTP_OK = 200
const val HTTP_UNAUTHORIZED = 401
const val HTTP_UNSUPPORTED_MEDIA_TYPE = 415
const val HTTP_NOT_IMPLEMENTED = 501

/**
 * Unlisted codes give an empty suffix, so 404 yields just "SALTO SHIP HTTP 404".
 */
internal fun explainStatus(code: Int): String = when (code) {
    HTTP_UNAUTHORIZED -> " (Unauthorized -- invalid SHIP credentials)"
    HTTP_UNSUPPORTED_MEDIA_TYPE -> " (Unsupported Media Type -- wrong Content-Type)"
    HTTP_NOT_IMPLEMENTED -> " (Not Implemented -- HTTP transport not enabled on SALTO)"
    else -> ""
}
