/* Stand-in for the z9 host platform (not part of the driver): time zone naming for controllers. */
package z9.drivers.spcore

object SpCoreDriverHelper {
    fun mapTimeZoneIdToControllerPreferred(timeZoneId: String): String = timeZoneId
}
