package thinletcommons;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

// Replacement for Thinlet-commons' FileChooser: a modal file chooser, mode 0 opens
// a file, any other mode saves one. Cancelled, it gives no file.
public class FileChooser {

    protected JFileChooser chooser = new JFileChooser();
    private Frame owner;
    private int mode;
    private File selectedFile = null;

    public FileChooser(Frame owner, String title, int mode) {
	this.owner = owner;
	this.mode = mode;
	chooser.setDialogTitle(title);
    }

    // a folder is where the chooser starts
    public void setSelectedFile(File file) {
	if( file.isDirectory() ) {
	    chooser.setCurrentDirectory(file);
	} else {
	    chooser.setSelectedFile(file);
	}
    }

    public void show() {
	int answer = mode==0 ? chooser.showOpenDialog(owner) : chooser.showSaveDialog(owner);
	selectedFile = answer==JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public File getSelectedFile() {
	return selectedFile;
    }
}
