/*
 * Icon button that paints its own white background with the two right-hand corners clipped and a
 * light gray outline on the top, right and bottom edges, then lets JButton draw the icon on top.
 */
package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CalendarButton  extends JButton {

    CalendarButton(){
        super(null, new ImageIcon("pic"+ File.separatorChar +"calendar.png"));
        setContentAreaFilled(false);
        setPreferredSize(new Dimension(24,20));
    }
    @Override
    protected void paintComponent(Graphics g) {
        int h=getHeight();
        int w=getWidth();

        Graphics2D g2=(Graphics2D)g;
        g2.setColor(Color.WHITE);
        // For w=24 and h=20, the shape runs from (0,0) to (21,0), slants to (23,2), descends to
        // (23,17), and slants back to (21,19).
        int[] xx = {0,w-3,w-1,   w-1,w-3,0,0 },
                yy = {0, 0, 2, h-3,h-1,h-1,0};
        g2.fillPolygon(xx, yy, xx.length);
        g2.setColor(new Color(187,187,187));

        g.drawLine(0,0,w-3,0);
        g.drawLine(w-3,0,w-1,2);
        g.drawLine(w-1,2,w-1,h-3);
        g.drawLine(w-1,h-3,w-2,h-2);
        g.drawLine(w-2,h-2,w-3,h-1);
        g.drawLine(w-3,h-1,0,h-1);

        setBorder(null);
        super.paintComponent(g);
    }
}
