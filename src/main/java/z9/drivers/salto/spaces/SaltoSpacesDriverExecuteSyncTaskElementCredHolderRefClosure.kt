/*
 * Wraps one insert-or-update of the stored Salto user as a suspending function of a coroutine
 * scope, returning the SaltoDbUserIdRef the client gives back.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbUserIdRef

internal class SaltoSpacesDriverExecuteSyncTaskElementCredHolderRefClosure(private val client:SaltoShipClient, private val saltoUser: SaltoDbUser) : suspend (CoroutineScope) -> SaltoDbUserIdRef {
    override suspend fun invoke(scope: CoroutineScope): SaltoDbUserIdRef {
        return client.insertOrUpdateUser(saltoUser)
    }
}
