package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.om.sched.HolCal

/**
 * Pushes the basic calendar for the slot unless [metadataUpToDate], then pushes the
 * year calendar for each year in [yearsToPush].
 */
internal class SaltoSpacesDriverResolveOrPushCalendarClosure(
    private val metadataUpToDate: Boolean,
    private val client: SaltoShipClient,
    private val domain2api: Domain2SaltoShip,
    private val holCal: HolCal,
    private val slot: Int,
    private val yearsToPush: Set<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!metadataUpToDate) {
            client.updateCalendar(domain2api.toSaltoDbCalendar(holCal, slot))
        }
        for (year in yearsToPush) {
            client.updateYearCalendar(domain2api.toSaltoDbYearCalendar(holCal, slot, year))
        }
    }
}
