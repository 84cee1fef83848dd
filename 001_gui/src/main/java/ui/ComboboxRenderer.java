package ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A language entry: the name with its flag, names[i] taking pics[i].
 */
public class ComboboxRenderer extends JLabel implements ListCellRenderer<String> {
    private final ImageIcon[] pics;
    private final String[] names;

    public ComboboxRenderer(ImageIcon[] pics, String[] names) {
        this.pics = pics;
        this.names = names;
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        setText(value);
        setIcon(null);
        for (int i = 0; names != null && pics != null && i < names.length && i < pics.length; i++) {
            if (names[i].equals(value)) {
                setIcon(pics[i]);
            }
        }
        setFont(list.getFont());
        setBackground(isSelected ? new Color(220, 228, 236) : Color.WHITE);
        setForeground(new Color(88, 99, 105));
        return this;
    }
}
