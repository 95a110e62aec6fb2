/* Stand-in for the z9 host platform (not part of the driver): makes a device name unique among the stored devices. */
package z9.db

import org.hibernate.Session
import z9.om.dev.Dev

object UniqueNameHelper {
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val base = dev.name
        var n = 1
        while (session.createQuery("select count(d) from Dev d where d.name = :n", Long::class.javaObjectType)
                .setParameter("n", dev.name).uniqueResult() > 0) {
            dev.name = "$base (${++n})"
        }
    }
}
