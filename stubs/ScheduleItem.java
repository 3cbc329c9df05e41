import java.util.Date;

// Stand-in for TV Scheduler Pro's ScheduleItem, a scheduled recording task: only its start.
public class ScheduleItem {
    
    private Date start;
    
    public ScheduleItem(Date start) {
        this.start = start;
    }
    
    public Date getStart() {
        return start;
    }
}
