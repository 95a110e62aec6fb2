/* Stand-in for the z9 host platform (not part of the driver): the daemon's shared objects and config; the caller gives the driver config values. */
package z9.daemon

import z9.db.DbFacade

class Z9DaemonGlobals(val dbFacade: DbFacade, val daemonConfig: DaemonConfig = DaemonConfig())

class DaemonConfig(val saltoSpacesDriverConfig: SaltoSpacesDriverConfig = SaltoSpacesDriverConfig())

data class SaltoSpacesDriverConfig(
    val numExecutorThreads: Int? = null,
    val evtPollIntervalMillis: Int? = null,
    val devStatePollIntervalMillis: Int? = null,
    val calendarIdBase: Int? = null,
    val calendarIdCount: Int? = null,
    val timezoneTableIdBase: Int? = null,
    val timezoneTableIdCount: Int? = null
)
