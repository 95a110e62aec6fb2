/* Stand-in for the z9 host platform (not part of the driver): a controller's connection config (address, port, encryption, credentials, pinned key). */
package z9.om.dev.types;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;

@Entity
public class ControllerConfig {
    @Id @GeneratedValue public Integer unid;
    @ManyToOne public EncryptionKeyRef encryptionKeyRef;
    @Enumerated(EnumType.STRING) public DevCreationTemplateType devCreationTemplateType;
    public String language;
    public Boolean devInitiatesConnection;
    public String address;
    public Integer port;
    public boolean disableEncryption;
    public String username;
    public String password;
}
