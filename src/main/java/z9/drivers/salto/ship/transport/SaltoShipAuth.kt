package z9.drivers.salto.ship.transport

/**
 * authentication scheme for a SHIP POST.
 *
 * ## Basic
 * HTTP Basic Auth with a username and password.
 *
 * ## ApiKey
 * site-specific key for the `Salto-SHIP-Key` header.
 *
 * ## None
 * no credentials.
 */
sealed class SaltoShipAuth {

    /**
     * no authentication handled by this client
     */
    object None : SaltoShipAuth()

    /**
     * HTTP Basic authentication.
     *
     * @property username plaintext username
     * @property password plaintext password
     */
    data class Basic(val username: String, val password: String) : SaltoShipAuth()

    /**
     * site-specific API key for the `Salto-SHIP-Key` header.
     */
    data class ApiKey(val key: String) : SaltoShipAuth()
}
