/*
 * Reads one page of zones from the client, starting from the external zone id currently held in a
 * shared AtomicReference.
 */
package z9.drivers.salto.spaces

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbZoneListReadParams
import z9.drivers.salto.ship.om.SaltoDbZoneListReadResponse

internal class SaltoSpacesDriverImportZonesRespClosure(private val client: SaltoShipClient, private val startingFromExtZoneId: AtomicReference<String?>) : suspend (CoroutineScope) -> SaltoDbZoneListReadResponse {
    override suspend fun invoke(scope: CoroutineScope): SaltoDbZoneListReadResponse {
        // The start id is read at call time, so setting the reference between invocations requests
        // a different page of ZONE_IMPORT_PAGE_SIZE entries.
        val params = SaltoDbZoneListReadParams(ZONE_IMPORT_PAGE_SIZE,startingFromExtZoneId.get(),true)
        return client.readZoneList(params)
    }
}
