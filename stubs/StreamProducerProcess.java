import java.util.Vector;

// Stand-in for TV Scheduler Pro's StreamProducerProcess, the process that tunes one
// DVB device and shares its transport stream. There is no device here: it keeps
// the state of a tuned producer and the count of the consumers that use it.
public class StreamProducerProcess {
    
    private CaptureDevice device;
    private int deviceIndex;
    private String key = null;
    private boolean running = false;
    private Integer exitCode = null;
    private int usageCount = 0;
    
    public StreamProducerProcess(CaptureDevice device, int deviceIndex) {
        this.device = device;
        this.deviceIndex = deviceIndex;
    }
    
    public int startProducer(int frequency, int bandWidth, StringBuffer log, Vector<String> args) {
        key = CaptureDeviceList.getKey(frequency, bandWidth);
        log.append("Tuned ").append(device.getName()).append(" to ").append(key).append("\n");
        running = true;
        return 0;
    }
    
    public int stopProducer() {
        running = false;
        exitCode = 0;
        return 0;
    }
    
    public boolean isProducerRunning() {
        return running;
    }
    
    public Integer getExitCode() {
        return exitCode;
    }
    
    public String getMemoryShareName() {
        return "DVBStream" + deviceIndex;
    }
    
    public String getKey() {
        return key;
    }
    
    public int getDeviceIndex() {
        return deviceIndex;
    }
    
    public CaptureDevice getCaptureDevice() {
        return device;
    }
    
    public synchronized void addUsageCount() {
        usageCount++;
    }
    
    public synchronized void decUsageCount() {
        usageCount--;
    }
    
    public synchronized int getUsageCount() {
        return usageCount;
    }
}
