/* Stand-in for the z9 host platform (not part of the driver): a door access privilege: doors or device groups, each with an optional schedule. */
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.List;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

public class DoorAccessPriv extends Priv {
    public List<Element> elements = new ArrayList<>();

    public DoorAccessPriv() { privType = PrivType.DOOR; }

    public static class Element {
        public SchedRestriction schedRestriction;
        public Door door;
        public DevGroup devGroup;
    }
}
