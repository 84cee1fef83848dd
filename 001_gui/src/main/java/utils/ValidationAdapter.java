package utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Cancels a typed character when the field is already at maxLen (-1: no limit) or when the
 * character does not match oneCharRegex (null: any character).
 */
public class ValidationAdapter extends KeyAdapter {
    private final JTextComponent component;
    private final int maxLen;
    private final String oneCharRegex;

    public ValidationAdapter(JTextComponent component, int maxLen, String oneCharRegex) {
        this.component = component;
        this.maxLen = maxLen;
        this.oneCharRegex = oneCharRegex;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (Character.isISOControl(c) || c == KeyEvent.CHAR_UNDEFINED) {
            return;
        }
        String selected = component.getSelectedText();
        int length = component.getText().length() - (selected == null ? 0 : selected.length());
        if ((maxLen >= 0 && length >= maxLen) || (oneCharRegex != null && !String.valueOf(c).matches(oneCharRegex))) {
            e.consume();
        }
    }
}
