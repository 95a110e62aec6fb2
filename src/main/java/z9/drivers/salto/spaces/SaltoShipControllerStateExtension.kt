package z9.drivers.salto.spaces

import z9.drivers.salto.ship.om.GetInfoResponse

/**
 * Per-controller mutable state for the SALTO SHIP driver: the cached [GetInfoResponse]
 * and the slot caches.
 */
class SaltoShipControllerStateExtension {
    var getInfoResponse: GetInfoResponse? = null

    /**
     * Cached slot entries keyed by schedule unid and by holiday calendar unid.
     * Cleared by [resetSlotCaches].
     */
    val timezoneTableCacheBySchedUnid: MutableMap<Int, SlotCacheEntry> = mutableMapOf()
    val calendarCacheByHolCalUnid: MutableMap<Int, SlotCacheEntry> = mutableMapOf()

    fun resetSlotCaches() {
        timezoneTableCacheBySchedUnid.clear()
        calendarCacheByHolCalUnid.clear()
    }
}
