/* Stand-in for the z9 host platform (not part of the driver): one holiday (a first day and a number of days) of a holiday calendar. */
package z9.om.sched;

import java.sql.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Hol {
    @Id @GeneratedValue public Integer unid;
    @ManyToOne public HolCal holCal;
    public Date date;
    public int numDays = 1;
}
