/* Stand-in for the z9 host platform (not part of the driver): a cred holder reference with its external id. */
package z9.xml;

import z9.om.credholder.CredHolder;

public class CredHolderRef {
    public Integer unid;
    private String externalId;

    public CredHolderRef() {}

    public CredHolderRef(CredHolder credHolder) { unid = credHolder.unid; externalId = credHolder.idNum; }

    public String getExternalId() { return externalId; }

    public void setExternalId(String externalId) { this.externalId = externalId; }

    @Override
    public String toString() { return "CredHolder(unid=" + unid + ")"; }
}
