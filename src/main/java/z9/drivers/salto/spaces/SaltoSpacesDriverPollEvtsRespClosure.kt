package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadParams
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadResponse

/** Reads one page of the audit trail, starting at the iterator's next event id. */
internal class SaltoSpacesDriverPollEvtsRespClosure(
    private val client: SaltoShipClient,
    private val iter: SaltoShipPollEvtsIterator
) : suspend (CoroutineScope) -> SaltoDbAuditTrailReadResponse {
    override suspend fun invoke(scope: CoroutineScope): SaltoDbAuditTrailReadResponse {
        val params = SaltoDbAuditTrailReadParams(
            maxCount = 1000,
            startingFromEventId = iter.nextEventId,
            showDoorIdAs = 1,
            showUserIdAs = 1,
            descendingOrder = false
        )
        return client.readAuditTrail(params)
    }
}
