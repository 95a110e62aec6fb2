/* Stand-in for the z9 host platform (not part of the driver): a stored event. */
package z9.om.evt;

import java.util.Date;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import org.joda.time.DateTime;

@Entity
public class Evt {
    @Id @GeneratedValue public Integer unid;
    public String evtCode;
    public String externalId;
    public String externalEvtCodeId;
    public String externalEvtCodeText;
    public String externalSubCodeId;
    public String externalSubCodeText;
    public Date hwDate;
    @Embedded public EvtDevRef evtDevRef;
    @Embedded public EvtDevRef evtControllerRef;
    @Embedded public EvtCredHolderRef evtCredHolderRef;
    @Embedded public EvtAccountRef evtAccountRef;

    public DateTime getHwDateTime() { return hwDate == null ? null : new DateTime(hwDate); }

    @Override
    public String toString() {
        return evtCode + (externalId == null ? "" : " #" + externalId)
            + (externalEvtCodeText == null ? "" : " \"" + externalEvtCodeText + "\"")
            + (externalSubCodeText == null ? "" : " \"" + externalSubCodeText + "\"")
            + (evtDevRef == null ? "" : " dev=" + evtDevRef.name)
            + (evtCredHolderRef == null ? "" : " credHolder=" + evtCredHolderRef);
    }
}
