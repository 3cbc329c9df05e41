import java.util.HashMap;
import java.util.Vector;

// Stand-in for TV Scheduler Pro's CaptureDeviceList: the DVB devices of the data
// file and the producers running on them, by frequency and bandwidth.
public class CaptureDeviceList {
    
    private static CaptureDeviceList instance = null;
    
    private Vector<CaptureDevice> devices = new Vector<CaptureDevice>();
    private HashMap<String, StreamProducerProcess> producers = new HashMap<String, StreamProducerProcess>();
    
    public static synchronized CaptureDeviceList getInstance() {
        if (instance == null) {
            instance = new CaptureDeviceList();
        }
        return instance;
    }
    
    private CaptureDeviceList() {
        for (String[] row : DataStore.getInstance().devices) {
            devices.add(new CaptureDevice(row[0]));
        }
    }
    
    static String getKey(int frequency, int bandWidth) {
        return frequency + "-" + bandWidth;
    }
    
    public int getDeviceCount() {
        return devices.size();
    }
    
    public CaptureDevice getDevice(int index) {
        return devices.get(index);
    }
    
    //Index of the first device not in use, or -1
    public int getFreeDevice() {
        for (int i = 0; i < devices.size(); i++) {
            if (!devices.get(i).isInUse()) {
                return i;
            }
        }
        return -1;
    }
    
    public int getActiveDeviceCount() {
        int count = 0;
        for (CaptureDevice device : devices) {
            if (device.isInUse()) {
                count++;
            }
        }
        return count;
    }
    
    public synchronized StreamProducerProcess getProducer(int frequency, int bandWidth) {
        return producers.get(getKey(frequency, bandWidth));
    }
    
    public synchronized void addProducer(StreamProducerProcess producer, int frequency, int bandWidth) {
        producers.put(getKey(frequency, bandWidth), producer);
    }
    
    public synchronized void remProducer(String key) {
        producers.remove(key);
    }
}
