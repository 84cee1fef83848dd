/*
 * Frame version of the base dialog: its constructor wires the same Enter/Escape keys, close
 * listener and dispose-on-close.
 */
package gui;

import javax.swing.JFrame;

public abstract class AbstractFrame extends JFrame implements AbstractContainer {

    public AbstractFrame() {
        initCloseMethod(this);
        initWindowListener(this);
        initDefaultCloseOperation(this);
    }

}
