/* Stand-in for the z9 host platform (not part of the driver): casts that see through Hibernate proxies. */
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    fun <T> proxySafeCast(obj: Any?, type: Class<T>): T? {
        val target = Hibernate.unproxy(obj ?: return null)
        return if (type.isInstance(target)) type.cast(target) else null
    }
}
