/* Stand-in for the z9 host platform (not part of the driver): the device base entity; controllers, doors and groups share one table. */
package z9.om.dev;

import java.util.Date;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dev_class")
public abstract class Dev {
    @Id @GeneratedValue public Integer unid;
    public String name;
    public String externalId;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) public DevMod devMod;
    @Enumerated(EnumType.STRING) public DevSubType devSubType;
    @Enumerated(EnumType.STRING) public DevUse devUse;
    public Boolean enabled;
    @ManyToOne public Dev physicalParent;
    @ManyToOne public Node node;
    @ManyToOne public Account account;
    public Date created;
    public Date lastModified;
    @Transient public final DevConfig devConfig = new DevConfig();

    public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public abstract DevType getDevType();

    public static class DevConfig {
        public DevCreationTemplateType devCreationTemplateType;
    }
}
