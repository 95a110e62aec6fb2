/* Stand-in for the z9 host platform (not part of the driver): a weekly schedule. */
package z9.om.sched;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Sched {
    public Integer unid;
    public String name;
    public String comments;
    public Date lastModified;
    public List<SchedElement> elements = new ArrayList<>();
}
