/*
 * Base Swing frame that tracks whether its window is open through a ready flag. The window
 * listener added in the constructor sets the flag when the window is first opened and clears it
 * when the window is closing or closed.
 */
package gui.abstractframe;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public abstract class AbstractFrame extends JFrame {
    /**
     * False until the window is first shown; setReady also lets other code change it directly.
     */
    private boolean ready = false;

    public AbstractFrame() {
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                AbstractFrame.this.setReady(true);// Выполняется при запуске
            }

            @Override
            public void windowClosing(final WindowEvent e) {
                super.windowClosing(e);
                AbstractFrame.this.setReady(false);
            }

            @Override
            public void windowClosed(final WindowEvent e) {
                super.windowClosed(e);
                AbstractFrame.this.setReady(false);
            }
        }); // определение что в фоне и что закрыто
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
