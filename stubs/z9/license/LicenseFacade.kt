/* Stand-in for the z9 host platform (not part of the driver): the licence check. There is no licence here, and none is made: it always refuses. */
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

class LicenseException(message: String) : Exception(message)

object LicenseFacade {
    fun verifyDevPlatform(devPlatform: DevPlatform, account: Account?) {
        throw LicenseException("No licence for device platform $devPlatform")
    }
}
