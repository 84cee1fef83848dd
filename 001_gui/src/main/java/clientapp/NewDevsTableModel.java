/*
 * Tracks pending new devices awaiting approval and shows them in the third tab, with add and
 * reject buttons. All state is static: _rows holds one Object[] per device in column order, devs
 * maps each IMEI to its latest Device, and hiddenIms marks rows whose description has been
 * replaced by a status text. setData merges each incoming device list into that state and nulls
 * out rows for devices with status 0 or above, compacting them only when no single-row edit is
 * under way. It then refreshes the table on the event thread, restoring selection and scroll
 * position. hideRow and abortRow swap a row's description between a status text and the device's
 * own, also on the event thread.
 */
package clientapp;

import channelserver.Device;

import enums.StandardError;

import gui.ButtonColumn;
import gui.Translatable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import utils.Logger;

public class NewDevsTableModel extends AbstractTableModel implements Translatable {

    /**
     * While true, isCellEditable returns false for every cell.
     */
    public static boolean editingTypeConnectionFlag = false;
    /**
     * Static, so every instance shares it, and each constructor call replaces it for all of them.
     */
    private static ArrayList<Object[]> _rows = new ArrayList<>();
    /**
     * IMEI to replacement description for hidden rows; setData rebuilds it, keeping only IMEIs
     * that come through its main loop.
     */
    private static Map<String, String> hiddenIms = new HashMap<>();
    /**
     * IMEI to Device; isCellEditable and abortRow look rows up here, so each shown row is expected
     * to have an entry.
     */
    private static final ConcurrentHashMap<String, Device> devs = new ConcurrentHashMap();
    /**
     * setData only ever raises this value, taking the larger of the old value and the highest
     * restored row.
     */
    public static int selectedRow = -1;

    public NewDevsTableModel(ArrayList<Object[]> l) {
        _rows = l;
    }

    private final String[] columns = {MainWindow.language[22], MainWindow.language[220],
        MainWindow.language[206], MainWindow.language[221], MainWindow.language[46],
        MainWindow.language[188], MainWindow.language[455], MainWindow.language[180],
        MainWindow.language[4]};

    /**
     * Indexes into both each row array and columns; they must match the header order in columns
     * and setLanguage.
     */
    public static int IMEI_COLUMN = 0;
    public static int PASSWORD_COLUMN = 1;
    public static int DESCRIPTION_COLUMN = 2;
    public static int CONNECTION_TYPE_COLUMN = 3;
    public static int ADDRESS_COLUMN = 4;
    public static int DEVICE_TYPE_COLUMN = 5;
    public static int BLOCK_COLUMN = 6;
    public static int ADD_COLUMN = 7;
    public static int REJECT_COLUMN = 8;

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return _rows.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    protected void hideRow(int row, boolean hideToCur) {
        // Runs later on the event thread, so the row index is resolved then; if rows have shrunk
        // by that time, the IndexOutOfBoundsException is caught and logged.
        SwingUtilities.invokeLater(() -> {
            try {
                // Saves the description currently in the cell into the Device first, so abortRow
                // can restore it.
                devs.get(_rows.get(row)[IMEI_COLUMN].toString()).setDescription((String) getValueAt(row, DESCRIPTION_COLUMN));
                // hideToCur true picks language[446] and false picks language[447], the same texts
                // setData uses for status -3 and -4.
                _rows.get(row)[DESCRIPTION_COLUMN] = MainWindow.language[446 + (hideToCur ? 0 : 1)];
                hiddenIms.put(_rows.get(row)[IMEI_COLUMN].toString(), _rows.get(row)[DESCRIPTION_COLUMN].toString());
                Logger.log("Hide " + _rows.get(row)[IMEI_COLUMN].toString());
                fireTableDataChanged();
                if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.log(StandardError.SYSTEM, e);
                if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                }
            }
        });
    }


    @Override
    public Object getValueAt(int row, int column) {
        // An out-of-range row or a negative column yields null instead of an exception.
        return row >= 0 && column >= 0 && row < _rows.size() ? _rows.get(row)[column] : null;
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the description, connection type, address and the two button columns can be edited,
        // and only while the device is not blocked and no type edit is pending; the IMEI must be
        // present in devs.
        if (row >= 0 && row < _rows.size() && column != IMEI_COLUMN
                && column != PASSWORD_COLUMN && column != DEVICE_TYPE_COLUMN
                && column != BLOCK_COLUMN && !getDevice(getValueAt(row, IMEI_COLUMN).toString()).isBlocked()
                && !editingTypeConnectionFlag) {
            // The address is editable only when the row's connection-type value is true, and a
            // hidden row is never editable.
            return (column != ADDRESS_COLUMN ? true : (boolean) getValueAt(row, CONNECTION_TYPE_COLUMN))
                    && !hiddenIms.containsKey(_rows.get(row)[IMEI_COLUMN].toString());
        }
        return false;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Connection type is forced to Boolean so JTable renders it as a check box; other columns
        // take their class from row 0.
        if (column == CONNECTION_TYPE_COLUMN) {
            return Boolean.class;
        }
        return getValueAt(0, column).getClass();
    }

    /**
     * Collects ports of all IP devices in devs, including devices kept there without a refreshed
     * row; duplicates are kept.
     */
    public List<Integer> getPorts() {
        List<Integer> ports = new ArrayList();
        for (Device dev : devs.values()) {
            if (dev.isIp()) {
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    public void setData(List<Device> devices) {
        // Records the selected IMEIs before rows change, so the selection can be restored by IMEI
        // after indexes shift.
        Set<String> imeiSelected = new HashSet();
        for (int row : MainWindow.newDevsTable.getSelectedRows()) {
            if (0 <= row && row < _rows.size()) {
                imeiSelected.add(_rows.get(row)[IMEI_COLUMN].toString());
            }
        }

        Map<String, String> tmpSet = new HashMap();
        // Devices that have left the pending state but are still blocked by this user and tracked
        // locally are unblocked in the database first.
        devices.forEach(device -> {
            if (device.getStatus() > -1 && device.isBlockedByMe() && devs.containsKey(device.getImei())) {
                device.setBlocked(0L);
                DBHelper.unblockDevice(device.getImei(), MainWindow.user_name);
            }
        });

        // Maps each current row's IMEI to its index; Collectors.toMap throws on a duplicate key,
        // so each IMEI must appear in _rows at most once.
        AtomicInteger i = new AtomicInteger();
        Map<String, Integer> imeisRows = _rows.stream()
                .map(x -> new AbstractMap.SimpleEntry<>(x, i.getAndIncrement()))
                .collect(Collectors.toMap(p -> p.getKey()[IMEI_COLUMN].toString(),
                        AbstractMap.SimpleEntry::getValue));

        for (Device device : devices) {
            // Status -3 or -4 marks a device about to be acted upon; -3 later shows language[446]
            // and -4 shows language[447].
            boolean deviceWouldAction = device.getStatus() == -4 || device.getStatus() == -3;
            Device locDevice = getDevice(device.getImei());
            //remove approved, accepted or rejected devices
            if (device.getStatus() > -1 || (deviceWouldAction && locDevice == null)) {
                // The row is set to null instead of removed, so the other indexes in imeisRows
                // stay valid for the rest of the loop.
                devs.remove(device.getImei());
                Integer index = imeisRows.remove(device.getImei());
                if (index != null) {
                    _rows.set(index, null);
                }
                continue;
            }

            //find imei in the table rows
            int row = imeisRows.getOrDefault(device.getImei(), -1);

            //device blocked by me: keep it without touching its row
            if (device.isBlockedByMe() && !deviceWouldAction) {
                // The device is stored, but its row keeps its old values, and because it never
                // reaches tmpSet, its hidden state is dropped.
                devs.put(device.getImei(), device);
                continue;
            }

            //abort editing if it on that row is in progress            
            if ((device.isBlocked() && row >= 0 && MainWindow.newDevsTable.getEditingRow() == row) || deviceWouldAction) {
                // Cancels the edit and replaces the description with a status text: 446 or 447 for
                // a pending action, 456 for a blocked row being edited.
                MainWindow.newDevsTable.editingCanceled(null);
                device.setDescription(MainWindow.language[deviceWouldAction ? ((device.getStatus() == -3) ? 446 : 447) : 456]);
            }

            // Hidden state carries forward only for devices that reach this point in the loop.
            String description = hiddenIms.get(device.getImei());

            if (description != null) {
                tmpSet.put(device.getImei(), description);
            }

            // When MainWindow.addModem() returns false, devs is emptied and the loop stops,
            // leaving any rows already written in place.
            if (!MainWindow.addModem()) {
                NewDevsTableModel.this.devs.clear();
                break;
            }
            // Builds the row in column order; an empty device type shows as "ATM2". The block
            // marker is "B" for blocked or pending-action devices, "E" when this device is
            // DeviceTableModel.blockedDevice and blocked by this user, and "O" otherwise.
            Object[] o = new Object[]{device.getImei(),
                device.getPassword(),
                device.getDescription(),
                device.isIp(),
                device.getAddress().toString(),
                device.getDevType().isEmpty() ? "ATM2" : device.getDevType(), //if device type unknown then assume it is ATM2
                device.isBlocked() || deviceWouldAction ? "B"
                : device.isBlockedByMe() && DeviceTableModel.blockedDevice != null && DeviceTableModel.blockedDevice.getImei().equals(device.getImei()) ? "E" : "O",
                MainWindow.language[180],
                MainWindow.language[4]
            };
            // New IMEIs are appended at the end, and known ones are overwritten at their existing
            // index.
            if (row < 0) {
                _rows.add(o);
            } else {
                _rows.set(row, o);
            }

            // A pending-action device keeps the already-tracked instance, marking it blocked
            // instead of replacing it; locDevice is non-null here because the null case was
            // removed earlier in the loop.
            if (!deviceWouldAction) {
                NewDevsTableModel.this.devs.put(device.getImei(), device);
            } else {
                locDevice.setBlocked("SU".hashCode());
            }
        }
        // IMEIs that did not pass through the loop lose their hidden status here.
        hiddenIms = tmpSet;
        int eRow = MainWindow.newDevsTable.getEditingRow();
        // Cleanup runs unless the panel is visible and exactly one row is selected and being
        // edited; in that case nulled rows stay, so the editing row's index does not shift.
        if (!MainWindow.newDevsPanel.isVisible() || eRow == -1 || MainWindow.newDevsTable.getSelectedRows().length != 1
                || MainWindow.newDevsTable.getSelectedRow() != eRow) {
            MainWindow.newDevsTable.editingStopped(null);
            _rows.removeIf(Objects::isNull);
            // ConcurrentHashMap permits removal while iterating its entry set.
            for (Map.Entry<String, Device> e : devs.entrySet()) {
                String k = e.getKey();
                Device v = e.getValue();
                if (v.getStatus() > -1) {
                    devs.remove(k);
                }
            }
        }
        if (!devs.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                MainWindow.jTabbedPane1.setEnabledAt(2, true);
                synchronized (MainWindow.newDevsTable) {
                    // The scroll position is read before fireTableDataChanged and restored
                    // afterwards, because the refresh can move the viewport.
                    int scroll = MainWindow.jScrollPane3.getVerticalScrollBar().getValue();
                    fireTableDataChanged();
                    if (MainWindow.addModem()) {
                        // The button renderers and editors are attached again after each data
                        // change.
                        new ButtonColumn(MainWindow.newDevsTable, HostConnection.addAction, ADD_COLUMN, true);
                        new ButtonColumn(MainWindow.newDevsTable, HostConnection.rejAction, REJECT_COLUMN, false);
                    }
                    MainWindow.newDevsTable.clearSelection();
                    List<Integer> rows = new ArrayList();
                    int sRow = -1;
                    // Restores the selection by IMEI at the rows' new indexes.
                    for (int row : getRows(imeiSelected)) {
                        rows.add(row);
                        sRow = Math.max(sRow, row);
                    }
                    selectedRow = Math.max(sRow, selectedRow);
                    MainWindow.selectRows(MainWindow.newDevsTable, rows);
                    MainWindow.jScrollPane3.getVerticalScrollBar().setValue(scroll);
                }
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).clear();
                MainWindow.jTabbedPane1.setEnabledAt(2, false);
                if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                }
            });
        }

    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= _rows.size()) {
            return;
        }
        // The block column stores a marker: "blockedByMe" becomes "E", an empty string becomes
        // "O", and anything else becomes "B".
        if (columnIndex == BLOCK_COLUMN) {
            switch (value.toString()) {
                case "blockedByMe":
                    _rows.get(rowIndex)[columnIndex] = "E";
                    break;
                case "":
                    _rows.get(rowIndex)[columnIndex] = "O";
                    break;
                default:
                    _rows.get(rowIndex)[columnIndex] = "B";
                    break;
            }
        } else {
            _rows.get(rowIndex)[columnIndex] = value;
            // Only connection type and address changes notify listeners; other columns change
            // without an event.
            if (columnIndex == CONNECTION_TYPE_COLUMN) {
                fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
            }
            if (columnIndex == ADDRESS_COLUMN) {
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }
    }

    private List<Integer> getRows(Collection<String> imeis) {
        List<Integer> l = new ArrayList();
        for (int i = 0; i < _rows.size(); i++) {
            if (_rows.get(i) != null && imeis.contains(_rows.get(i)[IMEI_COLUMN].toString())) {
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the IMEI is absent.
     */
    protected int getRow(String imei) {
        for (int i = 0; i < _rows.size(); i++) {
            if (_rows.get(i)[IMEI_COLUMN].equals(imei)) {
                return i;
            }
        }
        return -1;
    }

    public Device getDevice(String imei) {
        return devs.get(imei);
    }

    protected void modelChanged() {
        setLanguage(MainWindow.language);
        fireTableStructureChanged();
        MainWindow.resetNewDevsHeader();
    }

    /**
     * Restores the description saved in devs and unhides the row; with revertAddress set, it also
     * restores connection type and address. A negative row is ignored at once, while a stale index
     * is caught later and logged.
     */
    public void abortRow(int row, boolean revertAddress) {
        if (row < 0) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try {
                String imei = _rows.get(row)[IMEI_COLUMN].toString();
                _rows.get(row)[DESCRIPTION_COLUMN] = devs.get(imei).getDescription();
                hiddenIms.remove(imei);
                if (revertAddress) {
                    _rows.get(row)[CONNECTION_TYPE_COLUMN] = devs.get(imei).isIp();
                    _rows.get(row)[ADDRESS_COLUMN] = devs.get(imei).getAddress().toString();
                }
                fireTableDataChanged();
            } catch (IndexOutOfBoundsException e) {
                Logger.log(StandardError.SYSTEM, e);
                if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                }
            }
        });
    }

    public void clear() {
        // All three collections are static, so this empties the state seen by every instance.
        devs.clear();
        _rows.clear();
        hiddenIms.clear();
        fireTableDataChanged();
    }

    /**
     * Case-sensitive substring match over IMEI, description, address and device type; the break
     * adds each row at most once.
     */
    public List<Integer> search(String search) {
        List<Integer> list = new ArrayList();
        for (int i = 0; i < _rows.size(); i++) {
            for (int j : List.of(IMEI_COLUMN, DESCRIPTION_COLUMN, ADDRESS_COLUMN, DEVICE_TYPE_COLUMN)) {
                if (_rows.get(i)[j].toString().contains(search)) {
                    list.add(i);
                    break;
                }
            }
        }
        return list;
    }

    @Override
    public void setLanguage(String[] language) {
        // Writes by the column constants, so each header stays aligned with its index.
        columns[IMEI_COLUMN] = language[22];
        columns[PASSWORD_COLUMN] = language[220];
        columns[DESCRIPTION_COLUMN] = language[206];
        columns[CONNECTION_TYPE_COLUMN] = language[221];
        columns[ADDRESS_COLUMN] = language[46];
        columns[DEVICE_TYPE_COLUMN] = language[188];
        columns[BLOCK_COLUMN] = language[455];
        columns[ADD_COLUMN] = language[180];
        columns[REJECT_COLUMN] = language[4];
    }
}
