/* Stand-in for the z9 host platform (not part of the driver): a controller device with its config. */
package z9.om.dev.types;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import z9.om.Site;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    @OneToOne(cascade = CascadeType.ALL) public ControllerConfig controllerConfig = new ControllerConfig();
    public String timeZone;
    public Boolean ignoreDaylightSavings;
    @ManyToOne public Site site;

    @Override
    public DevType getDevType() { return DevType.CONTROLLER; }
}
