/* Stand-in for the z9 host platform (not part of the driver): exceptions the host's drivers raise. */
package z9.drivers

import z9.om.dev.state.CommOfflineReason

/** A controller can't be reached for [commOfflineReason]. */
class CommOfflineReasonException(
    val commOfflineReason: CommOfflineReason,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

/** A domain object has no form on the device side. */
class UnconvertableDomainObjectException(message: String) : RuntimeException(message)
