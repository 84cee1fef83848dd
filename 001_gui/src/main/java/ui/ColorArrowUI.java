/*
 * Supplies combo box UIs that replace the default arrow with a downward-pointing custom arrow
 * button.
 */
package ui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ColorArrowUI extends BasicComboBoxUI {
    /**
     * Returns the nested variant, not ColorArrowUI itself, so this factory gives the CustomArrow
     * button, while new ColorArrowUI() gives the gray-and-light BasicArrowButton.
     */
    public static ComboBoxUI createUI() {
        return new DarkColorArrowUI();
    }

    @Override
    protected JButton createArrowButton() {
        return new BasicArrowButton(SwingConstants.SOUTH, new Color(141, 141, 142), new Color(239, 239, 239), new Color(141, 141, 142), new Color(239, 239, 239));
    }
    static class DarkColorArrowUI extends BasicComboBoxUI {
        /**
         * Holds the arrow created most recently by createArrowButton.
         */
        CustomArrow arrow;

        @Override
        protected JButton createArrowButton() {
            arrow = new CustomArrow(SwingConstants.SOUTH);
            return arrow;
        }

    }
}
