/*
 * Reads one page of doors from the client, starting from the external door id held in a shared
 * AtomicReference.
 */
package z9.drivers.salto.spaces

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbDoorListReadParams
import z9.drivers.salto.ship.om.SaltoDbDoorListReadResponse

internal class SaltoSpacesDriverImportDoorsRespClosure(private val client: SaltoShipClient, private val startingFromExtDoorId: AtomicReference<String?>) : suspend (CoroutineScope) -> SaltoDbDoorListReadResponse {
    override suspend fun invoke(scope: CoroutineScope): SaltoDbDoorListReadResponse {

        // The start id is read at each invocation, so updating the reference between calls changes
        // which page is requested.
        val params = SaltoDbDoorListReadParams(DOOR_IMPORT_PAGE_SIZE,startingFromExtDoorId.get())

        return client.readDoorList(params)
    }
}
