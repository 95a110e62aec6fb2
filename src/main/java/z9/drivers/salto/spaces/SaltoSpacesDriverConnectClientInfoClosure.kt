/*
 * Wraps one getInfo call on the held SaltoShipClient as a suspending function of a coroutine
 * scope, returning the client's GetInfoResponse unchanged.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.GetInfoResponse

internal class SaltoSpacesDriverConnectClientInfoClosure(private val client:SaltoShipClient) : suspend (CoroutineScope) -> GetInfoResponse {
    override suspend fun invoke(scope: CoroutineScope) : GetInfoResponse {
        return client.getInfo()
    }
}
