/*
 * Drives the configuration utility from its main in the run folder. Components are reached through
 * the utility's find, getString and setString, and private methods through reflection. Every modal
 * dialog is answered from a polling thread that is armed before the call that opens it, so the
 * test thread can block in that call. Each test starts from a fresh copy of the sample
 * wrapper.conf, with no settings, backup or net.log file, and every frame is disposed afterwards.
 * The Cancel and missing-wrapper paths run in a child JVM, which must end with status 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The configuration utility, opened as its main does, in target/run with the
 * sample wrapper.conf of stubs/; its dialogs are answered by finding their windows.
 */
public class JTVLANServerSetupTest {
    
    /**
     * A dialog that no helper answers blocks the test thread, so this one-minute limit makes such
     * a test fail instead of hang.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    
    /**
     * Panel found by open() as the first component of the showing frame.
     */
    private JTVLANServerSetup setup;
    /**
     * Static because the static answer helper writes it on the event thread; the test reads it
     * once the blocking call has returned.
     */
    private static String message;
    /**
     * Folder a file chooser had open when choose() answered it, recorded before the selection
     * changes it.
     */
    private File chooserStart;
    
    @Before
    public void prepareRunFolder() throws Exception {
        // The run folder sits two levels below stubs/, and a fresh copy undoes the entries that
        // updateWrapper appends.
        Files.copy(Paths.get("../../stubs/wrapper.conf"), Paths.get("wrapper.conf"), StandardCopyOption.REPLACE_EXISTING);
        // Removed so that each test sees only the files it writes itself, e.g. net.log must hold
        // just one stop and start pair.
        for (String name : new String[] {"jtvlanserver.properties", "jtvlanserver.properties.bk", "net.log"}) {
            new File(name).delete();
        }
        // Drops any bundle cached by ResourceBundle.getBundle, so settings rewritten between tests
        // are read afresh.
        ResourceBundle.clearCache();
    }
    
    @After
    public void closeWindow() {
        // Leaves no frame showing, so the next open() can only pick the new one.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }
    
    @Test
    public void opensWithTheSavedOrDefaultValues() throws Exception {
        //An older configuration file
        Files.write(Paths.get("jtvlanserver.properties"), (
                "vlc.command: \"C:\\\\Program Files\\\\VideoLAN\\\\vlc.exe\" -I rc\n" +
                "path.timeshifting: \"D:\\\\TV\"\n" +
                "path.recordings: \"E:\\\\Recordings\"\n" +
                "vlc.http.port: 8080\n").getBytes());
        open();
        assertEquals("JTVLANServer Version: " + JTVLANVersion.ID, text("version"));
        // The file holds "C:\\Program Files\\..." in quotes followed by -I rc; property loading
        // turns \\ into \, and the utility must drop the quotes and the arguments.
        assertEquals("C:\\Program Files\\VideoLAN\\vlc.exe", text("vlc.exepath"));
        assertEquals("D:\\TV", text("path.tmpcapture"));
        assertEquals("E:\\Recordings", text("path.recordings"));
        assertEquals("8080", text("vlc.http.port"));
        // Not in the file, so this is the default, which is also the port in the udp output tested
        // below.
        assertEquals("7777", text("vlc.udp.port"));
        // Chosen although the file names no protocol.
        assertTrue(setup.getBoolean(setup.find("vlc.protocol.http"), "selected"));
    }
    
    @Test
    public void addsJTVLANToTheWrapperConfiguration() throws Exception {
        open();
        // The sample wrapper.conf lacks the JTVLAN classpath entries, so the label asks for them
        // and the button is shown.
        assertEquals("You need to configure TV Scheduler Pro to run JTVLAN.", text("wrapperlabel"));
        assertTrue(setup.getBoolean(setup.find("wrapperbutton"), "visible"));
        
        // Armed first because updateWrapper shows its result in a modal dialog and does not return
        // until that dialog is answered.
        answer(JOptionPane.OK_OPTION);
        setup.updateWrapper();
        assertTrue(message.startsWith("Your wrapper.conf file has been updated."));
        // The untouched file is kept aside, byte for byte the sample.
        assertEquals(Files.readString(Paths.get("../../stubs/wrapper.conf")), Files.readString(Paths.get("wrapper.conf.jtvlan")));
        assertTrue(Files.readString(Paths.get("wrapper.conf")).endsWith(
                "\nwrapper.java.classpath.4=.\nwrapper.java.classpath.5=jtvlanserver.jar\n"));
        // The label and the button follow the file at once, without the utility being reopened.
        assertEquals("TV Scheduler Pro is already configured to run JTVLAN.", text("wrapperlabel"));
        assertFalse(setup.getBoolean(setup.find("wrapperbutton"), "visible"));
    }
    
    @Test
    public void theChosenProtocolReachesTheStreamOutput() throws Exception {
        open();
        // Fixed values, so the expected output of each choice is known in advance.
        setup.setString(setup.find("vlc.http.port"), "text", "8080");
        setup.setString(setup.find("vlc.sout"), "text", "standard{access=file,mux=ts,dst=tv.ts}");
        // Each row holds a radio handler and the output that JTVLANSout must build from the file
        // saved after it; the udp address and port are the defaults.
        String[][] choices = {
                {"udpStreamingClicked", "standard{access=udp,mux=ts,url=224.0.0.1:7777}"},
                {"customStreamingClicked", "standard{access=file,mux=ts,dst=tv.ts}"},
                {"httpStreamingClicked", "standard{access=http,mux=ts,url=:8080}"}};
        for (String[] choice : choices) {
            call(choice[0]);
            // Each choice is saved on its own and the cache is cleared, so getSout reads only that
            // save.
            setup.saveNewConfiguration((String) call("getNewConfigurationFileFromTemplate"));
            ResourceBundle.clearCache();
            assertEquals(choice[1], JTVLANSout.getSout());
        }
    }
    
    @Test
    public void browseStartsInTheLastFolderUsed() throws Exception {
        // Absolute, so the chooser's paths compare equal with getPath; the file is made in the run
        // folder.
        File exe = new File("vlc.exe").getAbsoluteFile();
        exe.createNewFile();
        File tmp = new File("tmp").getAbsoluteFile();
        tmp.mkdir();
        open();
        
        // Armed before browse, whose chooser is modal.
        choose(exe);
        setup.browseVlcExe();
        assertEquals(exe.getPath(), text("vlc.exepath"));
        
        choose(tmp);
        setup.browseTmpFolder();
        // The folder chooser opened where the exe had just been chosen, so the last folder used
        // carries over between fields.
        assertEquals(exe.getParentFile(), chooserStart);
        assertEquals(tmp.getPath(), text("path.tmpcapture"));
        
        choose(exe.getParentFile());
        setup.browseRecFolder();
        // Starts in tmp, the folder chosen just before.
        assertEquals(tmp, chooserStart);
        assertEquals(exe.getParent(), text("path.recordings"));
    }
    
    @Test
    public void okRefusesAWrongField() throws Exception {
        open();
        // A folder that does not exist fails validation, and the message names the field by its
        // label.
        setup.setString(setup.find("path.tmpcapture"), "text", "no such folder");
        answer(JOptionPane.OK_OPTION);
        assertEquals(false, call("validateBeforeSave"));
        assertEquals("'Temporary folder' is incorrect", message);
        
        // Both folders are made valid, so the only fault left is "2s", which is not an integer.
        setup.setString(setup.find("path.tmpcapture"), "text", ".");
        setup.setString(setup.find("path.recordings"), "text", ".");
        setup.setString(setup.find("capture.extradelay"), "text", "2s");
        answer(JOptionPane.OK_OPTION);
        assertEquals(false, call("validateBeforeSave"));
        assertEquals("'Stream extra delay' should be an integer", message);
    }
    
    @Test
    public void okSavesTheConfigurationAndRestartsTheService() throws Exception {
        // A file holding only vlc.listen shows that the backup is verbatim and that unknown keys
        // reach the new file.
        Files.write(Paths.get("jtvlanserver.properties"), "vlc.listen: 4011\n".getBytes());
        open();
        setup.setString(setup.find("path.tmpcapture"), "text", ".");
        setup.setString(setup.find("path.recordings"), "text", ".");
        setup.setString(setup.find("vlc.exepath"), "text", "C:\\Program Files\\VideoLAN\\vlc.exe");
        
        //doOk, but for its exit
        answer(JOptionPane.YES_OPTION);
        // Answered YES, validation passes although the wrapper is not configured yet.
        assertEquals(true, call("validateBeforeSave"));
        assertTrue(message.startsWith("TV Scheduler Pro is not yet configured to run JTVLAN."));
        // Backup before saving, so that the .bk holds the old file.
        setup.backupOldConfiguration();
        setup.saveNewConfiguration((String) call("getNewConfigurationFileFromTemplate"));
        // The text of the last yes/no question is a private static field, so it is read by
        // reflection.
        Field infoMessage = JTVLANServerSetup.class.getDeclaredField("infoMessage");
        infoMessage.setAccessible(true);
        answer(JOptionPane.YES_OPTION);
        assertTrue(JTVLANServerSetup.yesNoDialog((String) infoMessage.get(null), setup));
        // Must leave net.log with exactly a stop and then a start of the TVSchedulerPro service.
        call("restartWebScheduler");
        
        assertEquals("vlc.listen: 4011\n", Files.readString(Paths.get("jtvlanserver.properties.bk")));
        // Read as properties, so the backslashes escaped on saving come back as one each.
        PropertyResourceBundle saved = new PropertyResourceBundle(new FileInputStream("jtvlanserver.properties"));
        assertEquals("C:\\Program Files\\VideoLAN\\vlc.exe", saved.getString("vlc.exepath"));
        assertEquals("4011", saved.getString("vlc.listen"));
        assertEquals("net stop TVSchedulerPro\nnet start TVSchedulerPro\n", Files.readString(Paths.get("net.log")));
    }
    
    @Test
    public void cancelExitsAndAMissingWrapperIsReported() throws Exception {
        // The run folder holds wrapper.conf, so no dialog prints anything and Cancel writes no
        // settings.
        assertEquals("", runUtility(new File(".")));
        assertFalse(new File("jtvlanserver.properties").exists());
        
        File noWrapper = new File("no-wrapper");
        noWrapper.mkdir();
        // Without wrapper.conf the first dialog reports a missing service; answered OK, the child
        // still ends with 0.
        assertTrue(runUtility(noWrapper).startsWith("It looks like WebScheduler has not been installed as service."));
    }
    
    //Runs the utility in a JVM of its own from the folder, and gives what the dialogs said
    private String runUtility(File folder) throws Exception {
        // Same java binary and class path, with this class as main so that its dialogs are
        // answered; the folder becomes the working directory.
        Process utility = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), getClass().getName()).directory(folder).start();
        try {
            // The output is read only once the child has ended, within 30 seconds and with status
            // 0.
            assertTrue(utility.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, utility.exitValue());
            return new String(utility.getInputStream().readAllBytes());
        } finally {
            // Kills a child that overran, so it cannot outlive the test.
            utility.destroy();
        }
    }
    
    //The utility as main opens it: a dialog is answered OK and its message printed; Cancel is pressed
    public static void main(String[] args) throws Exception {
        // Armed before main, so the poller catches the first dialog main shows; its text goes to
        // stdout, which runUtility returns.
        answer(JOptionPane.OK_OPTION, pane -> System.out.print(pane.getMessage()));
        JTVLANServerSetup.main(args);
        ((JTVLANServerSetup) Frame.getFrames()[0].getComponent(0)).doCancel();
    }
    
    private void open() throws Exception {
        // Returns with the frame showing, so it is searched for at once.
        JTVLANServerSetup.main(new String[0]);
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                setup = (JTVLANServerSetup) frame.getComponent(0);
            }
        }
    }
    
    private String text(String name) {
        return setup.getString(setup.find(name), "text");
    }
    
    private Object call(String name) throws Exception {
        // Looks up only methods with no parameters; setAccessible lets private ones be invoked.
        Method method = JTVLANServerSetup.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(setup);
    }
    
    private static void answer(int value) {
        answer(value, pane -> message = (String) pane.getMessage());
    }
    
    //Answers the next message box, on the event thread as a user would
    private static void answer(int value, Consumer<JOptionPane> read) {
        // The message is read before setValue, because setting the value of a pane inside a dialog
        // closes it.
        onNextDialog(dialog -> {
            JOptionPane pane = find(dialog, JOptionPane.class);
            read.accept(pane);
            pane.setValue(value);
        });
    }
    
    private void choose(File file) {
        onNextDialog(dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class);
            chooserStart = chooser.getCurrentDirectory();
            chooser.setSelectedFile(file);
            // Closes the chooser as if Open had been pressed.
            chooser.approveSelection();
        });
    }
    
    private static void onNextDialog(Consumer<JDialog> answer) {
        // One poller per answer checks every 50 ms and handles the first showing JDialog, so only
        // one dialog may be open at a time; the answer runs on the event thread, where Swing
        // components must be used.
        new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> answer.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }
    
    /**
     * Depth first in component order; the first match wins, and null means there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
