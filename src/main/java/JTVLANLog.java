import java.text.SimpleDateFormat;
import java.util.Date;

public class JTVLANLog {
    
    private static SimpleDateFormat logDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    //One line a message, kept by the TV Scheduler Pro service in its log
    public static synchronized void log(String message) {
        System.out.println(logDF.format(new Date()) + " JTVLAN: " + message);
    }
}
