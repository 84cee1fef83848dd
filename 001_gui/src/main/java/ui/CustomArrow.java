package ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The combo box arrow: a grey triangle on a white ground, with no button frame.
 */
public class CustomArrow extends BasicArrowButton {

    public CustomArrow(int direction) {
        super(direction, Color.WHITE, Color.WHITE, new Color(141, 141, 142), Color.WHITE);
        setBorder(null);
        setContentAreaFilled(false);
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        int size = Math.min(getHeight() / 3, getWidth() / 3);
        paintTriangle(g, (getWidth() - size) / 2, (getHeight() - size) / 2, size, getDirection(), isEnabled());
    }
}
