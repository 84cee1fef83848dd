/*
 * Draws a one-pixel outline with cut corners around a component as error feedback. Plain fields
 * get the whole outline in color. In combo mode the outer outline is gray, and a colored outline
 * runs around everything left of the rightmost 20 pixels.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * This is the class for invalid border. It gives the user a visual feedback about 
 * invalid input.
 */
public class InvalidBorder extends RoundBorder {
    
    protected Color color = Color.RED;
    
    private boolean combo = false;
    
    InvalidBorder(){
    
    }
    
    InvalidBorder(boolean combo) {
        this.combo = combo;
    }
    
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {

        // Shifts the origin so the point arrays below use coordinates relative to the border's own
        // corner.
        g.translate(x, y);

        int[] xPoints = {2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1};
        int[] yPoints = {0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1};
        if (!combo) {
            g.setColor(color);
        } else {
            g.setColor(new Color(143, 143, 143));
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.drawPolygon(xPoints, yPoints, xPoints.length);
        
        if(combo) {
            // The colored outline stops at w - 20, so the right part keeps its gray frame; the two
            // short strokes after it redraw the right-hand corners in a lighter gray.
            int[] xPoints2 = {2, w - 20, w - 20, 2, 1, 0, 0, 1};
            int[] yPoints2 = {0, 0, h - 1, h - 1, h - 2, h - 3, 2, 1};
            g.setColor(color);
            g2.drawPolygon(xPoints2, yPoints2, xPoints2.length);
            g.setColor(new Color(186, 186, 186));
            int[] xPointsUp = {w - 2, w - 1};
            int[] yPointsUp = {0, 1};
            int[] xPointsDown = {w - 1, w - 2};
            int[] yPointsDown = {h - 2, h - 1};
            g2.drawPolygon(xPointsUp, yPointsUp, xPointsUp.length);
            g2.drawPolygon(xPointsDown, yPointsDown, xPointsDown.length);
        }
    }
}
