/* Stand-in for the z9 host platform (not part of the driver): a node, as the host's database holds it. */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Node {
    @Id @GeneratedValue public Integer unid;
    public String name;
}
