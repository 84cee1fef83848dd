/*
 * Presents GPRS session entries as a nine-column table, plus one extra summary row at the bottom
 * that shows a label, total traffic and total connection time. The caller supplies the totals
 * alongside the list, and setDataVector replaces all three together. Cell values turn zero fields
 * into blanks and timestamps into text through the shared date format, and session lengths go
 * through formatTimeLength. Header texts are filled by WriteExcel.fillGPRSHeaders, after which the
 * last column is overwritten from the language array.
 */
package clientapp;

import gui.Translatable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.GPRSReportEntry;
import reports.WriteExcel;

public class GPRSTableModel extends AbstractTableModel implements Translatable {

    private final String[] columnNames = {MainWindow.language[116], MainWindow.language[160],
        MainWindow.language[117], MainWindow.language[131], MainWindow.language[95],
        MainWindow.language[128], MainWindow.language[118], MainWindow.language[134],
        MainWindow.language[387]};

    private ArrayList<GPRSReportEntry> gprs;
    private final static DateFormat dt = RemoteReportTableModel.df;
    /**
     * Total traffic shown in the summary row; allTime is a duration in milliseconds, formatted by
     * formatTimeLength.
     */
    private long allTraffic;
    private long allTime;

    public GPRSTableModel(ArrayList<GPRSReportEntry> gprs, long allTraffic, long allTime) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
    }

    protected long getAllTraffic() {
        return allTraffic;
    }

    protected long getAllTime() {
        return allTime;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // One more than the list size, to hold the summary row, so an empty list still yields one
        // row.
        return gprs.size() + 1;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Index gprs.size() is the summary row, where only columns 0, 7 and 8 carry content.
        if (row == gprs.size()) {
            switch (col) {
                case 0:
                    return MainWindow.language[388];
                case 7:
                    return allTraffic;
                case 8:
                    return formatTimeLength(allTime);
                default:
                    return "";
            }
        }
        GPRSReportEntry entry = gprs.get(row);
        switch (col) {
            case 0: //signal quality
                return GPRSReportEntry.getSignalLabel(entry.signal) + " (" + entry.signal + ")";
            case 1: //balance
                return entry.balance == 0 ? "" : entry.balance;
            case 2: //connected
                return entry.connected == 0L ? "" : dt.format(new Date(entry.connected));
            case 3: //sim
                return entry.sim;
            case 4: //firm 
                // Shown as "firm.revision"; for example, firm 5 with revision 12 gives "5.12", and
                // a firm of 0 is blank.
                return entry.firm == 0 ? "" : (entry.firm + "." + entry.revision);
            case 5: //build
                return entry.build;
            case 6: //disconnected
                return entry.disconnected == 0L ? "" : dt.format(new Date(entry.disconnected));
            case 7: //traffic
                return entry.traffic == 0 ? "" : entry.traffic;
            case 8: //time length
                // Needs both timestamps; for example, connected 1000 and disconnected 3726000 give
                // 3725000 ms, shown as "01:02:05".
                if (entry.connected != 0L && entry.disconnected != 0L) {
                    long l = entry.disconnected - entry.connected;
                    return formatTimeLength(l);
                }
                return "";
        }
        return "";
    }

    /**
     * Splits the millis into hours, minutes and seconds by integer division, padding each to two
     * digits; hours are not capped, so 90000000 ms gives "25:00:00", and a leftover under one
     * second is dropped.
     */
    public static String formatTimeLength(long millis) {
        long h = millis / (60 * 60 * 1000);
        long m = (millis - h * (60 * 60 * 1000)) / (60 * 1000);
        long s = (millis - h * (60 * 60 * 1000) - m * (60 * 1000)) / 1000L;
        return (h < 10 ? "0" + h : (h + ""))
                + ":" + ((m < 10 ? "0" + m : (m + "")))
                + ":" + ((s < 10 ? "0" + s : (s + "")));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Row 0 always exists because of the summary row, so the class comes from the first entry
        // or, with no entries, from the summary row.
        if (getValueAt(0, column) == null) {
            return String.class;
        }
        return getValueAt(0, column).getClass();
    }

    /**
     * Takes allTime before allTraffic, the reverse of the constructor's parameter order.
     */
    public void setDataVector(ArrayList<GPRSReportEntry> gprs, long allTime, long allTraffic) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
        fireTableDataChanged();
    }

    public ArrayList<GPRSReportEntry> getData() {
        return gprs;
    }

    public void modelChanged() {
        setLanguage(MainWindow.language);
        fireTableStructureChanged();
        SwingUtilities.invokeLater(MainWindow::resetGPRSHeader);
    }

    @Override
    public void setLanguage(String[] language) {
        // fillGPRSHeaders writes into this array in place; column 8 is set afterwards, so it
        // overrides whatever that call put there.
        WriteExcel.fillGPRSHeaders(columnNames);
        columnNames[8] = language[387];
    }
}
