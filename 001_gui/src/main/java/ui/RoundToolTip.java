/*
 * Tooltip that paints itself as a gradient-filled shape with cut corners and a grey outline, with
 * lighter diagonal strokes that soften each corner. It places the owner's tooltip text 10 pixels
 * from the left and centres it vertically. Nothing is painted when the owner's text is null or
 * blank.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class RoundToolTip extends JToolTip {
    protected Color color = new Color(143, 143, 143);
    /**
     * Colour of the one-pixel diagonal strokes drawn across the four outline corners.
     */
    private final Color halfColor = new Color(186, 186, 186);

    @Override
    public void paint(Graphics g) {
        String text = getComponent().getToolTipText();
        if (text != null && text.trim().length() > 0) {
            Component parent = getParent();
            if (parent != null) {
                if (parent instanceof JComponent) {
                    JComponent jparent = (JComponent) parent;
                    // The popup container is made non-opaque so its background does not show
                    // through the cut corners.
                    if (jparent.isOpaque()) {
                        jparent.setOpaque(false);
                    }
                }
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaint(new GradientPaint(0, 0, new Color(253, 253, 253), 0, getHeight(), new Color(232, 232, 232)));
            int w = getWidth();
            int h = getHeight();
            // Fill outline with the two left corners clipped: for w=100, h=20 the points run
            // (2,0),(99,0),(99,19),(2,19),(0,17),(0,2) and back to (2,0).
            int[] XX = new int[]{2, w - 1, w - 1, 2, 0, 0, 2};
            int[] YY = new int[]{0, 0, h - 1, h - 1, h - 3, 2, 0};

            g2.fillPolygon(XX, YY, XX.length);
            int cHeight = getComponent().getHeight();
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(getForeground());
            // The baseline centres the text within the smaller of the tooltip height and the
            // owner's height.
            if (cHeight > getHeight()) {
                g2.drawString(text, 10, (getHeight() + fm.getAscent()) / 2);
            } else {
                g2.drawString(text, 10, (cHeight + fm.getAscent()) / 2);
            }

            int[] X = new int[]{2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1};
            int[] Y = new int[]{0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1};
            g2.setColor(color);
            g2.drawPolygon(X, Y, X.length);

            // These strokes use the original g, not g2, so they are drawn without antialiasing.
            g.setColor(halfColor);
            g.drawLine(0, 1, 1, 0);
            g.drawLine(w - 2, 0, w - 1, 1);
            g.drawLine(w - 1, h - 2, w - 2, h - 1);
            g.drawLine(1, h - 1, 0, h - 2);

            g2.dispose();
        }
    }
}
