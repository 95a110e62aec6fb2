/* Stand-in for the z9 host platform (not part of the driver): a role: a privilege made of privilege bindings. */
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.List;

public class Role extends Priv {
    public String externalId;
    public String comments;
    public List<PrivBinding> privBindings = new ArrayList<>();
    public List<Priv> privExclusions = new ArrayList<>();

    public Role() { privType = PrivType.ROLE; }
}
