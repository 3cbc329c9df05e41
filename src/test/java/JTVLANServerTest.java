/*
 * Calls JTVLANServer as the host does: each request builds a new server object with an HTTPurl
 * query and a stream, and the test keeps only the body after the HTTP headers. The settings and
 * data files are written once in the run folder, with the stubs' vlc script as VLC. Monitor
 * clients run the monitor action on threads of their own and collect its events until they are
 * told to drop. After each test every id used is sent stop and each monitor is disconnected. One
 * test starts a separate host JVM and ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server part as the host calls it, with the stand-ins of stubs/, in target/run.
 */
public class JTVLANServerTest {
    
    private Vector<String> ids = new Vector<String>();
    private Vector<Monitor> monitors = new Vector<Monitor>();
    
    @BeforeClass
    public static void writeRunFolder() throws Exception {
        // vlc.listen 4010 and the http port 7777 appear again in the VLC arguments, and prefix,
        // ext and timeformat shape the capture file names.
        Files.write(Paths.get("jtvlanserver.properties"), (
                "vlc.exepath: " + new File("../../stubs/vlc").getCanonicalPath() + "\n" +
                "vlc.listen: 4010\n" +
                "path.tmpcapture: tmp\n" +
                "path.recordings: rec\n" +
                "vlc.streaming.protocol: http\n" +
                "vlc.http.port: 7777\n" +
                "vlc.params: -I rc --rc-quiet --no-interact\n" +
                "capture.type: 2\n" +
                "capture.maxwaitforcreate: 1000\n" +
                "capture.waitbeforestream: 100\n" +
                "capture.prefix: tmpcap_\n" +
                "capture.ext: .ts\n" +
                "capture.timeformat: yyyyMMdd-HHmmssSSS\n").getBytes());
        //A scheduled task starts in 3 to 4 minutes
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 4 * 60000));
        // Two devices; BBC ONE and BBC TWO share 506000/8, so they can use one device, and audio
        // type 2 is reported as AC3.
        Files.write(Paths.get("tvsp-data.txt"), (
                "device: Tuner 1\n" +
                "device: Tuner 2\n" +
                "channel: BBC ONE, 506000, 8, 4165, 101, 102, 1\n" +
                "channel: BBC TWO, 506000, 8, 4229, 201, 202, 1\n" +
                "channel: ITV1, 482000, 8, 8261, 601, 602, 1\n" +
                "channel: Channel 4, 570000, 8, 8384, 701, 702, 2\n" +
                "schedule: " + start + "\n").getBytes());
        new File("tmp").mkdir();
        new File("rec").mkdir();
    }
    
    @After
    public void stopSessions() throws Exception {
        // A copy, because request() adds to ids, which would break an iteration over ids itself.
        for (String id : new Vector<String>(ids)) {
            request(id, "stop");
        }
        for (Monitor monitor : monitors) {
            // After the stops, so that each monitor's next write throws and its thread ends.
            monitor.connected = false;
        }
    }
    
    @Test
    public void monitorGetsTheStatusChangesAndItsLastDisconnectStopsTheCapture() throws Exception {
        Monitor monitor = new Monitor("a");
        // "0" is success, and HTTPurl decodes %20 back to a space.
        assertEquals("0", request("a", "play&channel=BBC%20ONE"));
        // (?s) lets .* cross the header lines; the events then come as "<number>:Name" lines in
        // the order KeepAlive, Starting, Playing:BBC ONE.
        assertTrue(monitor.events.toString().matches("(?s).*\r\n\r\n\\d+:KeepAlive\n\\d+:Starting\n\\d+:Playing:BBC ONE\n"));
        
        // Dropping the only monitor must stop its capture.
        monitor.connected = false;
        waitFor(() -> status("a").contains("status_name: Stopped"));
    }
    
    @Test
    public void playSharesTheRunningProducerAndStopFreesTheDevice() throws Exception {
        new Monitor("b1");
        new Monitor("b2");
        assertEquals("0", request("b1", "play&channel=BBC%20ONE"));
        String played = value(status("b1"), "capfile");
        assertTrue(played.startsWith("tmp" + File.separator + "tmpcap_BBC ONE_"));
        long size = new File(played).length();
        // The file growing shows that the producer is writing.
        waitFor(() -> new File(played).length() > size);
        ProcessHandle vlc = vlcOf(played);
        
        //Same frequency and bandwidth: the same device
        assertEquals("0", request("b2", "record&channel=BBC%20TWO"));
        String recorded = value(status("b2"), "capfile");
        assertTrue(recorded.startsWith("rec" + File.separator + "BBC TWO_"));
        assertEquals("Tuner 1", value(status("b2"), "used_card_id"));
        assertEquals("1", value(status("b2"), "available_cards"));
        
        //The producer runs on while the recording uses it
        assertEquals("0", request("b1", "stop"));
        // Play's temporary capture is deleted and its VLC ends, but the device stays taken by the
        // recording.
        assertFalse(new File(played).exists());
        waitFor(() -> !vlc.isAlive());
        assertEquals("1", value(status("b2"), "available_cards"));
        
        assertEquals("0", request("b2", "stop"));
        // Freed only when its last user stops.
        assertEquals(0, CaptureDeviceList.getInstance().getActiveDeviceCount());
        long recordedSize = new File(recorded).length();
        // Unchanged over 100 ms, so nothing writes to the recording any longer.
        Thread.sleep(100);
        assertEquals(recordedSize, new File(recorded).length());
    }
    
    @Test
    public void playAnswersItsErrorCodes() throws Exception {
        // -1000 means no channel parameter and -1001 an unknown channel.
        assertEquals("-1000", request("c1", "play"));
        assertEquals("-1001", request("c1", "play&channel=Nowhere"));
        
        //The capture file can't be created
        new File("tmp").delete();
        // -10001 comes back without leaving a device in use.
        assertEquals("-10001", request("c1", "play&channel=ITV1"));
        new File("tmp").mkdir();
        assertEquals(0, CaptureDeviceList.getInstance().getActiveDeviceCount());
        
        //VLC can't be started: the capture that was starting stops
        byte[] settings = Files.readAllBytes(Paths.get("jtvlanserver.properties"));
        // The exe path now names nothing; the cache is cleared so the change is read, and the
        // finally restores the file for later tests.
        Files.write(Paths.get("jtvlanserver.properties"), new String(settings).replace("stubs/vlc", "stubs/none").getBytes());
        ResourceBundle.clearCache();
        try {
            assertEquals("-1005", request("c1", "play&channel=ITV1"));
        } finally {
            Files.write(Paths.get("jtvlanserver.properties"), settings);
            ResourceBundle.clearCache();
        }
        assertTrue(status("c1").contains("status_name: Stopped"));
        assertEquals(0, CaptureDeviceList.getInstance().getActiveDeviceCount());
        
        new Monitor("c2");
        new Monitor("c3");
        // BBC ONE and ITV1 differ in frequency, so they take both devices, and Channel 4 on a
        // third frequency gets -1002.
        assertEquals("0", request("c2", "play&channel=BBC%20ONE"));
        assertEquals("0", request("c3", "play&channel=ITV1"));
        assertEquals("-1002", request("c1", "play&channel=Channel%204"));
        assertTrue(status("c1").contains("status_name: Stopped"));
    }
    
    @Test
    public void statusReportsThePlayingCapture() throws Exception {
        // Before any capture only the code and Stopped come back.
        assertEquals("0\nstatus: 0\nstatus_name: Stopped\n", status("d"));
        new Monitor("d");
        request("d", "play&channel=Channel%204");
        String status = status("d");
        assertEquals("Channel 4", value(status, "channel"));
        assertEquals("570000", value(status, "channel_frequency"));
        assertEquals("AC3", value(status, "channel_audiotype"));
        assertEquals("1", value(status, "available_cards"));
        assertTrue(new File(value(status, "capfile")).exists());
        // The task starts 3 to 4 minutes ahead, at minute precision, so the value lies between 0.0
        // and 4.0.
        assertTrue(value(status, "next_schedule").matches("[0-4]\\.0 minutes"));
    }
    
    @Test
    public void playingOnEveryDeviceAnnouncesAStartingTask() throws Exception {
        Monitor monitor = new Monitor("e1");
        new Monitor("e2");
        request("e1", "play&channel=BBC%20ONE");
        request("e2", "play&channel=ITV1");
        //The web scheduler monitor looks every 30 seconds
        monitor.waitFor("FreeCardRequest");
    }
    
    @Test
    public void vlcStreamsTheCaptureWithTheRequestedOptions() throws Exception {
        new Monitor("v");
        // arate and vrate become ab and vb, scale 50 becomes 0.5, and both flags become options.
        request("v", "play&channel=BBC%20ONE&arate=128&vrate=800&scale=50&soutall=true&soverlay=true");
        String capture = value(status("v"), "capfile");
        // The first argument is left out; the rest must come in the order options, rc-host, sout
        // (transcode, then the http output), capture file.
        String[] args = vlcOf(capture).info().arguments().get();
        assertEquals("-I rc --rc-quiet --no-interact --sout-all --sout-transcode-soverlay --sout-transcode-scale=0.5"
                + " --rc-host=127.0.0.1:4010 --sout=#transcode{acodec=mpga,ab=128,vcodec=mp4v,vb=800}"
                + ":standard{access=http,mux=ts,url=:7777} " + capture,
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }
    
    @Test
    public void vlcWithNothingToPlayStopsTheCapture() throws Exception {
        Monitor monitor = new Monitor("n");
        request("n", "play&channel=BBC%20ONE");
        // With the capture file deleted VLC has nothing to play, so StreamNotReady and then
        // Stopped must follow.
        new File(value(status("n"), "capfile")).delete();
        monitor.waitFor("StreamNotReady");
        waitFor(() -> status("n").contains("status_name: Stopped"));
    }
    
    @Test
    public void stoppingTheHostSendsShutdownAndStopsTheCapture() throws Exception {
        int port;
        // Port 0 gets any free port, which is closed again for the host to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "WebServer", "" + port).redirectErrorStream(true).redirectOutput(new File("host.log")).start();
        try {
            String url = "http://127.0.0.1:" + port + "/servlet/JTVLANServer?id=g&action=";
            BufferedReader monitor = null;
            // Retried up to 100 times at 100 ms, about 10 s, while the host starts.
            for (int i = 0; monitor == null; i++) {
                try {
                    monitor = new BufferedReader(new InputStreamReader(new URL(url + "monitor").openStream()));
                } catch (IOException e) {
                    assertTrue(i < 100);
                    Thread.sleep(100);
                }
            }
            monitor.readLine();
            assertEquals("0", new String(new URL(url + "play&channel=ITV1").openStream().readAllBytes()));
            ProcessHandle vlc = host.children().findFirst().get();
            
            // Ending the host must reach the monitor as a ":Shutdown" line before its stream
            // closes, and must end the VLC child.
            host.destroy();
            String line;
            while ((line = monitor.readLine()) != null && !line.endsWith(":Shutdown")) {
            }
            assertTrue(line != null);
            waitFor(() -> !vlc.isAlive());
        } finally {
            host.destroy();
        }
    }
    
    private String request(String id, String action) throws Exception {
        ids.add(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JTVLANServer().getResponse(new HTTPurl("id=" + id + "&action=" + action), out, new HashMap<String, String>());
        String response = out.toString();
        // The body starts after the blank line that ends the headers.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
    
    private String status(String id) {
        try {
            // Unchecked, so it can be called from BooleanSupplier lambdas.
            return request(id, "status");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Text after "name: " on the first line that starts with it, or null when no line does.
     */
    private static String value(String status, String name) {
        for (String line : status.split("\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return null;
    }
    
    private static ProcessHandle vlcOf(String capture) {
        // Searches every descendant process for a command line that ends with the capture path;
        // get() throws when there is none.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").endsWith(capture)).findFirst().get();
    }
    
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 tries at 100 ms, so about 40 s before failing.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited too long", i < 400);
            Thread.sleep(100);
        }
    }
    
    //A monitor client, connected until told otherwise
    private class Monitor extends OutputStream {
        
        /**
         * Written by the server thread and read by the test thread, hence a synchronized buffer.
         */
        StringBuffer events = new StringBuffer();
        /**
         * Set by the test thread and read in write() on the monitor thread.
         */
        volatile boolean connected = true;
        
        Monitor(String id) throws Exception {
            monitors.add(this);
            ids.add(id);
            new Thread(() -> {
                try {
                    // Runs until a write throws; that exception is the expected end, so it is
                    // ignored.
                    new JTVLANServer().getResponse(new HTTPurl("id=" + id + "&action=monitor"), this, new HashMap<String, String>());
                } catch (Exception e) {}
            }).start();
            // Returns only after the first KeepAlive, so the monitor is registered before any
            // play.
            waitFor("KeepAlive");
        }
        
        public void write(int b) throws IOException {
            if (!connected) {
                // Simulates a dropped client: the server's next write fails.
                throw new IOException("disconnected");
            }
            events.append((char) b);
        }
        
        void waitFor(String event) throws InterruptedException {
            JTVLANServerTest.waitFor(() -> events.indexOf(":" + event + "\n") >= 0);
        }
    }
}
