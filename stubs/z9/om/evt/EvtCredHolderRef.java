/* Stand-in for the z9 host platform (not part of the driver): a cred holder as an event names it. */
package z9.om.evt;

import javax.persistence.Embeddable;

@Embeddable
public class EvtCredHolderRef {
    public Integer unid;
    public String idNum;
    public String name;

    @Override
    public String toString() { return (idNum != null ? idNum : name) + (unid != null ? "(unid=" + unid + ")" : ""); }
}
