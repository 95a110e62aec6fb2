/* Stand-in for the z9 host platform (not part of the driver): a door device. */
package z9.om.dev.types;

import javax.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Door extends Dev {
    @Override
    public DevType getDevType() { return DevType.DOOR; }
}
