package ui;

import gui.RoundBorder;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * A text area painted on the rounded white background of the text fields.
 */
public class RoundAreaUI extends BasicTextAreaUI {

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(Color.white);
        RoundBorder.paintBackground(getComponent(), g);
    }
}
