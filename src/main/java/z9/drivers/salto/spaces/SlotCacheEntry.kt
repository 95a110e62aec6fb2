package z9.drivers.salto.spaces

/** Cached push state for a single schedule slot.
 *
 * [yearsPushed] is the set of calendar years already pushed for this slot. */
data class SlotCacheEntry(
    val slotId: Int,
    val lastModifiedMillis: Long,
    val yearsPushed: Set<Int> = emptySet()
)
