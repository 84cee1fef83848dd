/*
 * Button that paints its own vertical gradient background in one of four outlines and shifts its
 * gradient and text color on hover and press. The constructors set the current colors and remember
 * them in oldStart and oldEnd. An inner mouse listener swaps in hover or pressed shades and
 * restores the remembered ones on release or exit, and paintComponent draws whatever colors are
 * current.
 */
package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class GradientButton extends JButton {

    private Color startColor = new Color(178,178,178);
    private Color endColor=new Color(131,131,131);
    /**
     * These are the base colors that mouseReleased and mouseExited restore.
     */
    private Color oldStart;
    private Color oldEnd;
    private boolean round=false;
    private boolean upRound=false;
    private boolean downRound=false;
    /**
     * The text color is saved at press so that release can put it back.
     */
    private Color foreground;


    /**
     * Same setup as init, but leaves every shape flag false, which gives a plain rectangle.
     */
    public GradientButton(String text, ImageIcon ii, Color startColor,Color endColor){
        super(text, ii);
        this.startColor=startColor;
        this.endColor=endColor;
        oldStart=startColor;
        oldEnd=endColor;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());

    }
    public GradientButton(String text, ImageIcon ii, Color startColor,Color endColor,boolean round){
        super(text, ii);
        this.round=round;
        init(startColor, endColor);

    }
    public GradientButton(String text, ImageIcon ii, Color startColor,Color endColor,boolean upRound,boolean downRound){
        super(text, ii);
        this.upRound=upRound;
        this.downRound=downRound;
        init(startColor,endColor);
    }
    private void init(Color startColor,Color endColor){
        this.startColor=startColor;
        this.endColor=endColor;
        oldStart=startColor;
        oldEnd=endColor;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }


    @Override
    protected void paintComponent(Graphics g) {
        int h=getHeight();
        int w=getWidth();

        GradientPaint gradientPaint = new GradientPaint(0,-1,startColor,0,h,endColor);

        Graphics2D graphics2D = (Graphics2D)g;
        graphics2D.setPaint(gradientPaint);

        // round wins over the other flags, and upRound is checked before downRound, so setting
        // both gives the top-clipped shape.
        if (!round){
            if (!upRound&&!downRound)
                graphics2D.fill(new Rectangle(w,h));

            else if (upRound){
                // Clips the two top corners by 2 px and leaves the bottom square.
                int[] xx = { 2, w-3,w-2,w-1,   w-1,0,  0, 1},
                        yy = { 0, 0, 1, 2, h-1,h-1,2,1};
                graphics2D.fillPolygon(xx, yy, xx.length);
            }else if (downRound){
                int[] xx = {0, w-1,w-1,w-1,w-3, 2, 0,0,0},
                        yy = {0, 0, 2, h-3, h-1,h-1,h-3,2,0};

                graphics2D.fillPolygon(xx, yy, xx.length);
            }
        }else {

            // Clips all four corners.
            int[] xx = { 2, w-3,w-1,   w-1,w-3,2,   0, 0, 2},
                    yy = { 0, 0, 2, h-3,h-1,h-1,h-3, 2,0};
            graphics2D.fillPolygon(xx, yy, xx.length);
        }

        super.paintComponent(g);
    }
    private class ClickedListener implements MouseListener{


        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            foreground = getForeground();

            // Flips the text between white and dark gray, so a white label turns dark while
            // pressed and any other color turns white.
            if (!foreground.equals(Color.WHITE))
                setForeground(Color.WHITE);
            else
                setForeground(new Color(51, 51, 51));
            // Pressed shades depend on the base color; a base other than these three keeps the
            // hover colors set by mouseEntered.
            if (oldStart.equals(new Color(250, 250, 250))) {
                startColor = new Color(201, 201, 201);
                endColor = new Color(152, 152, 152);
            } else if (oldStart.equals(new Color(239, 239, 239))) {
                startColor = new Color(184, 184, 184);
                endColor = new Color(155, 155, 155);
            } else if (oldStart.equals(new Color(130, 130, 130))) {
                startColor = new Color(221, 221, 221);
                endColor = new Color(204, 204, 204);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Restores the base colors even if the pointer is still inside, so hover shades return
            // only on the next enter. For example, a 250-gray base enters as 207/181, presses to
            // 201/152, and releases back to its base.
            startColor=oldStart;
            endColor=oldEnd;
            setForeground(foreground);
            repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Tests the current start color, not oldStart; any other value, including a base
            // outside these two, falls through to the 207/155 pair.
            if (startColor.equals(new Color(250, 250, 250))) {
                startColor=new Color(207,207,207);
                endColor=new Color(181,181,181);
            } else if (startColor.equals(new Color(239, 239, 239))) {
                startColor = new Color(208,208,208);
                endColor = new Color(176,176,176);
            } else {
                startColor=new Color(207,207,207);
                endColor=new Color(155,155,155);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            startColor=oldStart;
            endColor=oldEnd;
            repaint();
        }
    }
}
