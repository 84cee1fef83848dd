/*
 * A password-field UI that fills a rounded background in the field's own background colour.
 */
package gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class RoundPassFieldUI extends BasicPasswordFieldUI {

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(getComponent().getBackground());
        RoundBorder.paintBackground(getComponent(), g);
    }
}
