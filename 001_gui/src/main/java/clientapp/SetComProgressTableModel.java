/*
 * Tracks progress for a batch of devices. Each row is a String array whose first element is
 * matched as the IMEI and whose third and fourth hold state and file name. all counts the rows
 * added and complete counts the updState calls flagged complete.
 */
package clientapp;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class SetComProgressTableModel extends AbstractTableModel {

    /**
     * Holds the caller's list, so addData also changes that list.
     */
    private final ArrayList<String[]> data;
    private final String[] columnNames = {
            MainWindow.language[22],
            MainWindow.language[78],
            MainWindow.language[26],
            MainWindow.language[325]};

    public int complete = 0;
    public int all;

    public SetComProgressTableModel(ArrayList<String[]> data) {
        this.data = data;
        all = data.size();
    }

    public void addData(ArrayList<String[]> data) {
        this.data.addAll(data);
        all += data.size();
        fireTableDataChanged();
    }

    public void updState(String imei, String state, String fileName, boolean complete) {
        int ind = 0;
        for(int i=0; i<data.size(); i++)
        {
            // The last matching row wins; with no match, ind stays 0 and row 0 is updated.
            if(data.get(i)[0].equals(imei)) ind = i;
        }
        data.get(ind)[2] = state;
        data.get(ind)[3] = fileName;
        // Each flagged call counts, even a repeat for the same IMEI.
        if(complete) this.complete++;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return data.size();
    }
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        String val = data.get(rowIndex)[columnIndex];
        // Null cells show as empty text.
        if(val == null) return "";
        return val;
    }

}
