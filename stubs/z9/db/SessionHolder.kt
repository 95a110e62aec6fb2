/* Stand-in for the z9 host platform (not part of the driver): holds the session of a device action. */
package z9.db

import org.hibernate.Session

class SessionHolder(val session: Session)
