/*
 * A Swing border that draws a one-pixel outline with cut corners, rounding all four corners, only
 * the top pair or only the bottom pair, according to two flags. With both flags false it draws
 * nothing. Static helpers let text-field UIs fill a rounded background in the component's state
 * colour, optionally keeping the right half square.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class RoundBorder implements Border {
    /**
     * Protected so subclasses can change the outline colour.
     */
    protected Color color = new Color(143, 143, 143);
    /**
     * The lighter tone is drawn across each corner diagonal to soften the cut in the fully rounded
     * case.
     */
    private final Color halfColor = new Color(186, 186, 186);
    private boolean downRound = true;
    private boolean upRound = true;

    public RoundBorder() {
    }

    public RoundBorder(Color color) {
        this.color = color;
    }

    public RoundBorder(Color color, boolean upRound, boolean downRound) {
        this.color = color;
        this.upRound = upRound;
        this.downRound = downRound;
    }

    /**
     * Zero insets leave the content area untouched; callers add padding with a compound empty
     * border, as the dialogs do.
     */
    @Override
    public Insets getBorderInsets(Component c) {
        int horizontalInset = 0;
        int verticalInset = 0;
        return new Insets(verticalInset, horizontalInset, verticalInset, horizontalInset);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // Moves the origin to the border's corner so the point arrays can use offsets from 0 to
        // w-1 and h-1.
        g.translate(x, y);
        if (upRound && downRound){
            // Each corner is cut through two points, so the top-left corner goes from (1,1) to
            // (2,0). For w = 100 and h = 21, the top edge runs from (2,0) to (97,0) and the right
            // edge from (99,2) to (99,18).
            int[] xx = {2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1};
            int[] yy = {0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);
            g.setColor(halfColor);
            g.drawLine(0, 1, 1, 0);
            g.drawLine(w - 2, 0, w - 1, 1);
            g.drawLine(w - 1, h - 2, w - 2, h - 1);
            g.drawLine(1, h - 1, 0, h - 2);
        } else if (upRound){
            // Only the top corners are cut; the bottom corners are the square points (w-1,h-1) and
            // (0,h-1).
            int[] xx = {2, w - 3, w - 2, w - 1, w - 1, 0, 0, 1};
            int[] yy = {0, 0, 1, 2, h - 1, h - 1, 2, 1};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);
        } else if (downRound){
            // The top edge is square, and each bottom corner is cut by a single diagonal, for
            // example from (w-1,h-3) to (w-3,h-1).
            int[] xx = {0, w - 1, w - 1, w - 1, w - 3, 2, 0, 0, 0};
            int[] yy = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);
        }
    }

    public static void paintBackground(JTextComponent component, Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The caller's colour is kept unless the field is read-only (light grey). Disabled is
        // tested second, so a field that is both read-only and disabled gets the darker grey.
        if (!(component.isEditable())) g2.setColor(new Color(248, 248, 248));
        if (!component.isEnabled()) g2.setColor(new Color(228, 228, 228));
        g2.fill(new RoundRectangle2D.Double(0.0, 0.0, component.getWidth() - 1, component.getHeight() - 1, 3.0, 3.0));
    }

    /**
     * A field followed by a calendar button keeps its right edge square, so the two join.
     */
    public static void paintBackground(JTextComponent component, Graphics g, boolean calendar) {
        paintBackground(component, g);
        if (calendar) {
            // Paints over the right half's rounded corners in the current fill colour. For width
            // 120 and height 20 this fills x 60 to 118, matching the rounded rectangle's right
            // edge at width - 1.
            g.fillRect(component.getWidth() / 2, 0, component.getWidth() - 1 - component.getWidth() / 2, component.getHeight() - 1);
        }
    }
}
