/*
 * Table cell editor that edits values as text in one shared JTextField. A key listener built from
 * the given limit and name is attached to that field. The field is enabled when editing starts and
 * disabled when it stops, and the edited value is the field's text. When the block flag is set,
 * each start of editing stores the current time in MainWindow.moveToMainScreenTime.
 */
package gui;

import clientapp.MainWindow;

import enums.StandardError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import utils.Logger;
import utils.ValidationAdapter;

public class DescriptionCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * One field is reused for every cell this editor edits.
     */
    JComponent component = new JTextField();
    boolean checkBlocked = false;

    public DescriptionCellEditor(int limit, String name) {
        checkBlocked = false;
        setKeyEditor(limit, name);
    }
    
    public DescriptionCellEditor(int limit, boolean block, String name) {
        checkBlocked = block;
        setKeyEditor(limit, name);
    }
    
    private void setKeyEditor(int limit, String name) {
        component.addKeyListener(new ValidationAdapter((JTextComponent) component, limit, name));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        ((JTextField) component).setText(value.toString());
        component.setFont(new Font("Arial", 1, 10));
        component.setForeground(new Color(88, 99, 105));
        component.setBorder(BorderFactory.createLineBorder(new Color(129, 128, 128), 1));
        return component;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // Editing is allowed for any event. The field is re-enabled here because stopCellEditing
        // disables it.
        component.setEnabled(true);
        if(checkBlocked){
            MainWindow.moveToMainScreenTime = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        // The superclass fires editing-stopped so the table reads getCellEditorValue. This method
        // then reports success in every case.
        super.stopCellEditing();
        component.setEnabled(false);
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        // On any exception, the error is logged and an empty string is stored as the cell value.
        try {
            return ((JTextField) component).getText();
        } catch (Exception e) {
            Logger.log(StandardError.MARKING, e);
            return "";
        }
    }
}
