/* Stand-in for the z9 host platform (not part of the driver): an account as an event names it. */
package z9.om.evt;

import javax.persistence.Embeddable;
import z9.om.Account;

@Embeddable
public class EvtAccountRef {
    public Integer unid;

    public EvtAccountRef() {}

    public EvtAccountRef(Account account) { unid = account.unid; }
}
