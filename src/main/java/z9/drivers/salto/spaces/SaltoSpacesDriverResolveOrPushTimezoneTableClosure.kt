/*
 * Wraps one timezone-table update as a suspending function of a CoroutineScope; the table is fixed
 * when the object is built, so every invoke sends that same table.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.CoroutineScope
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.SaltoDbTimezoneTable

/** Pushes the timezone table and returns the client's result. */
internal class SaltoSpacesDriverResolveOrPushTimezoneTableClosure(
    private val client: SaltoShipClient,
    private val table: SaltoDbTimezoneTable
) : suspend (CoroutineScope) -> Int {
    /**
     * The Int from updateTimezoneTable is passed back unchanged, and client failures are not
     * caught here.
     */
    override suspend fun invoke(scope: CoroutineScope): Int = client.updateTimezoneTable(table)
}
