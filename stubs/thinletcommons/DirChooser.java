package thinletcommons;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

// Replacement for Thinlet-commons' DirChooser: a modal folder chooser.
public class DirChooser extends FileChooser {

    public DirChooser(Frame owner, String title) {
	super(owner, title, 0);
	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

    public void setSelectedDirectory(File dir) {
	setSelectedFile(dir);
    }

    public File getSelectedDirectory() {
	return getSelectedFile();
    }
}
