package ui;

import gui.ConfDialog;

import java.awt.Frame;

/**
 * The shared yes/no dialog: the message and title are set first, then showDialog asks.
 */
public class ConfirmDialog extends ConfDialog {

    private String message = "";
    private String title = "";

    public ConfirmDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public void setMessage(String message, String title) {
        this.message = message;
        this.title = title;
    }

    /**
     * True when the user chose OK.
     */
    public boolean showDialog() {
        return showDialog(message, title);
    }
}
