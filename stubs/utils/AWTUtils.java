package utils;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

// Replacement for the AWTUtils of Thinlet-commons: the Frame that holds a component.
public class AWTUtils {

    public static Frame getFrame(Component component) {
	return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
    }
}
