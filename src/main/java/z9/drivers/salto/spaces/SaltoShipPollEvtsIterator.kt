package z9.drivers.salto.spaces

import z9.drivers.apisync.ApiSyncPollEvtsIterator

/**
 * [ApiSyncPollEvtsIterator] tracking the SHIP event position between polls.
 */
class SaltoShipPollEvtsIterator : ApiSyncPollEvtsIterator {
    /** Event id to continue fetching from. */
    var nextEventId: Int = 0

    var hasMore: Boolean = true

    override fun hasMore(): Boolean = hasMore
}
