package ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with a thin grey track and a round thumb in the client's colours.
 */
public class MySliderUI extends BasicSliderUI {

    public MySliderUI(JSlider slider) {
        super(slider);
    }

    @Override
    public void paintTrack(Graphics g) {
        Rectangle t = trackRect;
        int y = t.y + t.height / 2 - 2;
        g.setColor(new Color(186, 186, 186));
        g.fillRoundRect(t.x, y, t.width, 4, 4, 4);
        g.setColor(new Color(143, 143, 143));
        g.drawRoundRect(t.x, y, t.width, 4, 4, 4);
    }

    @Override
    public void paintThumb(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle r = thumbRect;
        int d = Math.min(r.width, r.height) - 2;
        g2.setColor(slider.isEnabled() ? new Color(88, 99, 105) : new Color(186, 186, 186));
        g2.fillOval(r.x + (r.width - d) / 2, r.y + (r.height - d) / 2, d, d);
    }

    @Override
    public void paintFocus(Graphics g) {
    }
}
