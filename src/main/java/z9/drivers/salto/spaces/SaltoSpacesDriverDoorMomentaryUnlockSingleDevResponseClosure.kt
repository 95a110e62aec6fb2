/*
 * Sends an open request for a single door, named by its stored id, through the held client's
 * openOnlineDoors, wrapped as a suspending function of a coroutine scope.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.ExtDoorIdList
import z9.drivers.salto.ship.om.OnlineDoorActionParams
import z9.drivers.salto.ship.om.OnlineDoorActionResponse

internal class SaltoSpacesDriverDoorMomentaryUnlockSingleDevResponseClosure(private val client:SaltoShipClient, private val extDoorId:String) : suspend (CoroutineScope) -> OnlineDoorActionResponse {
    override suspend fun invoke(scope: CoroutineScope) : OnlineDoorActionResponse {
        // The id is wrapped in a one-element list, so each invocation targets exactly one door.
        val params = OnlineDoorActionParams(extDoorIdList = ExtDoorIdList(listOf(extDoorId)))

        return client.openOnlineDoors(params)
    }
}
