/*
 * Paints a JButton with a vertical two-color gradient, optionally with the top or bottom corners
 * cut, and swaps that gradient while the mouse hovers or presses. The constructors copy the given
 * colors into a live pair, which paintComponent reads, and a saved pair, which is kept as given.
 * The inner mouse listener overwrites the live pair on enter and press and copies the saved pair
 * back on exit and release. It also flips the text color on press and restores it on release
 * through the shared foreground field.
 */
package gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * This class enables gradient JButtons
 */
public class GradientButton extends JButton {

    /**
     * Live gradient colors read by paintComponent; the listener replaces them during hover and
     * press.
     */
    private Color startColor = new Color(178, 178, 178);
    private Color endColor = new Color(131, 131, 131);

    /**
     * Colors given at construction, used to restore the live pair and to choose the pressed
     * colors.
     */
    private Color oldStart;
    private Color oldEnd;

    private boolean round = false;
    private boolean upRound = false;
    private boolean downRound = false;

    private Color foreground;

    public GradientButton(String name, ImageIcon icon, Color startColor, Color endColor) {
        super(name, icon);
        init(startColor, endColor);
    }
    
    public GradientButton(String name, ImageIcon icon, Color startColor, Color endColor, boolean upRound, boolean downRound) {
        super(name, icon);
        this.upRound = upRound;
        this.downRound = downRound;
        init(startColor, endColor);
    }
    
    private void init (Color startColor, Color endColor){
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        // Without this the superclass would paint its own background over the gradient.
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    @Override
    protected void paintComponent(Graphics g) {

        int h = getHeight();
        int w = getWidth();
        // The gradient runs from startColor at y = -1 to endColor at y = h, so for a 23-pixel-high
        // button it blends over 24 rows.
        GradientPaint gp = new GradientPaint(0, -1, startColor, 0, h, endColor);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(gp);
        if (!round) {
            // With no rounding the whole bounds are filled; if both upRound and downRound are set,
            // the upRound branch wins.
            if (!upRound && !downRound) {
                g2d.fill(new Rectangle(w, h));
            } else if (upRound) {
                // Top-left and top-right corners are cut by two pixels and the bottom corners stay
                // square; for w = 100 the top edge runs from x = 2 to x = 97.
                int[] xPoints = {2, w - 3, w - 2, w - 1, w - 1, 0, 0, 1};
                int[] yPoints = {0, 0, 1, 2, h - 1, h - 1, 2, 1};
                g2d.fillPolygon(xPoints, yPoints, xPoints.length);
            } else if (downRound) {
                // Mirror of the above: square top corners, and bottom corners cut from (w-1, h-3)
                // to (w-3, h-1) and from (2, h-1) to (0, h-3).
                int[] xPoints = {0, w - 1, w - 1, w - 1, w - 3, 2, 0, 0, 0};
                int[] yPoints = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
                g2d.fillPolygon(xPoints, yPoints, xPoints.length);
            }
        } else {
            int[] xPoints = {2, w - 3, w - 1, w - 1, w - 3, 2, 0, 0, 2};
            int[] yPoints = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
            g2d.fillPolygon(xPoints, yPoints, xPoints.length);
        }

        // Runs after the fill so the text and icon are drawn over the gradient.
        super.paintComponent(g);
    }

    private class ClickedListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            startColor = oldStart;
            endColor = oldEnd;
            GradientButton.this.repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (startColor.equals(new Color(250, 250, 250))) {
                startColor = new Color(207, 207, 207);
                endColor = new Color(181, 181, 181);
            } else {
                if (startColor.equals(new Color(239, 239, 239))) {
                    startColor = new Color(208, 208, 208);
                    endColor = new Color(176, 176, 176);
                } else {
                    startColor = new Color(207, 207, 207);
                    endColor = new Color(155, 155, 155);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            startColor = oldStart;
            endColor = oldEnd;
            setForeground(foreground);
            GradientButton.this.repaint();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Saves the text color first so mouseReleased can restore it, then turns white text
            // dark and any other color white.
            foreground = getForeground();
            if (!foreground.equals(Color.WHITE)) {
                setForeground(Color.WHITE);
            } else {
                setForeground(new Color(51, 51, 51));
            }
            // Pressed colors are picked from the saved start color, not the hover colors; a saved
            // start color matching none of the three keeps the current live colors.
            if (oldStart.equals(new Color(250, 250, 250))) {
                startColor = new Color(201, 201, 201);
                endColor = new Color(152, 152, 152);
            } else {
                if (oldStart.equals(new Color(239, 239, 239))) {
                    startColor = new Color(184, 184, 184);
                    endColor = new Color(155, 155, 155);
                } else if (oldStart.equals(new Color(130, 130, 130))) {
                    startColor = new Color(221, 221, 221);
                    endColor = new Color(204, 204, 204);
                }
            }
        }
    }
}
