/* Stand-in for the z9 host platform (not part of the driver): a device as an event names it. */
package z9.om.evt;

import javax.persistence.Embeddable;
import z9.om.dev.Dev;

@Embeddable
public class EvtDevRef {
    public Integer unid;
    public String name;

    public EvtDevRef() {}

    public EvtDevRef(Dev dev) { unid = dev.unid; name = dev.name; }
}
