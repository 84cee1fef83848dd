/*
 * Renders Boolean table cells as centered checkbox icons, reusing one checkbox component for every
 * cell.
 */
package ui;

import clientapp.MainWindow;

import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CheckboxRenderer extends JCheckBox implements TableCellRenderer {
    private final ImageIcon check, uncheck;

    public CheckboxRenderer() {
        check = new ImageIcon("pic" + File.separatorChar + "checkS.png");
        uncheck = new ImageIcon("pic" + File.separatorChar + "uncheckS.png");
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
        setText("");
        setIcon(uncheck);
        setSelectedIcon(check);
        // The value must be a non-null Boolean, since any other value fails the cast or the
        // unboxing. isSelected and focus are ignored, so row selection does not change the look.
        setSelected((Boolean) value);
        // Nothing here re-enables the component, so once serv64 is true, every cell drawn
        // afterwards stays disabled.
        if (MainWindow.serv64) {
            setEnabled(false);
        }
        return this;
    }
}
