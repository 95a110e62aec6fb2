/* Stand-in for the z9 host platform (not part of the driver): a site, as the host's database holds it. */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.dev.DevPlatform;

@Entity
public class Site {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public String externalId;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    @ManyToOne public Account account;
    public String timeZone;
}
