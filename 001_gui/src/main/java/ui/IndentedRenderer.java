/*
 * Renders combo box list cells as labels with a five-pixel left indent, a white background and a
 * fixed grey text colour, centring the text unless it is built with false.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * 用于封装下拉框绘图函数
 * 
 */
public class IndentedRenderer extends BasicComboBoxRenderer {

	private boolean center = true;

	/**
	 * 设置内容是否居中，默认居中
	 */
	public IndentedRenderer() {

	}

	/**
	 * 设置内容是否居中
	 * 
	 * @param centerFlag
	 *            表示是否居中
	 */
	public IndentedRenderer(boolean centerFlag) {
		this.center = centerFlag;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value,
				index, isSelected, cellHasFocus);
		// The empty border gives every cell a 5-pixel left indent.
		lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// Disabled lists get light grey, or blue for the focused cell.
		if (list.isEnabled()) {
			setBackground(Color.WHITE);
		} else {
			if (!cellHasFocus) {
				setBackground(new Color(228, 228, 228));
			} else {
				setBackground(Color.BLUE);
			}
		}
		return lbl;
	}

	/**
	 * Runs on every paint and resets the background to white, overriding the colour chosen in
	 * getListCellRendererComponent.
	 */
	public void paint(Graphics g) {
		setBackground(Color.WHITE);
		setForeground(new Color(88, 99, 105));
		if (center) {
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		super.paint(g);
	}

}
