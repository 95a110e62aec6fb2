/* Stand-in for the z9 host platform (not part of the driver): binds a privilege, or a device directly, to a cred holder or role, with an optional schedule. */
package z9.om.cred.priv;

import z9.om.sched.SchedRestriction;

public class PrivBinding {
    public Priv priv;
    public Object devAsDoorAccessPriv;
    public SchedRestriction schedRestriction;
}
