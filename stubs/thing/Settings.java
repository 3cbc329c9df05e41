package thing;

// Replacement for ThinG's Settings: the last folder chosen, for this run.
public class Settings {

    private static String lastDir = null;

    public static String getLastDir() {
	return lastDir;
    }

    public static void setLastDir(String dir) {
	lastDir = dir;
    }
}
