/* Stand-in for the z9 host platform (not part of the driver): a site as template params name it: an existing one by unid, or a new one. */
package z9.om.evt;

public class EvtSiteRef {
    public Integer unid;
    public String name;
    public String externalId;
}
