/* Stand-in for the z9 host platform (not part of the driver): a stored key or certificate. */
package z9.om.cred.encryptionkeys;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import z9.om.Account;

@Entity
public class EncryptionKey {
    @Id @GeneratedValue public Integer unid;
    public String keyAlgorithm;
    public int keySize;
    public String uuid;
    @Lob public byte[] bytes;
    @ManyToOne public Account account;

    protected EncryptionKey() {}

    public EncryptionKey(String keyAlgorithm, int keySize, String uuid, byte[] bytes) {
        this.keyAlgorithm = keyAlgorithm;
        this.keySize = keySize;
        this.uuid = uuid;
        this.bytes = bytes;
    }
}
