/*
 * Paints a vertical gradient from startColor at the top to endColor at the bottom, and can cut the
 * corners at the top, the bottom or both by one pixel and outline that shape in a grey border
 * colour. The constructors set the colours, corner flags and border shade, and copy the colours
 * into oldStart and oldEnd. When a listener is requested, ClickedListener swaps in darker greys on
 * hover or press and restores the saved colours on exit or release. It repaints after each change
 * so paintComponent picks up the current colours.
 */
package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * 具有渐变效果的JPanel实现
 * 
 */
public class GradientPanel extends JPanel {
	/** 起始颜色 */
	public Color startColor;
	/** 结束颜色 */
	public Color endColor;
	/**
	 * Colours given at construction; the listener copies these back into startColor and endColor
	 * after a hover or press.
	 */
	public Color oldStart;
	public Color oldEnd;
	
	/**
	 * 上角是否做成圆角
	 */
	private boolean roundUp = false;
	/**
	 * 下角是否做成圆角
	 */
	private boolean roundDown = false;
	/**
	 * Outline shades; only the constructors taking lightBorder pick one into border, and it is
	 * drawn only when a corner is rounded.
	 */
	private final Color borderColor=new Color(160,159,159);
	private final Color lightBorderColor=new Color(185,189,189);
	private Color border;
	/**
	 * Uses the default near-white to grey gradient with the given corner and border choices.
	 */
	public GradientPanel(boolean roundUp, boolean roundDown, boolean lightBorder) {
		this(new Color(253,253,253),new Color(211,211,211),roundUp,roundDown,lightBorder);
	}
	public GradientPanel(boolean roundUp, boolean roundDown, boolean lightBorder, boolean mouse) {
		this(new Color(253,253,253),new Color(211,211,211),roundUp,roundDown,lightBorder,mouse);
	}
	
	public GradientPanel(Color startColor, Color endColor,boolean roundUp, boolean roundDown, boolean lightBorder) {
		this.startColor = startColor;
		this.endColor = endColor;
		oldStart=startColor;
		oldEnd=endColor;
		this.roundUp=roundUp;
		this.roundDown=roundDown;
		if (lightBorder)
			border=lightBorderColor;
		else
			border=borderColor;
	}

	public GradientPanel(Color startColor, Color endColor, boolean roundUp, boolean roundDown, boolean lightBorder, boolean mouse) {
		this.startColor = startColor;
		this.endColor = endColor;
		oldStart=startColor;
		oldEnd=endColor;
		this.roundUp=roundUp;
		this.roundDown=roundDown;
		if (lightBorder)
			border=lightBorderColor;
		else
			border=borderColor;
		// Only when mouse is true does the panel react to hover and press.
		if (mouse)
			addMouseListener(new ClickedListener());
	}

	public GradientPanel() {
		this(new Color(178, 181, 182), new Color(205,206,207));
	}

	public GradientPanel(Color startColor, Color endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
		oldStart=startColor;
		oldEnd=endColor;
	}

	/**
	 * The argument is not read; this overload only picks a different light grey gradient.
	 */
	public GradientPanel(boolean modem) {
		this.startColor = new Color(208, 209, 211);
		this.endColor = new Color(241,241,241);
		oldStart=startColor;
		oldEnd=endColor;
	}

	@Override
	protected void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    int h = getHeight();
	    int w = getWidth();
	    // The gradient varies along y only: startColor at y=0 and endColor at y=h.
	    GradientPaint gp = new GradientPaint(0, 0, startColor, 0, h, endColor);
	    // 获得 2D 的 Paint
	    if (g instanceof Graphics2D) {
	        final Graphics2D g2d = (Graphics2D) g;
	        g2d.setPaint(gp);
	        if (!roundUp&&!roundDown)
	        	// 填充背景
	        	g2d.fillRect(0, 0, w, h);
	        else if (roundUp&&roundDown){
	        	// Octagon with each corner cut by one pixel; for w=10, h=6 the points are
	        	// (0,1),(1,0),(8,0),(9,1),(9,4),(8,5),(1,5),(0,4).
	        	int[] x={0,1,w-2,w-1,w-1,w-2,1,0};
	        	int[] y={1,0,0,1,h-2,h-1,h-1,h-2};
	        	g2d.fillPolygon(x, y, x.length);
	            // Any Swing border is removed so the drawn outline is the only edge.
	            this.setBorder(null);
	            g2d.setColor(border);
	            // The outline is drawn edge by edge, and the closing edge from the last point back
	            // to the first follows the loop.
	            for (int i=0;i<x.length-1;i++){
	    			g2d.drawLine(x[i], y[i], x[i+1], y[i+1]);
	            }
	    		g2d.drawLine(x[x.length-1], y[y.length-1], x[0], y[0]);
	        }
	        else if (roundUp){
	        	// Only the top corners are cut; the bottom edge runs straight along y=h-1.
	        	int[] x={0,1,w-2,w-1,w-1,0};
	        	int[] y={1,0,0,1,h-1,h-1};
	        	g2d.fillPolygon(x, y, x.length);
	            this.setBorder(null);
	            g2d.setColor(border);
	            for (int i=0;i<x.length-1;i++){
	    			g2d.drawLine(x[i], y[i], x[i+1], y[i+1]);
	            }
	    		g2d.drawLine(x[x.length-1], y[y.length-1], x[0], y[0]);
	        }
	        else{
	        	// Only the bottom corners are cut; the top edge runs straight along y=0.
	        	int[] x={0,w-1,w-1,w-2,1,0};
	        	int[] y={0,0,h-2,h-1,h-1,h-2};
	        	g2d.fillPolygon(x, y, x.length);
	            this.setBorder(null);
	            g2d.setColor(border);
	            for (int i=0;i<x.length-1;i++){
	    			g2d.drawLine(x[i], y[i], x[i+1], y[i+1]);
	            }
	    		g2d.drawLine(x[x.length-1], y[y.length-1], x[0], y[0]);
	        }
	    }
	}
	
	private class ClickedListener implements MouseListener {

		@Override
		public void mouseEntered(MouseEvent e) {
			// Hover darkens the panel only while the current start colour is the default
			// (253,253,253).
			if (GradientPanel.this.startColor.equals(new Color(253,253,253))){
			GradientPanel.this.startColor = new Color(207, 207, 207);
			GradientPanel.this.endColor= new Color(181,181,181);
			GradientPanel.this.repaint();			
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			GradientPanel.this.startColor = oldStart;
			GradientPanel.this.endColor = oldEnd;
			GradientPanel.this.repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Tests oldStart rather than startColor because a hover may already have changed
			// startColor; the press shade is darker than the hover shade.
			if (oldStart.equals(new Color(253,253,253))){
			GradientPanel.this.startColor = new Color(201, 201, 201);
			GradientPanel.this.endColor= new Color(152,152,152);
			GradientPanel.this.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Release restores the saved colours even if the pointer is still over the panel.
			GradientPanel.this.startColor = oldStart;
			GradientPanel.this.endColor = oldEnd;
			GradientPanel.this.repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}
		
	}
}
