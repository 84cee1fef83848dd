/*
 * Password-field UI that paints its background through RoundBorder.paintBackground and passes the
 * calendar flag chosen at construction.
 */
package ui;

import gui.RoundBorder;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class RoundPassFieldUI extends BasicPasswordFieldUI {
    /**
     * Stays false when the no-argument constructor is used.
     */
    private boolean calendar = false;

    public RoundPassFieldUI() {
    }

    public RoundPassFieldUI(boolean calendar) {
        this.calendar = calendar;
    }

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(getComponent().getBackground());
        RoundBorder.paintBackground(getComponent(), g, calendar);
    }
}
