package utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;

/**
 * Copies table content to the system clipboard.
 */
public class Copier {

    /**
     * Copies the text of the selected cell; nothing when no cell is selected.
     */
    public static void copyTableCell(JTable table) {
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        if (row < 0 || column < 0) {
            return;
        }
        Object value = table.getValueAt(row, column);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(value == null ? "" : value.toString()), null);
    }
}
