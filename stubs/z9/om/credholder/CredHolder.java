/* Stand-in for the z9 host platform (not part of the driver): a cred holder; its privilege bindings are built in memory by the caller. */
package z9.om.credholder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import z9.om.Account;
import z9.om.cred.priv.PrivBinding;

@Entity
public class CredHolder {
    @Id @GeneratedValue public Integer unid;
    public String idNum;
    public String first;
    public String last;
    public String title;
    public Date effective;
    public Date expires;
    public boolean enabled = true;
    @ManyToOne public Account account;
    @Transient public List<PrivBinding> privBindings = new ArrayList<>();
}
