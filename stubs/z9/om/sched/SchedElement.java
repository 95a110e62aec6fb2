/* Stand-in for the z9 host platform (not part of the driver): one time range of a schedule, on some days and/or holidays. */
package z9.om.sched;

import java.sql.Time;
import java.util.EnumSet;
import java.util.Set;

public class SchedElement {
    public Time start;
    public Time stop;
    public int plusDays;
    public Set<SchedDay> schedDays = EnumSet.noneOf(SchedDay.class);
    public boolean isHolidays;
}
