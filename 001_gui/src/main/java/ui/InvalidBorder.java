/*
 * Draws a rounded outline around a component: all red by default. In combo mode it draws a grey
 * outer outline plus a red outline around the area left of the last 20 pixels.
 */
package ui;

import gui.RoundBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class InvalidBorder extends RoundBorder {
	protected Color color = Color.RED;
	private boolean combo = false;

	public InvalidBorder() {
		super();
	}

	public InvalidBorder(boolean combo) {
		super();
		this.combo = combo;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.translate(x, y);
		// Twelve points cut each corner diagonally by two pixels.
		int[] xx = { 2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1 };
		int[] yy = { 0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1 };
		if (!combo) {
			g.setColor(color);
		} else {
			g.setColor(new Color(143, 143, 143));
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.drawPolygon(xx, yy, xx.length);
		// The red inner outline stops at x=w-20; e.g. for w=100 its right edge is x=80.
		if (combo) {
			int[] xx1 = { 2, w - 20, w - 20, 2, 1, 0, 0, 1 };
			int[] yy1 = { 0, 0, h - 1, h - 1, h - 2, h - 3, 2, 1 };
			g.setColor(color);
			g2.drawPolygon(xx1, yy1, xx1.length);
			// The two-point polygons redraw the short diagonals at the right-hand corners in a
			// lighter grey.
			g.setColor(new Color(186, 186, 186));
			int[] xxx = { w - 2, w - 1 };
			int[] yyy = { 0, 1 };
			int[] x1 = { w - 1, w - 2 };
			int[] y1 = { h - 2, h - 1 };
			g2.drawPolygon(xxx, yyy, xxx.length);
			g2.drawPolygon(x1, y1, x1.length);
		}

	}
}
