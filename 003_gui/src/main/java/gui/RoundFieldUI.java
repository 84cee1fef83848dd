/*
 * A text-field UI that fills a white rounded background through RoundBorder's shared helper.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTextFieldUI;

public class RoundFieldUI extends BasicTextFieldUI {

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(Color.white);
        RoundBorder.paintBackground(getComponent(), g);
    }
}
