/* Stand-in for the z9 host platform (not part of the driver): what the user fills in for a device creation template. */
package z9.om.api;

import org.hibernate.Session;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtSiteRef;

public class DevCreationTemplateParams {
    public final DevCreationTemplateType type;
    public DevAuthenticationType authenticationType;
    public EvtSiteRef site;
    public String name;

    public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

    public void applyTo(Controller controller, Session session) {
        if (name != null) controller.name = name;
    }
}
