// Stand-in for TV Scheduler Pro's CaptureDevice, one DVB device of the data file.
public class CaptureDevice {
    
    private String name;
    private boolean inUse = false;
    
    public CaptureDevice(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isInUse() {
        return inUse;
    }
    
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
