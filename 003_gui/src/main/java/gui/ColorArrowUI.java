/*
 * Supplies combo-box look-and-feel delegates that swap in a custom drop-down arrow button. The
 * outer delegate builds a downward BasicArrowButton in grey and light grey. The nested delegate
 * that createUI returns builds a CustomArrow instead and keeps it in a field.
 */
package gui;

import ui.CustomArrow;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ColorArrowUI extends BasicComboBoxUI {

    public static ComboBoxUI createUI() {
        return new DarkColorArrowUI();
    }

    @Override
    protected JButton createArrowButton() {
        return new BasicArrowButton(
                BasicArrowButton.SOUTH, new Color(141, 141, 142), new Color(239, 239, 239),
                new Color(141, 141, 142), new Color(239, 239, 239));
    }

    static class DarkColorArrowUI extends BasicComboBoxUI {

        /**
         * Holds the arrow button built by the last createArrowButton call, so later code can reach
         * it.
         */
        CustomArrow arrow;

        @Override
        protected JButton createArrowButton() {
            arrow = new CustomArrow(SwingConstants.SOUTH);
            return arrow;
        }
    }
}
