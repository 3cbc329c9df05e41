/*
 * Manages one client session that tunes a capture device to a channel, writes the stream to a file
 * and runs VLC to stream that file, reporting progress to connected monitor clients. play picks or
 * shares a producer keyed by frequency and bandwidth, starts a consumer that writes the capture
 * file, then startStreaming waits for the file and launches VLC. Stopping runs in reverse: kill
 * VLC, stop the consumer, release the producer when its usage count reaches zero, then delete
 * temporary files. Every status change is pushed to the monitor streams, and the capture is
 * stopped whenever the last monitor client is gone. A background scheduler thread warns clients
 * when scheduled jobs are about to start while no card is free.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JTVLANSession {
    
    public static final int NO_CAPTURE = -99999;
    
    /**
     * Indexed by the STATUS_ constants below (0 to 3), so status names and codes must stay in the
     * same order.
     */
    String[] statusNames = new String[]{"Stopped","Starting","Playing","Stopping"};
    
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_STARTING_CAPTURE = 1;
    public static final int STATUS_CAPTURING = 2;
    public static final int STATUS_STOPPING_CAPTURE = 3;
    
    //Store the session status
    private int status = STATUS_STOPPED;
    
    //Store main data
    private DataStore store;
    
    //Monitor list
    private VLCMonitor vlcMonitor;//Watch VLC error output for stream failures
    private WebSchedulerMonitor wsMonitor;//Follow web scheduler and warn upon starting jobs
    
    //Info about last active device
    CaptureDevice activeDevice = null;
    
    //Store info about the captured channel
    private Channel capturedChannel;
    
    //Store the capture file
    private String fileName;
    private String fullFileName;
    private File captureFile = null;
    
    //Store the vlc process
    private Process vlcProcess = null;
    //Store Started time
    private long startedTimeMillis;
    /**
     * Reused by status(), which resets its time to startedTimeMillis before formatting it with
     * startedDateFormat.
     */
    private Date startedDate = new Date();
    private SimpleDateFormat startedDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    //Store vlc options
    int aBitRate;
    int vBitRate;
    int scale;
    int captureType;
    boolean soutAll;
    boolean sOverlay;
    
    //Store the unique instance id
    private String id;
    //Store creation date
    private Date creationDate;
    
    //Store output streams of monitor clients
    private Vector<OutputStream> monitorStreams = new Vector<OutputStream>();
    
    //Store notfied schedules
    private Vector<ScheduleItem> notifiedSchedules = new Vector<ScheduleItem>();
    
    //Set of objects for capture management
    private DllWrapper utils = null;
    /**
     * Producer and consumer of the current capture; the producer may be shared with other sessions
     * tuned to the same frequency and bandwidth, so it is only stopped when its usage count drops
     * to zero.
     */
    private StreamProducerProcess producer = null;
    private StreamConsumerProcess consumer = null;
        
    /**
     * Starts one WebSchedulerMonitor thread per session at once, while the VLCMonitor is only
     * created here and gets a new thread each time VLC is launched.
     */
    public JTVLANSession(String anId) throws Exception {
        this.id = anId;
        this.creationDate = new Date();
        store = DataStore.getInstance();
        JTVLANLog.log("DataStore initialized");
        JTVLANLog.log("DataStore version: "+store.getVersion());
        
        //Init vlc monitoring
        vlcMonitor = new VLCMonitor();
        
        //Start web scheduler monitoring thread
        wsMonitor = new WebSchedulerMonitor();
        (new Thread(wsMonitor)).start();
    }
    
    public String getId() {
        return this.id;
    }
    
    public Date getCreationDate () {
        return this.creationDate;
    }
    
    /**
     * Returns "0" on success or a negative code: -1000 for a missing channel, -1001 for an unknown
     * channel, -1002 when no device is free, -10001 when the producer or consumer fails, and -1003
     * or -1005 from startStreaming. Any capture already running in this session is stopped first,
     * so a session holds at most one capture.
     */
    public String play(HTTPurl url, boolean record) {
        
        JTVLANLog.log(record ? "Processing record command" : "Processing play command");
        
        //Stop any ongoing capture
        this.stopRunningCaptures();
         
        //Check mandatory parameters
        String channelName = url.getParameter("channel");
        
        if ((channelName == null) || (channelName.trim().length() == 0)) {
            return "-1000";
        }
        
        //Load channel
        Channel channel = store.getChannel(channelName);
        if (channel == null) {
            return "-1001";
        }
        
        //Load vlc options
        aBitRate = this.getIntParamOrDefault("arate", 0, url);
        vBitRate = this.getIntParamOrDefault("vrate", 0, url);
        scale = this.getIntParamOrDefault("scale", 0, url);
        // -1 marks that the request gave no capture type, so the configured default is used
        // instead.
        captureType = this.getIntParamOrDefault("captype", -1, url);
        if (captureType == -1) {
            //Apply default from config file
            captureType = JTVLANSettings.CAPTURE_TYPE;
        }
        soutAll = "true".equals(url.getParameter("soutall"));
        sOverlay = "true".equals(url.getParameter("soverlay"));
        
        //Start capture
        this.changeStatus(STATUS_STARTING_CAPTURE);
        
        utils = new DllWrapper();
        
        //Get handle to devices list
        CaptureDeviceList devList = CaptureDeviceList.getInstance();
        
        //Get instance of existing producer
        producer = devList.getProducer(channel.getFrequency(),channel.getBandWidth());

        //Determine capture file name
        this.computeFileName(channel, record);
        captureFile = new File(fullFileName);
        JTVLANLog.log("Capture file is: "+fullFileName);

        //If no producer is already running, get a free device
        if (producer == null) {

            //Check that a free device exists
            if (devList.getFreeDevice() != -1) {
                //Check devices, starting from index 0 and trying to create a producer
                int startCode = -1; //Assume failure
                StringBuffer producerLog = new StringBuffer();
                // Tries each device that is not in use, in index order, and keeps the first one
                // whose producer starts with code 0; the logs of every failed attempt accumulate
                // in producerLog.
                for (int x=0; x<devList.getDeviceCount(); x++) {
                    CaptureDevice cap = devList.getDevice(x);
                    if (! cap.isInUse()) {
                        JTVLANLog.log("Starting producer, device "+x+":"+cap.getName());
                        producer = new StreamProducerProcess(cap, x);
                        startCode = producer.startProducer(channel.getFrequency(), channel.getBandWidth(), producerLog, new Vector<>());
                        if (startCode == 0){
                            activeDevice = cap;
                            cap.setInUse(true);
                            break;
                        } else {
                            JTVLANLog.log("Producer start failed with code: "+startCode);
                        }
                    }
                }
                // startCode stays -1 if no device in the loop was free, so that case is also
                // reported as a failure.
                if (startCode != 0 ) {
                    JTVLANLog.log("Capture failed."+"\n"+producerLog.toString());
                    return captureFailed();
                }
                JTVLANLog.log("Producer started successfully.");
            } else {
                JTVLANLog.log("No capture devices are available.");
                this.changeStatus(STATUS_STOPPED);
                return "-1002";
            }
        } else {
            JTVLANLog.log("Using existing producer, device "+producer.getDeviceIndex()+":"+producer.getCaptureDevice().getName());
            activeDevice=producer.getCaptureDevice();
        }

        // Start consumer
        JTVLANLog.log("Starting consumer process");
        consumer = new StreamConsumerProcess();
        StringBuffer consumerLog = new StringBuffer();
        int consumerStartCode = consumer.startConsumer(
                producer.getMemoryShareName(), 
                channel.getProgramID(), 
                channel.getVideoPid(), 
                channel.getAudioPid(),
                channel.getAudioType(),
                captureType, 
                fullFileName, 
                consumerLog, 
                new Vector<>());
        
        // The usage count is only raised once the consumer has started, so a failed consumer never
        // holds a share of the producer.
        if (consumerStartCode == 0){
            //Increase producer use count
            producer.addUsageCount();

            //Register producer in the device list
            devList.addProducer(producer, channel.getFrequency(),channel.getBandWidth());
            JTVLANLog.log("Capture started successfully.");
            return this.startStreaming(channel);
        } else {
            JTVLANLog.log("Start Log:\n\n"+consumerLog.toString());
            JTVLANLog.log("Consumer process start failed with code : "+consumerStartCode);
            //Check usage count
            int usageCount = producer.getUsageCount();
            // A usage count of 0 means no other session uses this producer (for example one just
            // created above), so it is stopped and its device freed; a shared producer is left
            // running for the sessions already using it.
            if (usageCount == 0 ) {
                //Ok then stop producer
                if ( producer.isProducerRunning() ) { // Stop producer
                    int stopCode = producer.stopProducer();
                    Integer exitCode = producer.getExitCode();
                    JTVLANLog.log("Producer Stopped("+ stopCode +") with exit code:" + exitCode);
                } else {
                    Integer exitCode = producer.getExitCode();
                    JTVLANLog.log("Producer already not running, it exited with:" + exitCode);
                }
                //Release device
                producer.getCaptureDevice().setInUse(false);

                //Remove producer from devices table
                devList.remProducer(producer.getKey());

                producer=null;
            } else {
                JTVLANLog.log("Producer not stopped, inUseCount("+usageCount+")");
            }
            return this.captureFailed();
        }
    }
    
    public String stop(HTTPurl url) throws Exception {
        JTVLANLog.log("Processing stop command");
        this.stopRunningCaptures();
        return "0";
    }
    
    /**
     * The first line is always "0", followed by "key: value" lines; the capture details are only
     * added while the status is Playing. For example 125 seconds since start gives minutes 2 and
     * seconds 5, printed as "2 min 5 sec".
     */
    public String status( HTTPurl url) {
        
        //Put start time as date
        startedDate.setTime(startedTimeMillis);
        //Compute timeElapsed
        long deltaSeconds = (System.currentTimeMillis() - startedTimeMillis)/1000;
        long minutes = deltaSeconds / 60;
        long seconds = deltaSeconds - (minutes * 60);
        
        StringBuffer result = new StringBuffer();
        result.append("0").append("\n");
        result.append("status: ").append(this.status).append("\n");
        result.append("status_name: ").append(this.statusNames[this.status]).append("\n");
        if (this.isCapturing()) {
            result.append("capid: ").append(this.getActiveDeviceId()).append("\n");
            result.append("channel: ").append(this.capturedChannel.getName()).append("\n");
            result.append("channel_frequency: ").append(this.capturedChannel.getFrequency()).append("\n");
            result.append("channel_apid: ").append(this.capturedChannel.getAudioPid()).append("\n");
            result.append("channel_vpid: ").append(this.capturedChannel.getVideoPid()).append("\n");
            result.append("channel_bandwidth: ").append(this.capturedChannel.getBandWidth()).append("\n");
            result.append("channel_programid: ").append(this.capturedChannel.getProgramID()).append("\n");
            // An audio type of 2 is reported as AC3; any other value is reported as MPG.
            result.append("channel_audiotype: ").append(this.capturedChannel.getAudioType()==2 ? "AC3" : "MPG").append("\n");
            result.append("started_millis: ").append(this.startedTimeMillis).append("\n");
            result.append("started: ").append(startedDateFormat.format(startedDate)).append("\n");//Start time as calendar date time
            result.append("length: ").append(System.currentTimeMillis() - this.startedTimeMillis).append("\n");
            result.append("length_min: ").append(minutes).append(" min ").append(seconds).append(" sec\n");//Time elapsed since start, as "m min s sec"
            result.append("capfile: ").append(this.escapeBackslashes(fullFileName)).append("\n");
            // Integer division by 1,000,000, so a 2,500,000 byte file reports 2.
            result.append("capfilesize: ").append(this.captureFile.length()/1000000).append("\n");
            // Number of devices not currently active, counted across all sessions.
            result.append("available_cards: ").append(CaptureDeviceList.getInstance().getDeviceCount() - CaptureDeviceList.getInstance().getActiveDeviceCount()).append("\n");
            result.append("used_card_id: ").append(getActiveDeviceName()).append("\n");
            result.append("next_schedule: ").append(getDistanceFromFirstScheduleStr()).append("\n");
        } 
        return result.toString();
    }
    
    private String getActiveDeviceName() {
        return activeDevice==null ? "" : activeDevice.getName();
    }
    
    /**
     * Returns the device name, not an index; empty when no device is active.
     */
    private String getActiveDeviceId() {
        return activeDevice==null ? "" : ""+activeDevice.getName();
    }
    
    /**
     * Each backslash is written once and then followed by three more, so one becomes four; for
     * example a path "a\b" comes out as "a\\\\b".
     */
    private String escapeBackslashes (String aString) {
        StringBuffer sb = new StringBuffer(aString.length());
        for (int i=0; i<aString.length(); i++) {
            sb.append(aString.charAt(i));
            if (aString.charAt(i) == '\\') {
                sb.append('\\').append('\\').append('\\');
            }
        }
        return sb.toString();
    }
    
    /**
     * Polls once per second until the capture file exists or the configured timeout elapses,
     * returning false on timeout.
     */
    private boolean waitForCaptureFileCreation() {
        File file = new File(this.fullFileName);
        long startTime = System.currentTimeMillis();
        while((System.currentTimeMillis()-startTime)<JTVLANSettings.TIMEOUT_FOR_CAPTURE_FILE_CREATION) {
            if (file.exists()) {
                return true;
            }
            JTVLANLog.log("Capture files does not exixs yet");
            try{Thread.sleep(1000);}catch(Exception e){}
        }
        return false;
    }
    
    /**
     * Sleeps for the configured delay to let the consumer write some data, then returns true.
     */
    private boolean waitForCaptureFileStreamable() {
        try {
            Thread.sleep(JTVLANSettings.WAIT_BEFORE_START_STREAMING);
        } catch (Exception e) {}
        return true;
    }
    
    /**
     * Resets the status to Stopped, which also notifies the monitors, and returns the generic
     * failure code.
     */
    private String captureFailed() {
        JTVLANLog.log("Capture failed");
        this.changeStatus(STATUS_STOPPED);
        return "-10001";
    }
    
    /**
     * Called only after producer and consumer are running; every failure path here goes through
     * stopRunningCapturesAndReturn so those processes are stopped again.
     */
    private String startStreaming(Channel aChannel) {
        
        if (!this.waitForCaptureFileCreation()) {
            return stopRunningCapturesAndReturn("-1003");
        }
        JTVLANLog.log("Capture file creation check passed");
        
        if (!this.waitForCaptureFileStreamable()) {
            return stopRunningCapturesAndReturn("-1004");
        }
        JTVLANLog.log("Capture file can now be streamed");
        
        //Try to run vlc to stream capture file
        try {
            this.runVLC(aChannel);
        } catch (Exception e) {
            return stopRunningCapturesAndReturn("-1005");
        }
        
        JTVLANLog.log("Vlc process started. Waiting extra time for vlc starting to stream");
        try{Thread.sleep(1000);}catch(InterruptedException e){}
        
        JTVLANLog.log("Streaming started");
        //Record time
        this.startedTimeMillis = System.currentTimeMillis();
        this.capturedChannel = aChannel;
        
        //Change status
        this.changeStatus(STATUS_CAPTURING);
        
        return "0";
    }
    
    /**
     * Builds one command line from the configured executable and parameters, the session options
     * and the file to stream, then splits it into arguments and starts VLC, followed by the thread
     * that watches its error output.
     */
    private void runVLC(Channel aChannel) throws IOException {
        
        JTVLANLog.log("Starting VLC for streaming");
        
        StringBuffer vlcExe = new StringBuffer();
        vlcExe.append("\"").append(JTVLANSettings.getString("vlc.exepath")).append("\"");
        
        StringBuffer paramsBuffer = new StringBuffer();
        
        //Params
        paramsBuffer.append(JTVLANSettings.getString("vlc.params"));
        
        if (soutAll) {
            paramsBuffer.append(" --sout-all");
        }
        
        if (sOverlay) {
            paramsBuffer.append(" --sout-transcode-soverlay");
        }
        
        // Only values from 1 to 99 are used, as a fraction; for example scale 50 gives "
        // --sout-transcode-scale=0.5".
        if (scale>0 && scale<100) {
            paramsBuffer.append(" --sout-transcode-scale=");
            paramsBuffer.append(scale/(float)100);
        }

        paramsBuffer
                .append(" --rc-host=127.0.0.1:")
                .append(JTVLANSettings.VLC_LISTEN_PORT);
        
        paramsBuffer.append(" --sout=#");
        
        // A transcode block is added only when a bitrate is set; arate 128 with vrate 0 gives
        // "transcode{acodec=mpga,ab=128}:", and both set gives
        // "transcode{acodec=mpga,ab=128,vcodec=mp4v,vb=...}:".
        if (aBitRate > 0 || vBitRate > 0) {
            paramsBuffer.append("transcode{");
            if (aBitRate > 0) {
                paramsBuffer.append("acodec=mpga,ab=").append(aBitRate);
                if (vBitRate > 0) {
                    paramsBuffer.append(",");
                }
            }
            if (vBitRate > 0) {
                paramsBuffer.append("vcodec=mp4v,vb=").append(vBitRate);
            }
            paramsBuffer.append("}:");
        }
                      
        //Sout
        paramsBuffer.append(JTVLANSout.getSout());

        //File source
        paramsBuffer.append(" ").append("\"").append(fullFileName).append("\"");

        String cmdline = vlcExe.append(" ").append(paramsBuffer).toString();
        
        JTVLANLog.log("Executing: "+cmdline);
        //Split on the spaces outside quotes and drop the quotes, as Windows does
        Vector<String> cmdArray = new Vector<String>();
        // Each match is a run of quoted sections or non-space characters, so the input "a b" c
        // yields the two arguments a b and c once the quotes are removed.
        Matcher arg = Pattern.compile("(\"[^\"]*\"|\\S)+").matcher(cmdline);
        while (arg.find()) {
            cmdArray.add(arg.group().replace("\"", ""));
        }
        this.vlcProcess = Runtime.getRuntime().exec(cmdArray.toArray(new String[0]));
        
        // Must come after vlcProcess is assigned, because the monitor reads that process's error
        // stream.
        this.runVLCMonitor();
        JTVLANLog.log("VLC started.");
    }
    
    private void runVLCMonitor() {
        (new Thread(this.vlcMonitor)).start();
    }
    
    public boolean isCapturing() {
        if (this.status == STATUS_CAPTURING) {
            return true;
        }
        return false;
    }
    
    /**
     * Safe to call with no consumer or producer; both fields and activeDevice are always cleared
     * at the end, whether or not the producer was really stopped.
     */
    private void stopProducerAndConsumer() {
        // Stop consumer
        if (consumer != null){
            if ( consumer.isConsumerRunning() ) { // Stop consumer
                int stopCode = consumer.stopConsumer();
                Integer exitCode = consumer.getExitCode();
                JTVLANLog.log("Consumer Stopped("+ stopCode +") with exit code:" + exitCode);
            } else {
                Integer exitCode = consumer.getExitCode();
                JTVLANLog.log("Consumer already not running, it exited with:" + exitCode);
            }
        }
        consumer = null;

        // Decrease producer usage count
        if (producer != null) {
            producer.decUsageCount();

            int usageCount = producer.getUsageCount();

            // Only the last user of a shared producer stops it, frees its device and removes it
            // from the device list.
            if (usageCount == 0 ) {
                //Ok then stop producer
                if ( producer.isProducerRunning() ) { 
                    int stopCode = producer.stopProducer();
                    Integer exitCode = producer.getExitCode();
                    JTVLANLog.log("Producer Stopped("+ stopCode +") with exit code:" + exitCode);
                } else {
                    Integer exitCode = producer.getExitCode();
                    JTVLANLog.log("Producer already not running, it exited with:" + exitCode);
                }
                //Set producer device as not in use
                producer.getCaptureDevice().setInUse(false);

                //Remove producer from list
                CaptureDeviceList devList = CaptureDeviceList.getInstance();
                devList.remProducer(producer.getKey());
            } else {
                JTVLANLog.log("Producer not stopped, inUseCount("+usageCount+")");
                System.out.println(this + " : "+ "Producer not stopped, inUseCount("+usageCount+")");
            }
        }
        producer = null;
        activeDevice = null;
    }
    
    /**
     * Does nothing unless the status is Playing, which also stops re-entry: the nested calls made
     * through changeStatus and notifyEvent find the status at Stopping and return at once.
     */
    private void stopRunningCaptures() {
        
        if (this.status != STATUS_CAPTURING) {
            JTVLANLog.log("Received stop request while not capturing. Stop request ignored.");
            return;
        }
        
        //Change status
        this.changeStatus(STATUS_STOPPING_CAPTURE);
        
        this.killVLC();
        this.stopProducerAndConsumer();
        this.deleteTempFiles();
        
        //Change status
        this.changeStatus(STATUS_STOPPED);
        JTVLANLog.log("All JTVLAN captures have been stopped");
    }
    
    /**
     * During start-up the status is Starting, which stopRunningCaptures would ignore, so it is
     * forced to Playing first to make the stop go through.
     */
    private String stopRunningCapturesAndReturn(String code) {
        //The capture failed while starting: stop what it started
        this.status = STATUS_CAPTURING;
        this.stopRunningCaptures();
        return code;
    }
    
    public void killVLC() {
        JTVLANLog.log("Killing VLC");
        if (this.isVLCRunning()) {
            this.vlcProcess.destroy();
        } else {
            JTVLANLog.log("VLC not running, nothing to do");
        }
        this.vlcProcess = null;
        JTVLANLog.log("VLC Killed");
    }
    
    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still alive, which
     * is read here as running.
     */
    public boolean isVLCRunning() {
        if (this.vlcProcess == null) {
            return false;
        }
        try {
            this.vlcProcess.exitValue();
        } catch (IllegalThreadStateException e) {
            return true;
        }
        return false;
    }
    
    /**
     * Deletes every file in the temporary capture folder whose name has the temporary prefix,
     * which covers time-shift capture files; nothing happens if the folder cannot be listed.
     */
    private void deleteTempFiles() {
        File dir = new File(JTVLANSettings.getString("path.tmpcapture"));
        File[] contents = dir.listFiles();
        if (contents == null) {
            return;
        }
        for (int i=0; i<contents.length; i++) {
            if (contents[i].getName().startsWith(JTVLANSettings.TMP_FILES_PREFIX)) {
                contents[i].delete();
            }
        }
    }
    
    /**
     * Time-shift files go into the temporary folder with the temporary prefix, so deleteTempFiles
     * removes them on stop, while recordings go into the recordings folder without it and are
     * kept.
     */
    private void computeFileName(Channel channel, boolean forRecording) {
        if (! forRecording) {
            this.computeFileNameForTimeShifting(channel);
        } else {
            this.computeFileNameForRecording(channel);
        }
    }
    
    private void computeFileNameForTimeShifting(Channel channel) {
        this.fileName = JTVLANSettings.TMP_FILES_PREFIX + this.getCommonFileNamePart(channel);
        this.fullFileName = JTVLANSettings.getString("path.tmpcapture") + File.separator + fileName;
    }
    
    private void computeFileNameForRecording(Channel channel) {
        this.fileName = this.getCommonFileNamePart(channel);
        this.fullFileName = JTVLANSettings.getString("path.recordings") + File.separator + fileName;
    }
    
    /**
     * Channel name, an underscore, the current time in the configured format and the configured
     * extension, so two captures of one channel differ only by their timestamp.
     */
    private String getCommonFileNamePart(Channel channel) {
        return channel.getName()+"_"+getTimestamp()+JTVLANSettings.CAPTURED_FILES_EXTENSION;
    }
    
    private String getTimestamp() {
        return JTVLANSettings.TIME_FORMAT.format(new Date());
    }
    
    private int getIntParamOrDefault(String paramName, int def, HTTPurl url) {
        
        int ret = def;
        String retStr = url.getParameter(paramName);
        
        if (retStr != null && retStr.trim().length()>0) {
            try {
                ret = Integer.parseInt(retStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Notifies monitors of shutdown, then stops VLC and the capture processes; each step is
     * guarded on its own so a failure in one still lets the next run.
     */
    public void cleanUp() {
        this.notifyEvent("Shutdown", null);
        try {
            this.killVLC();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            this.stopProducerAndConsumer();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        store = null;
    }
    
    /**
     * Blocks the calling thread, sending a KeepAlive line every 10 seconds until a write fails;
     * then the stream is removed, and if it was the last monitor any running capture is stopped.
     */
    public void monitor(OutputStream os) throws Exception {
        
        monitorStreams.add(os);
        
        JTVLANLog.log("A new client has been added to the monitor list: "+os);
        JTVLANLog.log("Current number of active monitor clients is: "+monitorStreams.size());
        
        
        while (true) {
            try{
                this.notifyEvent("KeepAlive",null,os);
            }catch(Throwable t) {
                monitorStreams.remove(os);
                JTVLANLog.log("A client has disconnected and has been removed from monitors: "+os);
                if (monitorStreams.isEmpty()) {
                    //Stop all running captures and quit
                    this.stopRunningCaptures();
                }
                return;
            }
            
            try{Thread.sleep(10000);}catch(Exception e){}
        }
    }
    
    /**
     * The channel name is sent as event data only for the Playing status, so capturedChannel must
     * already be set at that point.
     */
    private void changeStatus(int newStatus) {
        String eventData = null;
        this.status=newStatus;
        if (this.status == STATUS_CAPTURING) {
            eventData = this.capturedChannel.getName();
        }
        this.notifyEvent(statusNames[newStatus], eventData);
    }
    
    /**
     * Iterates over a copy of the list so that streams failing here can be removed from the
     * original during the loop. When no monitors remain after sending, any running capture is
     * stopped, so a capture stays up only while at least one client is connected.
     */
    public void notifyEvent(String event, String eventData) {
        
        JTVLANLog.log("Notifying event to monitors ("+monitorStreams.size()+"): "+event);
        
        Iterator it = ((Vector<OutputStream>)monitorStreams.clone()).iterator();
        while(it.hasNext()){
            OutputStream os = (OutputStream)it.next();
            
            try{
                this.notifyEvent(event, eventData, os);
            }catch(Throwable e) {
                monitorStreams.remove(os);
                JTVLANLog.log("A client has disconnected and has been removed from monitors: "+os);
            }
        }
        if (monitorStreams.isEmpty()) {
            //Stop all running captures and quit
            this.stopRunningCaptures();
            return;
        }
    }
    
    /**
     * Writes one line "<millis>:<event>" plus ":<data>" when data is given, for example
     * "12345:Playing:News", and flushes it at once.
     */
    public void notifyEvent(String event, String eventData, OutputStream os) throws Exception {
        
        os.write(String.valueOf(System.currentTimeMillis()).getBytes());
        os.write(":".getBytes());
        os.write(event.getBytes());
        if (eventData != null) {
            os.write(":".getBytes());
            os.write(eventData.getBytes());
        }
        os.write("\n".getBytes());
        os.flush();
    }
    
    /**
     * Reads VLC's error output line by line until the stream ends; the first line containing
     * "nothing to play" sends StreamNotReady to the monitors and stops the capture.
     */
    public class VLCMonitor implements Runnable {
        
        public void run() {
            JTVLANLog.log("VLCMonitor thread started.");
            InputStream is = vlcProcess.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            try { 
                while((line=br.readLine()) != null) {
                    if (line.indexOf("nothing to play") >= 0) {
                        notifyEvent("StreamNotReady",null);
                        stopRunningCaptures();
                        break;
                    }
                }
            } catch (Exception e) {}
            JTVLANLog.log("VLCMonitor thread exited.");
        }
        
    }
    
    /**
     * A small class to wait for upcoming web scheduler tasks
     */
    public class WebSchedulerMonitor implements Runnable {
       
        /**
         * Every 30 seconds, while Playing with warnings enabled and no free card, sends one
         * FreeCardRequest for schedules about to start that were not yet notified. Schedules whose
         * start time has passed are dropped from notifiedSchedules so the list does not keep
         * growing.
         */
        public void run() {
            
            Vector<ScheduleItem> startingSchedules = null;
            Vector<ScheduleItem> toBeRemoved = new Vector<ScheduleItem>();
            ScheduleItem item = null;
            Iterator it = null;
            
            while (true) {
                
                if (isCapturing() && JTVLANSettings.WARN_ON_WS_STARTING_SCHEDULES) {
                    
                    //Check starting schedules
                    if (! hasAvailableCards()) {
                        startingSchedules = getNewSchedulesToNotify();
                        if (! startingSchedules.isEmpty()) {
                            notifyEvent("FreeCardRequest", null);
                            notifiedSchedules.addAll(startingSchedules);
                        }
                    
                        //Check old schedules still in the running list that are past due
                        long now = System.currentTimeMillis();
                        toBeRemoved.clear();
                        it = notifiedSchedules.iterator();
                        while(it.hasNext()) {
                            item = (ScheduleItem)it.next();
                            if (now > item.getStart().getTime()) {
                                toBeRemoved.add(item);
                            }
                        }
                        //Remove old items from notifiedSchedules
                        notifiedSchedules.removeAll(toBeRemoved);
                    }
                }
                try{Thread.sleep(30000);}catch(Exception e){}
            }
        }
        
        /**
         * Removes schedules already notified, so each upcoming schedule triggers at most one
         * FreeCardRequest.
         */
        private Vector<ScheduleItem> getNewSchedulesToNotify() {
            Vector<ScheduleItem> result = getTasksStartingWithin(JTVLANSettings.WARN_BEFORE_WS_SCHEDULE_START);
            result.removeAll(notifiedSchedules);
            return result;
        }
    }
    
    private boolean hasAvailableCards() {
        if (CaptureDeviceList.getInstance().getDeviceCount() - CaptureDeviceList.getInstance().getActiveDeviceCount() > 0) {
            return true;
        }
        return false;
    }
   
    /**
     * Keeps only schedules strictly after now and strictly before now plus the window; with a
     * 600000 ms window, a job starting in 5 minutes is included and one starting exactly now is
     * not.
     */
    private Vector<ScheduleItem> getTasksStartingWithin(long milliseconds) {
        Vector<ScheduleItem> result = new Vector<ScheduleItem>();
        long now = System.currentTimeMillis();
        long startDate = now + milliseconds;
        ScheduleItem item = null;
        for (int i=0; i<store.getScheduleArray().length; i++) {
            item = store.getScheduleArray()[i];
            if (item.getStart().getTime() < startDate && item.getStart().getTime() > now) {
                result.add(item);
            }
        }
        return result;
    }
    
    /**
     * The distance starts at now as a marker; if no schedule lies in the future it stays unchanged
     * and -1 is returned, otherwise the smallest gap in milliseconds.
     */
    private long getDistanceFromFirstSchedule() {
        long now = System.currentTimeMillis();
        long distance = now;
        ScheduleItem scheduleItem = null;
        for (int i=0; i<store.getScheduleArray().length; i++) {
            scheduleItem = store.getScheduleArray()[i];
            if (scheduleItem.getStart().getTime() > now) {
                distance = Math.min(distance, scheduleItem.getStart().getTime() - now);
            }
        }
        return distance==now ? -1 : distance;
    }
    
    /**
     * Math.floor returns a double, so 150000 ms gives "2.0 minutes".
     */
    private String getDistanceFromFirstScheduleStr() {
        long distance = getDistanceFromFirstSchedule();
        if (distance == -1) {
            return "No pending tasks";
        }
        return ""+Math.floor(distance / 60000.0) + " minutes";
    }
}
