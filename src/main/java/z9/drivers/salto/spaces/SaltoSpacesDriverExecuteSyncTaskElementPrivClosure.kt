/*
 * Wraps one insert-or-update of the stored Salto group as a suspending function of a coroutine
 * scope, returning the String the client gives back.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbGroup

internal class SaltoSpacesDriverExecuteSyncTaskElementPrivClosure(private val client:SaltoShipClient, private val saltoGroup: SaltoDbGroup) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return client.insertOrUpdateGroup(saltoGroup)
    }
}
