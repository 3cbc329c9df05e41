import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

// Stand-in for TV Scheduler Pro's StreamConsumerProcess, the process that writes one
// programme of a producer's stream to the capture file. There is no tuner here: it
// writes MPEG-TS packets of the programme's video and audio pids until it is stopped.
public class StreamConsumerProcess implements Runnable {
    
    private OutputStream out;
    private int[] pids;
    private Thread thread = null;
    private volatile boolean running = false;
    private Integer exitCode = null;
    
    public int startConsumer(String memoryShareName, int programID, int videoPid, int audioPid, int audioType,
            int captureType, String fileName, StringBuffer log, Vector<String> args) {
        try {
            out = new FileOutputStream(fileName);
        } catch (IOException e) {
            log.append("Unable to create the capture file: ").append(e.getMessage()).append("\n");
            exitCode = 1;
            return 1;
        }
        log.append("Capturing programme ").append(programID).append(" of ").append(memoryShareName).append("\n");
        pids = new int[] {videoPid, audioPid};
        running = true;
        thread = new Thread(this);
        thread.start();
        return 0;
    }
    
    //Write a packet a millisecond, video and audio in turn
    public void run() {
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xff);
        try {
            for (int n = 0; running; n++) {
                int pid = pids[n % 2];
                packet[0] = 0x47;
                packet[1] = (byte) (pid >> 8 & 0x1f);
                packet[2] = (byte) pid;
                packet[3] = (byte) (0x10 | (n / 2) & 0x0f);
                out.write(packet);
                Thread.sleep(1);
            }
            out.close();
        } catch (Exception e) {
            running = false;
            exitCode = 1;
        }
    }
    
    public int stopConsumer() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {}
        exitCode = 0;
        return 0;
    }
    
    public boolean isConsumerRunning() {
        return running;
    }
    
    public Integer getExitCode() {
        return exitCode;
    }
}
