// Stand-in for TV Scheduler Pro's Channel, one channel of the data file:
// name, frequency, bandwidth, programme id, video pid, audio pid, audio type (2 is AC3).
public class Channel {
    
    private String name;
    private int[] values = new int[6];
    
    public Channel(String[] row) {
        name = row[0];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(row[i + 1]);
        }
    }
    
    public String getName() {
        return name;
    }
    
    public int getFrequency() {
        return values[0];
    }
    
    public int getBandWidth() {
        return values[1];
    }
    
    public int getProgramID() {
        return values[2];
    }
    
    public int getVideoPid() {
        return values[3];
    }
    
    public int getAudioPid() {
        return values[4];
    }
    
    public int getAudioType() {
        return values[5];
    }
}
