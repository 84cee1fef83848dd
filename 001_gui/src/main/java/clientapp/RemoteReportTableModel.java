/*
 * Adapts a list of RemoteReportEntry objects to a four-column Swing table of date, device,
 * description and result label. Headers come from MainWindow.language, with the second one
 * switching to another text when reportType is -1, and setLanguage rebuilds them. setDataVector
 * replaces and sorts the rows, then modelChanged refreshes the headers, fires a structure change
 * and calls MainWindow.resetRemoteHeader.
 */
package clientapp;

import gui.Translatable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import reports.RemoteReportEntry;

public class RemoteReportTableModel extends AbstractTableModel implements Translatable {

    LinkedList<RemoteReportEntry> data;
    /**
     * Shared by all instances.
     */
    public static DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    int reportType;

    private final String[] columnNames = {
        MainWindow.language[75],
        MainWindow.language[77],
        MainWindow.language[78],
        MainWindow.language[191]
    };

    public RemoteReportTableModel(LinkedList<RemoteReportEntry> data, int reportType) {
        this.data = data;
        this.reportType = reportType;
        columnNames[1] = reportType == -1 ? MainWindow.language[101] : MainWindow.language[77];
    }
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        RemoteReportEntry entry = data.get(row);
        switch (col) {
            case 0:
                // A date of 0 shows as blank; other dates pass through
                // serverSettings.localTimeMillis before formatting.
                return (entry.date != 0) ? df.format(new Date(MainWindow.serverSettings.localTimeMillis(entry.date))) : "";
            case 1:
                return Objects.requireNonNullElse(entry.IMEI, "");
            case 2:
                // Empty descriptions are filled in and stored back in the entry: entryType 0 gets
                // language[400], others an empty string.
                if (entry.description == null || entry.description.isEmpty())
                    entry.description = (entry.entryType == 0) ? MainWindow.language[400] : "";
                return entry.description;
            case 3:
                return RemoteReportEntry.getResultLabel(entry.entryType, entry.result);
            default:
                return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int c) {
        // Column classes come from the first row's values, or Object when there are no rows.
        return data.isEmpty() ? Object.class : getValueAt(0, c).getClass();
    }

    public void setDataVector (LinkedList<RemoteReportEntry> data) {
        this.data = data;
        // The list passed in is sorted in place by date, oldest first.
        this.data.sort(Comparator.comparingLong(x -> x.date));
        modelChanged();
    }

    public LinkedList<RemoteReportEntry> getData() {
        return data;
    }

    protected void modelChanged() {
        setLanguage(MainWindow.language);
        // A structure change rather than a data change, so the table picks up the refreshed
        // headers.
        fireTableStructureChanged();
        MainWindow.resetRemoteHeader();
    }

    @Override
    public void setLanguage(String[] language) {
        columnNames[0] = language[75];
        columnNames[1] = (reportType == -1 ? language[101] : language[77]);
        columnNames[2] = language[78];
        columnNames[3] = language[191];
    }
}
