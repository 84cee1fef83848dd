package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import ui.GradientButton;

/**
 * Shows a table column as buttons. A click runs the action with the model row as its command.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

    private final JTable table;
    private final Action action;
    private final JButton renderButton;
    private final JButton editButton;
    private Object editorValue;

    /**
     * @param add true for the approving (green) style, false for the rejecting (red) one
     */
    public ButtonColumn(JTable table, Action action, int column, boolean add) {
        this.table = table;
        this.action = action;
        Color start = add ? new Color(225, 242, 214) : new Color(246, 222, 222);
        Color end = add ? new Color(160, 204, 138) : new Color(214, 150, 150);
        renderButton = new GradientButton("", null, start, end, true);
        editButton = new GradientButton("", null, start, end, true);
        editButton.setFocusPainted(false);
        editButton.addActionListener(this::buttonPressed);
        TableColumn tc = table.getColumnModel().getColumn(column);
        tc.setCellRenderer(this);
        tc.setCellEditor(this);
    }

    private void buttonPressed(ActionEvent e) {
        int row = table.convertRowIndexToModel(table.getEditingRow());
        fireEditingStopped();
        action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }
}
