/*
 * Runs a desktop configuration dialog that edits the server's properties file and checks the
 * service wrapper's settings. main builds the UI from setup.xml and shows it. init then loads the
 * existing properties bundle and wrapper.conf, fills every field from the bundle or the static
 * defaults, applies legacy options and strips quotes from paths. On OK the fields are validated,
 * the old properties file is renamed to a backup, and a new file is written by substituting field
 * text into the template; the user may then restart the service through the net command. The
 * scheduler tab can append missing classpath entries to wrapper.conf after copying it to a backup.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import thing.Settings;

import thinlet.FrameLauncher;
import thinlet.Thinlet;

import thinletcommons.AntiAliasedThinlet;
import thinletcommons.DirChooser;
import thinletcommons.FileChooser;
import thinletcommons.MessageDialog;

import utils.AWTUtils;

public class JTVLANServerSetup extends AntiAliasedThinlet {

    /**
     * Bundle loaded from jtvlanserver on the classpath; stays null when it cannot be found, and
     * every reader tolerates that.
     */
    private ResourceBundle props = null;
    /**
     * All of wrapper.conf as loaded properties; null after a failed read, which disables the
     * scheduler tab.
     */
    private Properties wrapperProps = null;
    /**
     * Only the wrapper.conf entries whose key starts with wrapper.java.classpath., mapped key to
     * value; rebuilt only after a successful read.
     */
    private Hashtable<String,String> wrapperClasspathEntries = null;
    
    /**
     * Its keys double as UI component names and as template placeholders, so a new ${key} in the
     * template needs a default here, or the placeholder is written out literally.
     */
    private static Properties defaultProperties = new Properties();
    /**
     * Names of the fields whose text has double quotes stripped after loading.
     */
    private static String[] paths = new String[] {"vlc.exepath","path.tmpcapture","path.recordings"};    
    /**
     * Each ${key} is replaced with the matching field's text by
     * getNewConfigurationFileFromTemplate.
     */
    private static String template =
	"# Path to VLC executable\n" +
	"vlc.exepath: ${vlc.exepath}\n" +
	"# VLC RC listen port\n" +
	"vlc.listen: ${vlc.listen}\n\n" +
	"# Paths where the temporary captured files\n" +
	"# and recordings are stored\n" +
	"path.tmpcapture: ${path.tmpcapture}\n" +
	"path.recordings: ${path.recordings}\n\n" +
	
	"######################################################\n" +
	"# Streaming settings\n" +
	"######################################################\n" +
	"vlc.streaming.protocol: ${vlc.streaming.protocol}\n" +
	"vlc.http.port: ${vlc.http.port}\n" +
	"vlc.udp.address: ${vlc.udp.address}\n" +
	"vlc.udp.port: ${vlc.udp.port}\n" +
	"# VLC streaming configuration.\n" +
	"# Read the VLC documentation to define custom\n" +
	"# streaming settings.\n" +
	"vlc.sout: ${vlc.sout}\n\n" +
	
	"######################################################\n" +
	"# Advanced settings\n" +
	"######################################################\n" +
	"# VLC Command line options\n" +
	"vlc.params: ${vlc.params}\n\n" +
	
	"# Capture options\n" +
	"capture.type: ${capture.type}\n" +
	"capture.maxwaitforcreate: ${capture.maxwaitforcreate}\n" +
	"capture.waitbeforestream: ${capture.waitbeforestream}\n" +
	"capture.extradelay: ${capture.extradelay}\n" +
	"capture.prefix: ${capture.prefix}\n" +
	"capture.ext: ${capture.ext}\n" +
	"capture.timeformat: ${capture.timeformat}\n";
    
    
    /**
     * The defaults are filled before the UI is parsed and before init runs, because fillUIFields
     * and the template substitution both iterate these keys.
     */
    public JTVLANServerSetup() throws IOException {
	defaultProperties.put("vlc.exepath","./vlc-0.8.6i/vlc.exe");
	defaultProperties.put("vlc.listen","4010");
	defaultProperties.put("path.tmpcapture","C:\\Temp");
	defaultProperties.put("path.recordings","C:\\Temp");
	defaultProperties.put("vlc.streaming.protocol","http");
	defaultProperties.put("vlc.http.port","7777");
	defaultProperties.put("vlc.udp.address","224.0.0.1");
	defaultProperties.put("vlc.udp.port","7777");
	defaultProperties.put("vlc.sout","standard{access=http,mux=ts,url=:7777}");
	defaultProperties.put("vlc.params","-I rc --rc-quiet --no-interact");
	defaultProperties.put("capture.type","2");
	defaultProperties.put("capture.maxwaitforcreate","3000");
	defaultProperties.put("capture.waitbeforestream","5000");
	defaultProperties.put("capture.extradelay","2000");
	defaultProperties.put("capture.prefix","tmpcap_");
	defaultProperties.put("capture.ext",".ts");
	defaultProperties.put("capture.timeformat","yyyyMMdd-HHmmss");
	// Parsing here, in the constructor, makes the named components available to find() by the time
	// init runs.
	add( parse( "setup.xml" ) );
    }

    /**
     * Must run after the frame is launched, because its dialogs need a parent frame.
     */
    private void init() {
	try {
	    // Any failure, such as a missing bundle, is swallowed and leaves props null.
	    this.props = PropertyResourceBundle.getBundle("jtvlanserver");
	} catch (Exception e) {
	}

	// Exits the program when wrapper.conf is absent, so nothing below runs in that case.
	loadWrapperProps();
	
	
	setString(find("version"),"text", "JTVLANServer Version: "+JTVLANVersion.ID );
	
	// Runs before the legacy handling, so old-format options overwrite what the bundle or the
	// defaults put in the fields.
	fillUIFields( props );

	if( props!=null )
	    handleConfigFileFormatCompatibility(props);
	
	// Runs last, so quotes coming from both current and legacy values are removed.
	removeQuotesFromPaths();
	
	// Depends on loadWrapperProps having set wrapperProps and the classpath entries first.
	updateWebSchedulerTab();
    }


    /**
     * Shows the label in both configured states and shows the button only when required classpath
     * entries are missing.
     */
    private void updateWebSchedulerTab() {
	if( wrapperProps!=null ) {
	    if( isWrapperConfigured() ) {
		setString(find("wrapperlabel"),"text", "TV Scheduler Pro is already configured to run JTVLAN." );
		setBoolean(find("wrapperlabel"),"visible", true );
		setBoolean(find("wrapperbutton"),"visible", false );
	    } else {
		setString(find("wrapperlabel"),"text", "You need to configure TV Scheduler Pro to run JTVLAN." );
		setBoolean(find("wrapperlabel"),"visible", true );
		setBoolean(find("wrapperbutton"),"visible", true);
	    }
	} else {
	    // A failed wrapper.conf read makes the whole tab unusable rather than only hiding the
	    // button.
	    setBoolean(find("webschedulertab"),"enabled", false );
	}
    }


    /**
     * The backup comes first; if copying fails, wrapper.conf is left untouched.
     */
    public void updateWrapper() {
	try {
	    backupOldWrapper();
	} catch (Exception e) {
	    errorDialog("Unable to create a backup copy of wrapper.conf file.\n" +
		    "The requested task could not be performed.");
	    return;
	}
	
	String contentToAppend = getJTVLANClasspathString();
	
	if( appendToFile("wrapper.conf",contentToAppend) ) {
	    infoDialog("Your wrapper.conf file has been updated.\n\n" +
		    "A backup copy has been saved to wrapper.conf.jtvlan.\n\n" +
		    "Remember to restart the DVB WebScheduler service for changes to take effect.");
	} else {
	    errorDialog("An error occurred saving wrapper.conf.\n" +
		    "The requested task could not be performed.");
	}
	
	// Re-reading the file and refreshing the tab lets the label show the new state right away.
	loadWrapperProps();
	
	updateWebSchedulerTab();
    }
    
    /**
     * Only the missing entries are appended, numbered after the highest existing index. Example:
     * with classpath.1 to classpath.3 present and neither entry there, it adds classpath.4=. and
     * classpath.5=jtvlanserver.jar.
     */
    private String getJTVLANClasspathString() {
	String jtvlanEntries = "\n############################\n#" +
		" JTVLAN classpath entries #\n" +
		"############################";
    	
	Vector entries = getRequiredClasspathEntries();
	Iterator it = entries.iterator();
	// Starts at the current maximum and is incremented before use, so new keys never reuse an
	// existing index.
	int counter = getMaxClasspathIndex();

	while (it.hasNext()) {
	    counter++;
	    String entry = (String) it.next();
	    jtvlanEntries+= "\nwrapper.java.classpath."+counter+"="+entry;
	}
	
	return jtvlanEntries;
    }

    /**
     * Returns 0 when there are no classpath entries, so numbering then starts at 1.
     */
    private int getMaxClasspathIndex() {
	int max = 0;
	
	Enumeration en = wrapperClasspathEntries.keys();
	
	while (en.hasMoreElements()) {
	    String key = (String) en.nextElement();
	    // Takes the text after the prefix as the index, so wrapper.java.classpath.12 gives 12.
	    // Each such key must end in an integer, or parseInt throws.
	    int idx = Integer.parseInt(key.substring("wrapper.java.classpath.".length()));
	    max = Math.max(idx,max);
	}
	
	return max;
    }

    /**
     * Reading with Properties means the wrapper.conf values are seen after the usual properties
     * unescaping.
     */
    private void loadWrapperProps() {
	
	wrapperProps = new Properties();
	
	// A missing file is taken to mean the service is not installed, and the program exits.
	if( !new File("wrapper.conf").exists() ) {
	    errorDialog("It looks like WebScheduler has not been installed as service.\n" +
	    "You have to install WebScheduler as service in order to use JTVLAN.");
	    System.exit(0);
	}

	FileInputStream fis = null;
	try {
	    fis = new FileInputStream("wrapper.conf");
	    // Any read error lands in the catch, which leaves wrapperProps null and skips building the
	    // classpath map.
	    wrapperProps.load(fis);
	} catch (Exception e) {
	    wrapperProps = null;
	    try {fis.close();}catch(Exception e1){}
	    errorDialog("It was impossible to access if your wrapper.conf file\n" +
	    "to check if it contains the classpath entries required by JTVLAN.\n" +
	    "You wil have to do it manually.");
	    return;
	}
	
	// A new map is built on each call, so entries from an earlier read do not remain.
	wrapperClasspathEntries = new Hashtable<String,String>();
	
	Enumeration en = wrapperProps.keys();
	
	while (en.hasMoreElements()) {
	    String key = (String) en.nextElement();
	    if( key.startsWith("wrapper.java.classpath.") ) {
		wrapperClasspathEntries.put(key, wrapperProps.getProperty(key) );
	    }
	}
    }
    
    /**
     * Configured means both required entries appear among the wrapper's classpath values; with no
     * map, it counts as not configured.
     */
    private boolean isWrapperConfigured() {
	if( wrapperClasspathEntries == null ) return false;
	return getRequiredClasspathEntries().isEmpty();
    }
    
    /**
     * Starts from the required entries and removes each one found as a wrapper value. Example: if
     * only classpath.1=. exists, it returns [jtvlanserver.jar]. An empty result means nothing is
     * missing.
     */
    private Vector getRequiredClasspathEntries() {
	Vector requiredClasspath = new Vector();
	
	requiredClasspath.add(".");
	requiredClasspath.add("jtvlanserver.jar");

	Enumeration en = wrapperClasspathEntries.keys();
	
	while (en.hasMoreElements()) {
	    String key = (String) en.nextElement();
	    // Values are matched exactly, so a differently written path to the same jar is not
	    // recognised.
	    if( requiredClasspath.contains( wrapperClasspathEntries.get(key))) {
		requiredClasspath.remove( wrapperClasspathEntries.get(key));
	    }
	}
	
	return requiredClasspath;
    }
    
    /**
     * Each default key is looked up in the bundle; a missing key, or a null bundle whose
     * NullPointerException is swallowed, falls back to the default text.
     */
    private void fillUIFields(ResourceBundle props) {
	Enumeration en = defaultProperties.keys();
	
	while (en.hasMoreElements()) {
	    String key = (String) en.nextElement();
	    String val = null;
	    try {
		// getString throws for an absent key, and the empty catch turns that into the default.
		val = props.getString(key);
	    } catch (Exception e) {
	    }
	    Object o = find(key);
	    if( o != null ) {
		setString( o,"text", val==null? defaultProperties.getProperty(key) : val);
	    }
	}
	
	String protocol = null;
	try {
	    protocol = props.getString("vlc.streaming.protocol");
	} catch (Exception e) {
	}
	if( protocol==null ) {
	    protocol = defaultProperties.getProperty("vlc.streaming.protocol");
	}
	// Any value other than the three known protocols selects the http radio button.
	if( !"http".equals(protocol) && !"udp".equals(protocol) && !"custom".equals(protocol) ) {
	    protocol = "http";
	}
	if( "http".equals(protocol) ) {
	    setBoolean(find("vlc.protocol.http"), "selected", true );
	} else if( "udp".equals(protocol) ) {
	    setBoolean(find("vlc.protocol.udp"), "selected", true );
	} else {
	    setBoolean(find("vlc.protocol.custom"), "selected", true );
	}
    }
    
    
    /**
     * Runs after fillUIFields, so the legacy values found here overwrite the fields.
     */
    private void handleConfigFileFormatCompatibility(ResourceBundle props) {
	// older configuration files specify the whole command in the
	// 'vlc.command' option; only the path to vlc.exe is taken from it
	// and placed in the 'vlc.exepath' field.
	String s = null;

	try {
	    s = props.getString("vlc.command");
	} catch (Exception e) {
	}
	if( s!=null ) {
	    if( s.indexOf("vlc.exe")>=0 ) {
		// Keeps everything up to and including the first vlc.exe. Example: "C:\x\vlc.exe" -I rc
		// gives "C:\x\vlc.exe, and the quote is then removed.
		String val = s.substring(0,s.indexOf("vlc.exe"))+"vlc.exe";
		setString( find("vlc.exepath"),"text", removeQuotes(val));
	    }
	}
	
	// the older 'path.timeshifting' option, if present, is used
	// as the temporary capture path.
	s = null;
	
	try {
	    s = props.getString("path.timeshifting");
	} catch (Exception e) {
	}
	if( s!=null ) {
	    setString( find("path.tmpcapture"),"text", removeQuotes(s));
	}
    }
    
    private void removeQuotesFromPaths() {
	for (int i=0;i<paths.length;i++) {
	    String thePath = getString(find(paths[i]), "text");
	    setString(find(paths[i]), "text", removeQuotes(thePath));
	}
    }
    
    /**
     * Removes every double quote, not only ones at the ends, so "C:\Temp" becomes C:\Temp.
     */
    private String removeQuotes(String text) {
	return text.replaceAll("\"", "");
    }
    
    
    private boolean validateFile(String name) {
	if( getString(find(name),"text").trim().length()==0 ) return false;
	File f = new File( getString(find(name),"text") );
	if( f.exists() && f.isFile() ) return true;
	return false;
    }
    
    private boolean validateDirectory(String name) {
	if( getString(find(name),"text").trim().length()==0 ) return false;
	File f = new File( getString(find(name),"text") );
	if( f.exists() && f.isDirectory() ) return true;
	return false;
    }
    
    /**
     * Checks run in order and stop at the first failure, which is reported in its own dialog.
     */
    private boolean validateBeforeSave() {
	if( !validateDirectory("path.tmpcapture") ) {
	    errorDialog("'Temporary folder' is incorrect");
	    return false;
	}
	
	if( !validateDirectory("path.recordings") ) {
	    errorDialog("'Recordings folder' is incorrect");
	    return false;
	}

	try {
	    // parseLong rejects empty text, spaces and decimals, so these fields must hold plain whole
	    // numbers.
	    Long.parseLong( getString(find("vlc.listen"),"text") );
	} catch (Exception e) {
	    errorDialog("'VLC Listen Port' should be an integer");
	    return false;
	}
	
	try {
	    Long.parseLong( getString(find("capture.type"),"text") );
	} catch (Exception e) {
	    errorDialog("'Capture type' should be an integer");
	    return false;
	}

	try {
	    Long.parseLong( getString(find("capture.maxwaitforcreate"),"text") );
	} catch (Exception e) {
	    errorDialog("'Wait for create' should be an integer");
	    return false;
	}

	try {
	    Long.parseLong( getString(find("capture.waitbeforestream"),"text") );
	} catch (Exception e) {
	    errorDialog("'Wait before stream' should be an integer");
	    return false;
	}

	try {
	    Long.parseLong( getString(find("capture.extradelay"),"text") );
	} catch (Exception e) {
	    errorDialog("'Stream extra delay' should be an integer");
	    return false;
	}

	// Passes by default; only when classpath entries are missing does the user have to confirm,
	// and answering no keeps the dialog open.
	boolean answer = true;
	if( !isWrapperConfigured() )
	    answer = yesNoDialog(	"TV Scheduler Pro is not yet configured to run JTVLAN.\n\n" +
		"You will not be able to run JTVLAN until you don't configure TV Scheduler Pro.\n\n" +
		"Are you sure you want to exit the configuration utility now?", this);
	
	
	return answer;
    }

    /**
     * Values come from the UI fields, not from the bundle, so edits made in the dialog are what
     * gets saved.
     */
    private String getNewConfigurationFileFromTemplate() {
	String contentString = template;
	
	Enumeration en = defaultProperties.keys();
	
	while (en.hasMoreElements()) {
	    String key = (String) en.nextElement();
	    String value = getString( find(key),"text");
	    // The key becomes part of a regex with its braces escaped, and the value is escaped so
	    // that replaceAll keeps its backslashes.
	    contentString = contentString.replaceAll(
		    "\\$\\{"+key+"\\}", escapeBackslashes(value) );
	}

	return contentString;
    }

    // each backslash becomes four: replaceAll halves them and the
    // properties file format halves them again
    private String escapeBackslashes(String text) {
	StringBuffer sb = new StringBuffer(text.length());
	for (int i=0; i<text.length(); i++) {
	    sb.append(text.charAt(i));
	    if( text.charAt(i) == '\\' ) {
		// Example: the field text C:\Temp becomes C:\\\\Temp here, replaceAll writes C:\\Temp into
		// the file, and loading the file reads back C:\Temp.
		sb.append('\\').append('\\').append('\\');
	    }
	}
	return sb.toString();
    }
    
    
    /**
     * Overwrites the file with the string's bytes in the platform default charset; errors are
     * shown to the user and return false.
     */
    public boolean saveNewConfiguration(String newConfiguration) {
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream( new File("jtvlanserver.properties") );
	    fos.write(newConfiguration.getBytes());
	    fos.flush();
	} catch (Exception e) {
	    errorDialog("An error occurred saving the configuration.\n"+
		    e.getMessage());
	    return false;
	} finally {
	    try { fos.close(); } catch (Exception e){}
	}
	
	return true;
    }
    
    public boolean saveNewWrapper(String newConfiguration) {
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream( new File("wrapper.conf") );
	    fos.write(newConfiguration.getBytes());
	    fos.flush();
	} catch (Exception e) {
	    errorDialog("An error occurred saving the configuration.\n"+
		    e.getMessage());
	    return false;
	} finally {
	    try { fos.close(); } catch (Exception e){}
	}
	
	return true;
    }
    
    /**
     * Renames rather than copies, so the original file no longer exists until the new one is
     * written.
     */
    public void backupOldConfiguration() {
	File oldFile = new File("jtvlanserver.properties");
	if( oldFile.exists() )
	    oldFile.renameTo( new File("jtvlanserver.properties.bk") );
    }
    
    public void backupOldWrapper() throws Exception {
	copyFile("wrapper.conf", "wrapper.conf.jtvlan");
    }

    
    public void httpStreamingClicked() {
	setString(find("vlc.streaming.protocol"), "text", "http" );
    }

    public void udpStreamingClicked() {
	setString(find("vlc.streaming.protocol"), "text", "udp" );
    }
    
    public void customStreamingClicked() {
	setString(find("vlc.streaming.protocol"), "text", "custom" );
    }
    
    /**
     * Validation failures return early and leave the dialog open, without touching any file.
     */
    public void doOk() {
	if( !validateBeforeSave() ) return;

	// The backup must happen before the save, because saving overwrites jtvlanserver.properties.
	backupOldConfiguration();
	saveNewConfiguration( getNewConfigurationFileFromTemplate() );

	
	// Asked after saving, whatever the save returned.
	boolean answer = yesNoDialog(infoMessage, this);
	
	if( answer ) {
	    try {
		restartWebScheduler();
	    } catch (Exception e) {
		e.printStackTrace();
		errorDialog("An error occurred restarting the WebScheduler service.\n\nError: "+e.getMessage());
	    }
	}
	
	// The program exits whether or not the restart was chosen or succeeded.
	System.exit(0);
    }
    
    public void doCancel() {
	System.exit(0);
    }
    
    public void browseVlcExe() {
	File file = getFile(0, "Select file", this, null);
	if( file != null ) {
	    setString( find("vlc.exepath"),"text", file.getAbsolutePath() );
	}
    }
    
    public void browseTmpFolder() {
	File file = getDir("Select folder", this, null);
	if( file != null ) {
	    setString( find("path.tmpcapture"),"text", file.getAbsolutePath() );
	}
    }
    
    public void browseRecFolder() {
	File file = getDir("Select folder", this, null);
	if( file != null ) {
	    setString( find("path.recordings"),"text", file.getAbsolutePath() );
	}
    }
    

    /**
     * The order matters: construct to parse the UI, launch the frame, then run init.
     */
    public static void main(String[] args) throws Exception{
	JTVLANServerSetup instance = new JTVLANServerSetup();
	new FrameLauncher("JTVLANServer Configuration Utility", instance, 400, 360);
	// Runs after the frame exists, so the dialogs raised while loading have a parent window.
	instance.init();
    }



    
    /**
     * Starts at the given file or at the last remembered directory, and remembers the directory of
     * any chosen file for the next chooser; returns null on cancel.
     */
    private File getFile(int mode, String title, Thinlet thinlet,
    	File defaultFile) {
    FileChooser chooser = new FileChooser(AWTUtils.getFrame(thinlet),
    	title, mode);
    if (defaultFile != null) {
    chooser.setSelectedFile(defaultFile);
    } else {
    String lastDir = Settings.getLastDir();
    if (lastDir != null)
    chooser.setSelectedFile(new File(lastDir));
    }
    chooser.show();
    File selectedFile = chooser.getSelectedFile();
    if (selectedFile == null)
    return null;
    // A chosen plain file has its parent folder stored, so later choosers open in that folder.
    File dir = selectedFile.isDirectory() ? selectedFile :
    selectedFile.getParentFile();
    Settings.setLastDir(dir.getAbsolutePath());
    return selectedFile;
}


/**
 * Works like getFile but for directories, sharing the same remembered last directory.
 */
private File getDir(String title, Thinlet thinlet, File defaultFile) {
DirChooser chooser = new DirChooser(AWTUtils.getFrame(thinlet), title);
if (defaultFile != null) {
chooser.setSelectedDirectory(defaultFile);
} else {
String lastDir = Settings.getLastDir();
if (lastDir != null)
chooser.setSelectedDirectory(new File(lastDir));
}
chooser.show();
File selectedFile = chooser.getSelectedDirectory();
if (selectedFile == null)
return null;
File dir = selectedFile.isDirectory() ? selectedFile :
selectedFile.getParentFile();
Settings.setLastDir(dir.getAbsolutePath());
return selectedFile;
}

    private void messageDialog(String title, String message ) {
	MessageDialog dlg = new MessageDialog(AWTUtils.getFrame(this), title, message);
	dlg.show();
    }
    
    private void errorDialog( String message ) {
	messageDialog("Error", message);
    }
    
    private void infoDialog( String message ) {
	messageDialog("Information", message);
    }

    /**
     * Returns true only when the dialog's show returns 2; any other result counts as no.
     */
    public static boolean yesNoDialog(String message, Thinlet t) {
	MessageDialog dlg = new MessageDialog(AWTUtils.getFrame(t),
		"Confirm", message, 2);
	int answer = dlg.show();
	if (answer == 2) return true;
	return false;
    }

    /**
     * Copies the whole source through its channel from offset 0 and overwrites any existing
     * destination; exceptions propagate to the caller.
     */
    private void copyFile(String in, String out) throws Exception {
	FileChannel sourceChannel = 
	    new FileInputStream(in).getChannel();
	FileChannel destinationChannel = 
	    new FileOutputStream(out).getChannel();
	sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
	sourceChannel.close();
	destinationChannel.close();
    } 

    /**
     * Shown after a save to ask whether the service should be restarted now.
     */
    private static String infoMessage =
	"The new configuration has been saved\n" +
	"and the old configuration has been backupped to" +
	"'jtvlanserver.properties.bk'.\n\nIMPORTANT: you have to restart the " +
	"TV Scheduler Pro service for the changes to take effect.\n\nDo you want to restart it now?";
    

    /**
     * Returns false on any write error, and the caller then reports it.
     */
    private boolean appendToFile(String file, String content) {
	BufferedWriter bw = null;
	
	try {
	    // Append mode keeps the existing content. The content begins with a newline, so its block
	    // starts on a fresh line.
	    bw = new BufferedWriter(new FileWriter(file,true));
	    
	    bw.write( content );
	    bw.newLine();
	    
	    bw.flush();
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	} finally {
	    try { bw.close(); } catch (Exception e){}
	}
	return true;
    }
    
    private void restartWebScheduler() throws Exception
    { 
	manageWebSchedulerService("stop");
	manageWebSchedulerService("start");
    }
    
    /**
     * Runs net with the action and the service name read from wrapper.ntservice.name, so
     * wrapper.conf must have been loaded.
     */
    private void manageWebSchedulerService(String action) throws Exception {

	String serviceName = wrapperProps.getProperty("wrapper.ntservice.name");
	
	// restartWebScheduler calls this with stop and then start, in that order.
	Process pr = Runtime.getRuntime().exec( new String[] {"net",action,serviceName} );
	
	BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
	
	// Reading the command's output to its end keeps the child process from blocking on a full pipe
	// and returns only once its output is finished.
	while( br.readLine() != null ) {
    	}
	
    }

}
