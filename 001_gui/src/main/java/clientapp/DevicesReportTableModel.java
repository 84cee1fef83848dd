/*
 * Adapts a list of device report entries into an eleven-column Swing table whose headers and many
 * cell texts come from the shared MainWindow.language array. getValueAt turns each entry's raw
 * fields into display text: dates are shifted into local time, action codes and flags become
 * translated words, and nulls become empty strings. setValueAt reverses the same mappings when a
 * cell is written and then notifies listeners. The entry list is held by reference, so
 * setDataVector swaps it wholesale and getData hands it out directly. On a language switch,
 * modelChanged rewrites the header array in place, fires a structure change and queues a header
 * reset on the event thread.
 */
package clientapp;

import enums.StandardError;

import gui.Translatable;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.DevicesReportEntry;

import utils.Logger;

public class DevicesReportTableModel extends AbstractTableModel implements Translatable {

    /**
     * Header order must match the column cases in getValueAt, setValueAt and setLanguage; the
     * array reference is final, but setLanguage overwrites its elements.
     */
    private final String[] columnNames = {MainWindow.language[75], MainWindow.language[76],
        MainWindow.language[77], MainWindow.language[78], MainWindow.language[208],
        MainWindow.language[207], MainWindow.language[80], MainWindow.language[101],
        MainWindow.language[102], MainWindow.language[95], MainWindow.language[128]};

    private ArrayList<DevicesReportEntry> data;
    /**
     * Reuses the date format of RemoteReportTableModel, so both tables render and parse dates with
     * the same pattern.
     */
    private final static DateFormat dt = RemoteReportTableModel.df;

    public DevicesReportTableModel(ArrayList<DevicesReportEntry> data) {
        this.data = data;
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
        DevicesReportEntry entry = data.get(row);
        switch (col) {
            case 0: //date 
                // A zero timestamp means "no date" and is shown blank rather than as the epoch.
                if (entry.date == 0L) {
                    return "";
                }
                // The stored value is in server time; localTimeMillis converts it for display, and
                // setValueAt converts back with serverTimeMillis.
                return dt.format(new Date(MainWindow.serverSettings.localTimeMillis(entry.date)));
            case 1:
                // Action codes 0, 1 and 2 map to language entries 82, 83 and 84; any other code
                // shows blank, and setValueAt maps those same three texts back.
                switch (entry.action) {
                    case 0:
                        return MainWindow.language[82];
                    case 1:
                        return MainWindow.language[83];
                    case 2:
                        return MainWindow.language[84];
                    default:
                        return "";
                }
            case 2: //IMEI
                return Objects.requireNonNullElse(entry.IMEI, "");
            case 3: //Description
                // The literal text "null" is blanked the same way as a real null.
                return entry.description == null || entry.description.equals("null") ? "" : entry.description;
            case 4: //Type
                // The tc65 flag takes precedence, then a non-empty devType, then a fallback label;
                // for example, tc65 false with devType "" gives language[190].
                if (entry.tc65) {
                    return MainWindow.language[189];
                } else if (entry.devType != null && !entry.devType.isEmpty()) {
                    return entry.devType;
                } else {
                    return MainWindow.language[190];
                }
            case 5: //Connection
                // false selects language[36] and true selects language[35]; setValueAt accepts
                // only these two texts and ignores anything else.
                if (!entry.type) {
                    return MainWindow.language[36];
                } else {
                    return MainWindow.language[35];
                }
            case 6: //IP address / COM port
                return entry.address;
            case 7: //Phone 1
                return entry.phone1 == null || entry.phone1.isEmpty() ? "" : entry.phone1;
            case 8: //Phone 2
                return entry.phone2 == null || entry.phone2.isEmpty() ? "" : entry.phone2;
            case 9: //Firm.Rev
                return Objects.requireNonNullElse(entry.firmRev, "");
            case 10: //Build
                return Objects.requireNonNullElse(entry.build, "");
        }
        // Reached only for a column index outside 0 to 10.
        return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The class comes from the first row's value, so it follows whatever getValueAt returns
        // there. With no rows or no value there, the default class is used.
        Object value = data.isEmpty() ? null : getValueAt(0, column);
        return value == null ? super.getColumnClass(column) : value.getClass();
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case 0: //date
                try {
                    // Parses the displayed text with the shared format and converts the local
                    // millis back to server time; unparseable text is logged and the date reset to
                    // 0, which getValueAt then shows blank.
                    data.get(row).date = MainWindow.serverSettings.serverTimeMillis(dt.parse(value.toString()).getTime());
                } catch (ParseException e) {
                    Logger.log(StandardError.DATA, e);
                    data.get(row).date = 0L;
                }
                break;
            case 1:
                // Text matching none of the three action labels leaves the action unchanged.
                if (value.toString().equals(MainWindow.language[82])) {
                    data.get(row).action = 0;
                } else if (value.toString().equals(MainWindow.language[83])) {
                    data.get(row).action = 1;
                } else if (value.toString().equals(MainWindow.language[84])) {
                    data.get(row).action = 2;
                }
                break;
            case 2: //IMEI
                data.get(row).IMEI = value.toString();
                break;
            case 3: //Description
                data.get(row).description = value.toString();
                break;
            case 4: //Type
                // Only the exact string "0" clears the flag; any other text sets it.
                data.get(row).tc65 = !value.toString().equals("0");
                break;
            case 5: //Connection
                if (value.toString().equals(MainWindow.language[35])) {
                    data.get(row).type = true;
                } else if (value.toString().equals(MainWindow.language[36])) {
                    data.get(row).type = false;
                }
                break;
            case 6: //IP address / COM port
                data.get(row).address = value.toString();
                break;
            case 7: //Phone 1
                data.get(row).phone1 = value.toString();
                break;
            case 8: //Phone 2
                data.get(row).phone2 = value.toString();
                break;
            case 9: //Firm.Rev
                data.get(row).firmRev = value.toString();
                break;
            case 10: //Build
                data.get(row).build = value.toString();
                break;
        }
        // Fired for every column, including when an unknown text left the field unchanged.
        fireTableCellUpdated(row, col);
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to it show in the table.
     */
    public void setDataVector(ArrayList<DevicesReportEntry> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public ArrayList<DevicesReportEntry> getData() {
        return data;
    }

    /**
     * Headers are rewritten before fireTableStructureChanged so the rebuilt columns pick up the
     * new names; the header reset is deferred to the event queue.
     */
    protected void modelChanged() {
        setLanguage(MainWindow.language);
        fireTableStructureChanged();
        SwingUtilities.invokeLater(MainWindow::resetDevicesReportHeader);
    }

    @Override
    public void setLanguage(String[] language) {
        columnNames[0] = language[75];
        columnNames[1] = language[76];
        columnNames[2] = language[77];
        columnNames[3] = language[78];
        columnNames[4] = language[208];
        columnNames[5] = language[207];
        columnNames[6] = language[80];
        columnNames[7] = language[101];
        columnNames[8] = language[102];
        columnNames[9] = language[95];
        columnNames[10] = language[128];
    }
}
