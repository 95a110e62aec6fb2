/*
 * Reads one page of SALTO audit events for pollEvts. The page starts at the iterator's
 * nextEventId, in ascending order, with door and user ids returned as external ids.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SHOW_DOOR_ID_AS_EXT
import z9.drivers.salto.ship.om.SHOW_USER_ID_AS_EXT
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadParams
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadResponse

/** Reads one page of the audit trail, starting at the iterator's next event id. */
internal class SaltoSpacesDriverPollEvtsRespClosure(
    private val client: SaltoShipClient,
    private val iter: SaltoShipPollEvtsIterator
) : suspend (CoroutineScope) -> SaltoDbAuditTrailReadResponse {
    override suspend fun invoke(scope: CoroutineScope): SaltoDbAuditTrailReadResponse {
        // A page holds at most AUDIT_POLL_PAGE_SIZE events, and pollEvts takes a full page to mean
        // more are waiting.
        val params = SaltoDbAuditTrailReadParams(
            maxCount = AUDIT_POLL_PAGE_SIZE,
            startingFromEventId = iter.nextEventId,
            showDoorIdAs = SHOW_DOOR_ID_AS_EXT,
            showUserIdAs = SHOW_USER_ID_AS_EXT,
            descendingOrder = false
        )
        return client.readAuditTrail(params)
    }
}
