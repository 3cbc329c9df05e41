package thinletcommons;

import java.awt.Frame;

import javax.swing.JOptionPane;

// Replacement for Thinlet-commons' MessageDialog: a modal message box. Type 2
// asks Yes or No, and show() answers 2 for Yes.
public class MessageDialog {

    private Frame owner;
    private String title;
    private String message;
    private int type;

    public MessageDialog(Frame owner, String title, String message) {
	this(owner, title, message, 0);
    }

    public MessageDialog(Frame owner, String title, String message, int type) {
	this.owner = owner;
	this.title = title;
	this.message = message;
	this.type = type;
    }

    public int show() {
	if( type==2 ) {
	    int answer = JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION);
	    return answer==JOptionPane.YES_OPTION ? 2 : 3;
	}
	JOptionPane.showMessageDialog(owner, message, title, JOptionPane.PLAIN_MESSAGE);
	return 0;
    }
}
