/*
 * Packages one group deletion as a suspend function of a coroutine scope; invoking it returns the
 * string that the client's deleteGroup yields.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient

internal class SaltoSpacesDriverExecuteSyncTaskElementPrivDeleteClosure(private val client:SaltoShipClient, private val deleteExtGroupId:String) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {

        return client.deleteGroup(deleteExtGroupId)

    }
}
