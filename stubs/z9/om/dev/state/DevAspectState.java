/* Stand-in for the z9 host platform (not part of the driver): the stored state of one aspect of a device. */
package z9.om.dev.state;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class DevAspectState {
    @Id @GeneratedValue public Integer unid;
    public Integer devUnid;
    @Enumerated(EnumType.STRING) public DevAspect devAspect;
    @Enumerated(EnumType.STRING) public CommState commState;
    @Enumerated(EnumType.STRING) public CommEncryptionState commEncryptionState;
    @Enumerated(EnumType.STRING) public CommOfflineReason commOfflineReason;
    @Enumerated(EnumType.STRING) public BatteryState batteryState;
    @Enumerated(EnumType.STRING) public TamperState tamperState;
    @Enumerated(EnumType.STRING) public DoorLocalState doorLocalState;
}
