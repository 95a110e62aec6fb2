/* Stand-in for the z9 host platform (not part of the driver): a privilege. */
package z9.om.cred.priv;

public class Priv {
    public Integer unid;
    public String name;
    public PrivType privType;
}
