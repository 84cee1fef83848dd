/*
 * Base dialog whose constructor binds Enter and Escape to accept and reject, calls reject once the
 * dialog is closed, and disposes it on close.
 */
package gui;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class AbstractDialog extends JDialog implements AbstractContainer {

    public AbstractDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initCloseMethod(this);
        initWindowListener(this);
        initDefaultCloseOperation(this);
    }

}
