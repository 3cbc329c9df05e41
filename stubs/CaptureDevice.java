// Stand-in for TV Scheduler Pro's CaptureDevice, one DVB device of the data file.
public class CaptureDevice {
    
    private String name;
    private String id;
    private boolean inUse = false;
    
    public CaptureDevice(String name, String id) {
        this.name = name;
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getID() {
        return id;
    }
    
    public boolean isInUse() {
        return inUse;
    }
    
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
