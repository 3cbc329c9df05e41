/*
 * Reads capture and VLC options from the jtvlanserver resource bundle once, at class load, into
 * public constants. getString trims each value and getInt parses it, so a missing key or
 * non-numeric value fails class initialization.
 */
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

public class JTVLANSettings {
    
    //Capture options, from jtvlanserver.properties
    public static final int CAPTURE_TYPE = getInt("capture.type");
    /**
     * These timeouts are read as int and widened to long.
     */
    public static final long TIMEOUT_FOR_CAPTURE_FILE_CREATION = getInt("capture.maxwaitforcreate");
    public static final long WAIT_BEFORE_START_STREAMING = getInt("capture.waitbeforestream");
    public static final String TMP_FILES_PREFIX = getString("capture.prefix");
    public static final String CAPTURED_FILES_EXTENSION = getString("capture.ext");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(getString("capture.timeformat"));
    
    //VLC RC listen port
    public static final int VLC_LISTEN_PORT = getInt("vlc.listen");
    
    //Warn the monitors of web scheduler tasks starting within 5 minutes
    public static final boolean WARN_ON_WS_STARTING_SCHEDULES = true;
    /**
     * 5 * 60 * 1000 gives 300000 milliseconds, five minutes.
     */
    public static final long WARN_BEFORE_WS_SCHEDULE_START = 5 * 60 * 1000;
    
    public static String getString(String key) {
        return ResourceBundle.getBundle("jtvlanserver").getString(key).trim();
    }
    
    private static int getInt(String key) {
        return Integer.parseInt(getString(key));
    }
}
