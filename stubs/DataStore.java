import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

// Stand-in for TV Scheduler Pro's DataStore. Its capture devices, channels and
// scheduled tasks are read from tvsp-data.txt in the run's folder (sample: stubs/tvsp-data.txt).
public class DataStore {
    
    private static DataStore instance = null;
    
    Vector<String[]> devices = new Vector<String[]>();
    private HashMap<String, Channel> channels = new HashMap<String, Channel>();
    private Vector<ScheduleItem> schedules = new Vector<ScheduleItem>();
    
    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }
    
    private DataStore() {
        SimpleDateFormat startDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            for (String line : Files.readAllLines(Paths.get("tvsp-data.txt"))) {
                int colon = line.indexOf(':');
                if (line.startsWith("#") || colon < 0) {
                    continue;
                }
                String[] row = line.substring(colon + 1).trim().split("\\s*,\\s*");
                String kind = line.substring(0, colon).trim();
                if (kind.equals("device")) {
                    devices.add(row);
                } else if (kind.equals("channel")) {
                    channels.put(row[0], new Channel(row));
                } else if (kind.equals("schedule")) {
                    schedules.add(new ScheduleItem(startDF.parse(row[0])));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            throw new IllegalArgumentException("tvsp-data.txt: " + e.getMessage());
        }
    }
    
    public String getVersion() {
        return "TV Scheduler Pro stand-in";
    }
    
    public Channel getChannel(String name) {
        return channels.get(name);
    }
    
    public ScheduleItem[] getScheduleArray() {
        return schedules.toArray(new ScheduleItem[0]);
    }
}
