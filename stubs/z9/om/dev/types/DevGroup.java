/* Stand-in for the z9 host platform (not part of the driver): a group of devices; a member's row goes when the member is deleted, as the host's schema does. */
package z9.om.dev.types;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class DevGroup extends Dev {
    @ManyToMany
    @JoinTable(name = "dev_group_member",
        joinColumns = @JoinColumn(name = "group_unid"),
        inverseJoinColumns = @JoinColumn(name = "member_unid", foreignKey = @ForeignKey(
            foreignKeyDefinition = "foreign key (\"member_unid\") references \"Dev\" on delete cascade")))
    public List<Dev> members = new ArrayList<>();

    @Override
    public DevType getDevType() { return DevType.DEV_GROUP; }
}
