package gui;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

public interface Disposable {

    /**
     * Method to be invoked upon 'enter' clicked on keyboard. Registered in 
     * {@code initCloseMethod}.
     */
    void accept();

    /**
     * Method to be invoked upon 'esc' clicked on keyboard. Registered in 
     * {@code initCloseMethod}; also invoked when the window is closed.
     */
    void reject();

    /**
     * The bindings are on the root pane with WHEN_IN_FOCUSED_WINDOW, so they fire wherever focus
     * is in the window, unless the focused component consumes the key.
     */
    default <E extends RootPaneContainer> void initCloseMethod(E component) {
        component.getRootPane().registerKeyboardAction(e -> this.accept(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JRootPane.WHEN_IN_FOCUSED_WINDOW);
        component.getRootPane().registerKeyboardAction(e -> this.reject(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JRootPane.WHEN_IN_FOCUSED_WINDOW);
    }

    default void initWindowListener(Window window) {
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                // This runs after every dispose, including one done by accept, so reject must
                // tolerate being called on a window that is already closed.
                reject();
            }
        });
    }

    /**
     * DISPOSE_ON_CLOSE is needed so closing the window reaches windowClosed and therefore reject.
     * Separate overloads exist because JDialog and JFrame each declare the method.
     */
    default void initDefaultCloseOperation(JDialog component) {
        component.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    default void initDefaultCloseOperation(JFrame component) {
        component.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
}
