/**
 * Holds the version string that the setup utility shows in its version label.
 */
public class JTVLANVersion {
    
    public static final String ID = "1.0";
}
