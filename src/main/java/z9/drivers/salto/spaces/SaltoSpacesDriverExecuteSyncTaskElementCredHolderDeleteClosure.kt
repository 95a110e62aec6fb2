/*
 * Packages one user deletion as a suspend function of a coroutine scope, so a caller can invoke it
 * later.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient

internal class SaltoSpacesDriverExecuteSyncTaskElementCredHolderDeleteClosure(private val client:SaltoShipClient, private val extUserId:String) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return client.deleteUser(extUserId)
    }
}
