/* Stand-in for the z9 host platform (not part of the driver): the schedule a privilege binding is restricted to. */
package z9.om.sched;

public class SchedRestriction {
    public Sched sched;

    public SchedRestriction(Sched sched) { this.sched = sched; }
}
