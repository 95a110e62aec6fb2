/*
 * Wraps one door-status request to SaltoShipClient as a suspending function of a CoroutineScope,
 * so holders of a scope can call it like a lambda.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.ExtDoorIdList
import z9.drivers.salto.ship.om.OnlineIPDoorStatusListResponse
import z9.drivers.salto.ship.om.OnlineIPDoorStatusParams

/** Fetches the online IP door status list with an empty door id list. */
internal class SaltoSpacesDriverPollDevStateResponseClosure(
    private val client: SaltoShipClient
) : suspend (CoroutineScope) -> OnlineIPDoorStatusListResponse {
    override suspend fun invoke(scope: CoroutineScope): OnlineIPDoorStatusListResponse {
        // The client's response is returned as is; nothing here filters it or catches failures, so
        // any exception from the client reaches the caller.
        return client.getOnlineIPDoorStatusList(
            OnlineIPDoorStatusParams(
                extDoorIdList = ExtDoorIdList()
            )
        )
    }
}
