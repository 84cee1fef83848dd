/*
 * Restyles a tabbed pane so unselected tabs get a light vertical gradient inside a gray frame, the
 * selected tab is filled dark blue with white text, and the strip right of the last tab is painted
 * to match. Painting methods share state across calls. paintTabBackground records tab 0's x in
 * startX and the latest tab rectangle in shape, and the last-tab fill, paintTabBorder and
 * paintFocusIndicator read them. This depends on each tab's background being painted before its
 * border and focus, and on tab 0 being painted before the last tab.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

public class CustomTabbedPaneUI extends BasicTabbedPaneUI {


    private Color selectColor;
    private Rectangle shape;
    /**
     * Holds tab 0's x from the latest background paint; it is added to the pane width wherever
     * fills and lines are stretched to the right edge.
     */
    private int startX=0;
    /**
     * When true, the tab at index 2 gets a red title unless that tab is disabled.
     */
    private boolean red=false;

    public CustomTabbedPaneUI(){

    }
    public CustomTabbedPaneUI(boolean red){
        this.red=red;
    }

    /**
     * Always yields the default, non-red instance.
     */
    public static ComponentUI createUI(JComponent c) {

        return new CustomTabbedPaneUI();
    }

    protected void installDefaults() {
        super.installDefaults();

        selectColor = new Color(22,74, 138);

        highlight=new Color(225,232, 234);
        lightHighlight = new Color(225,232, 234);
        shadow= new Color(225,232, 234);
        darkShadow= new Color(225,232, 234);
        // All four bevel colors get one light tone, so the inherited content border is drawn in a
        // single uniform color.
        tabAreaInsets.right = 18;
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        Graphics2D g2D = (Graphics2D) g;

        if (isSelected){
            // The selected tab is filled at its exact bounds. Unselected tabs grow 2 px up and
            // right, and tab 0 also grows 2 px left, reaching under the frame drawn in
            // paintTabBorder.
            shape= new Rectangle(x, y, w, h);
        }else{
            if (tabIndex!=0)
                shape= new Rectangle(x, y - 2, w+2, h+2);
            else
                shape= new Rectangle(x - 2, y - 2, w+2, h+2);
        }


        if (isSelected) {
            g2D.setColor(selectColor);
        }
        else{
            // The gradient is cyclic and anchored at y=0 of the graphics space rather than at the
            // tab's y, repeating every h+2 px.
            GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(254,254,254),0 , h+2, new Color(235, 235, 235), true);
            g2D.setPaint(gradientPaint);
        }

        g2D.fill(shape);

        // With several rows, a translucent black overlay darkens tabs by row: the run index minus
        // one goes to getAlphaBlack, so run 0 gets alpha 0 and run 3 gets 50+10*2=70.
        if (runCount > 1) {
            g2D.setColor(getAlphaBlack(getRunForTab(tabPane.getTabCount(), tabIndex) - 1));
            g2D.fill(shape);
        }

        if (tabIndex==0) startX=x;

        // fill the empty strip to the right of the last tab
        if (tabIndex == tabPane.getTabCount() - 1 && !isSelected) {
            GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(254, 254, 254), 0, h + 2, new Color(235, 235, 235), true);
            g2D.setPaint(gradientPaint);
            Rectangle rec;
            // The width runs from the tab's right edge to startX plus the pane width. For example,
            // startX 2, a 400 px pane and a tab ending at 300 give 102 px.
            rec = new Rectangle(x + w + 1, y - 2, (startX + tabPane.getWidth()) - (x + w), h + 2);
            g2D.fill(rec);
        } else if (tabIndex == tabPane.getTabCount() - 1 && isSelected) {
            GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(254, 254, 254),0 , h+2, new Color(235, 235, 235), true);
            g2D.setPaint(gradientPaint);
            Rectangle rec;
            // In the selected case, the strip starts 1 px lower and is 5 px shorter and narrower,
            // so it sits between the top and bottom lines that paintTabBorder draws for a selected
            // last tab.
            rec = new Rectangle(x + w+1, y +1, (startX + tabPane.getWidth()) - (x + w)-5, h-5);
            g2D.fill(rec);
        }

    }




    protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
        g.setFont(font);

        View v = getTextViewForTab(tabIndex);

        // A non-null View means the title is HTML, which paints itself, so the colors chosen below
        // are skipped.
        if (v != null) {
            v.paint(g, textRect);
        } else {
            int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);

            // The colors are checked in order: disabled gray first, then red for index 2 when red
            // is set, then dark gray for unselected tabs, and white otherwise.
            if (!tabPane.isEnabledAt(tabIndex)) {
                g.setColor(new Color(141,142,143));
            } else if ((tabIndex==2)&&red) {
                g.setColor(Color.RED);
            }else if (!isSelected) {
                g.setColor(new Color(88,99,105));
            }
            else
                g.setColor(Color.WHITE);
            // Selected titles are drawn 2 px lower than unselected ones.
            if (isSelected) {
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,
                        textRect.x - 1, textRect.y + metrics.getAscent() + 2);
            } else {
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,
                        textRect.x -1, textRect.y + metrics.getAscent());
            }

        }

    }


    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
        int altTab = 20;

        int inclTab=3;

        // Adds 23 px to the basic width of every tab.
        return altTab + inclTab + super.calculateTabWidth(tabPlacement,
                tabIndex, metrics);
    }

    @Override
    protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
        // Only top and bottom placements get the 4 extra px of height.
        if (tabPlacement == LEFT || tabPlacement == RIGHT) {
            return super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
        }

        int anchoFocoH = 4;
        return anchoFocoH + super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
    }



    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        g.setColor(new Color(157,157,157));


        // Unselected tabs get a frame 3 px left and 2 px above their bounds, enclosing the
        // enlarged background area.
        if (!isSelected) {
            g.drawLine(x - 3, y - 2, x - 3, y + h - 1);
            g.drawLine(x - 3, y + h - 1, x + w + 1, y + h - 1);
            g.drawLine(x + w + 1, y + h - 1, x + w + 1, y - 2);
            g.drawLine(x + w + 1, y - 2, x - 3, y - 2);

        }

        // For the last tab, the horizontal lines extend right by startX plus the pane width to
        // frame the filler strip; Swing clips whatever falls past the component.
        if (tabIndex == tabPane.getTabCount() - 1 && isSelected) {
            g.drawLine(x, y, x + startX + tabPane.getWidth(), y);
            g.drawLine(x, y + h - 3, x + (startX + tabPane.getWidth()), y + h - 3);
        } else if (tabIndex == tabPane.getTabCount() - 1) {
            g.drawLine(x - 3, y - 2, (x-3) +startX + tabPane.getWidth(), y - 2);
            g.drawLine(x - 1, y + h - 1, (x-1) + (startX + tabPane.getWidth()), y + h - 1);

        }
        // Unselected tab 0 gets a second vertical line at x-2, matching its background, which was
        // widened to the left.
        if (tabIndex == 0&&!isSelected)
            g.drawLine(x - 2, y - 2, x - 2, y + h - 1);

    }


    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // shape still holds the rectangle set by paintTabBackground for this same tab, so the
        // focus box follows the selected tab's fill bounds.
        if (tabPane.hasFocus() && isSelected) {
            g.setColor(UIManager.getColor("ScrollBar.thumbShadow"));

            g.drawRect(shape.x, shape.y,shape.width,shape.height);

        }
    }
    /**
     * Below 0, alphaPur gives full transparency; from 0 to 7 it maps to 50+10*n, and anything
     * above 7 is capped at 120.
     */
    private Color getAlphaBlack(int alphaPur) {
        int alpha = 0;

        if (alphaPur >= 0) {
            alpha = 50 + ((alphaPur>7) ? 70 : 10 * alphaPur);
        }

        return new Color(0, 0, 0, alpha);
    }

}
