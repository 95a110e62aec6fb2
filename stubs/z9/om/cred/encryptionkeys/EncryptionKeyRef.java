/* Stand-in for the z9 host platform (not part of the driver): a reference to a stored key, as a controller config points at it. */
package z9.om.cred.encryptionkeys;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.Account;

@Entity
public class EncryptionKeyRef {
    @Id @GeneratedValue public Integer unid;
    @ManyToOne public EncryptionKey encryptionKey;
    @ManyToOne public Account account;

    protected EncryptionKeyRef() {}

    public EncryptionKeyRef(EncryptionKey encryptionKey) { this.encryptionKey = encryptionKey; }
}
