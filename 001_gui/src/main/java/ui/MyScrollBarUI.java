/*
 * Restyles the Metal scroll bar. The thumb is held at 24 pixels thick and filled with a
 * light-to-grey gradient inside a rounded outline. The track gets a faint gradient with edge
 * lines. Both arrow buttons are GradientButtons whose icons load from the pic folder, resolved
 * against the working directory.
 */
package ui;

import gui.RoundBorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class MyScrollBarUI extends MetalScrollBarUI {

	@Override
	protected void setThumbBounds(int x, int y, int width, int height) {
		// The thickness across the bar is forced to 24 pixels whatever the layout computed; the
		// position and length are kept.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
			super.setThumbBounds(x, y, 24, height);
		else
			super.setThumbBounds(x, y, width, 24);

	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
		// Disabled scroll bars show no thumb.
		if (!c.isEnabled()) {
			return;
		}
		// Makes the polygon coordinates relative to the thumb; the last line undoes this so later
		// painting is not offset.
		g.translate(r.x, r.y);
		Color startColor = new Color(252, 252, 252);
		Color endColor = new Color(207, 207, 207);
		GradientPaint gp;
		// The gradient runs across the thumb's thickness: left to right when vertical, top to
		// bottom when horizontal.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
			gp = new GradientPaint(0, 0, startColor, r.width, 0, endColor);
		else
			gp = new GradientPaint(0, 0, startColor, 0, r.height, endColor);
		int w = r.width;
		int h = r.height;
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(gp);
		// Corners are cut by two pixels and the right side ends at x=w-2; e.g. for w=24 the right
		// edge is x=22.
		int[] xx = { 2, w - 4, w - 3, w - 2, w - 2, w - 3, w - 4, 2, 1, 0, 0, 1 };
		int[] yy = { 0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1 };
		g2d.fillPolygon(xx, yy, xx.length);
		g2d.setColor(new Color(161, 164, 167));
		g2d.drawPolygon(xx, yy, xx.length);
		g.translate(-r.x, -r.y);
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
		Graphics2D g2 = (Graphics2D) g;
		// The gradient is anchored at x=0 and x=r.width in component coordinates, not at r.x.
		g2.setPaint(new GradientPaint(0, 0, new Color(240, 240, 240), r.width, 0, new Color(253, 253, 253)));
		g.fillRect(r.x, r.y, r.width - 1, r.height);
		g.setColor(new Color(187, 190, 192));
		// Vertical bars get lines on both long sides, starting 2 pixels above the track;
		// horizontal bars get only a top line.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			g.drawLine(r.x, r.y - 2, r.x, r.y + r.height);
			g.drawLine(r.x + r.width - 1, r.y - 2, r.x + r.width - 1, r.y + r.height);
		} else
			g.drawLine(r.x - 2, r.y, r.x + r.width, r.y);
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		ImageIcon ic;
		// The orientation argument is not read; the icon follows the scroll bar's own orientation.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
			ic = new ImageIcon("pic" + File.separatorChar + "scroll-down.png");
		else
			ic = new ImageIcon("pic" + File.separatorChar + "scroll-right.png");
		// The two booleans go to GradientButton and RoundBorder in the same order, and
		// createDecreaseButton reverses them.
		GradientButton jb = new GradientButton(null, ic, new Color(186, 188, 189), new Color(148, 150, 153), false,
				true);
		jb.setMargin(new Insets(-2, -2, -2, -2));
		jb.setBorder(new RoundBorder(new Color(171, 172, 174), false, true));
		// Fixed at 23 by 21 and not focusable, so clicking an arrow leaves keyboard focus where it
		// was.
		jb.setPreferredSize(new Dimension(23, 21));
		jb.setFocusable(false);
		return jb;
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		ImageIcon ic;
		// As in createIncreaseButton, the icon follows the scroll bar's orientation: up for
		// vertical, left for horizontal.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL)
			ic = new ImageIcon("pic" + File.separatorChar + "scroll-up.png");
		else
			ic = new ImageIcon("pic" + File.separatorChar + "scroll-left.png");
		GradientButton jb = new GradientButton(null, ic, new Color(186, 188, 189), new Color(148, 150, 153), true,
				false);
		jb.setMargin(new Insets(-2, -2, -2, -2));
		jb.setBorder(new RoundBorder(new Color(171, 172, 174), true, false));
		jb.setPreferredSize(new Dimension(23, 21));
		jb.setFocusable(false);
		return jb;
	}
}
