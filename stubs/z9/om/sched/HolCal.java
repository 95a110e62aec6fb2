/* Stand-in for the z9 host platform (not part of the driver): a holiday calendar of an account. */
package z9.om.sched;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import z9.om.Account;

@Entity
public class HolCal {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public String comments;
    public Date lastModified;
    @ManyToOne public Account account;
    @OneToMany(mappedBy = "holCal", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    public List<Hol> elements = new ArrayList<>();
}
