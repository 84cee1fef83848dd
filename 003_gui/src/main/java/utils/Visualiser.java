package utils;

import java.awt.Window;

/**
 * Shows windows.
 */
public class Visualiser {

    /**
     * Centres the window on the screen, shows it and brings it to the front.
     */
    public static void visibleAtScreenCenter(Window window) {
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        window.toFront();
    }
}
