package clientapp;

import channelserver.Device;

import enums.StandardError;

import gui.ChangeDialog;
import gui.DeliveryPanel;
import gui.Translatable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import utils.Logger;

/**
 * Table model over the shared static devices list, kept sorted by numeric IMEI; the column index
 * constants below must stay in step with the order of columnNames.
 */
public class DeviceTableModel extends AbstractTableModel implements Translatable {

    public static Device blockedDevice;

    /**
     * Twenty headers, one per column index constant from IMEIcolumn (0) to blockColumn (19);
     * setLanguage rebuilds this array and must keep the same order.
     */
    private String[] columnNames = {MainWindow.language[22], MainWindow.language[206], MainWindow.language[254],
        MainWindow.language[26], MainWindow.language[461],
        MainWindow.language[253] + ", №", MainWindow.language[417],
        MainWindow.language[256],
        MainWindow.language[95], MainWindow.language[270], MainWindow.language[271],
        MainWindow.language[98],
        MainWindow.language[101], MainWindow.language[102], MainWindow.language[209],
        MainWindow.language[208],
        MainWindow.language[258], MainWindow.language[301], MainWindow.language[400],
        MainWindow.language[455]};

    public static List<Device> devices = new ArrayList<>();
    private static final ImageIcon onlineIc = new ImageIcon("pic" + File.separatorChar + "on.png");
    private static final ImageIcon offlineIc = new ImageIcon("pic" + File.separatorChar + "off.png");
    private static final ImageIcon dataIc = new ImageIcon("pic" + File.separatorChar + "data.png");
    private static final ImageIcon remoteIc = new ImageIcon("pic" + File.separatorChar + "remote.png");
    private static final ImageIcon oldIc = new ImageIcon("pic" + File.separatorChar + "old.png");
    private static final Map<String, ImageIcon> tripleIcons = new HashMap<>();
    /**
     * Each status icon's description maps to a fixed ordinal: remote 0, data 1, online 2, offline
     * 3, old 4.
     */
    public static Map<String, Integer> iconsMap = Map.of(remoteIc.getDescription(), 0, dataIc.getDescription(), 1,
            onlineIc.getDescription(), 2, offlineIc.getDescription(), 3, oldIc.getDescription(), 4);

    private static int all = 0;
    private static int online = 0;
    private static final String DEVICE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

    public static final int IMEIcolumn = 0;
    public static final int descrColumn = 1;
    public static final int locAddrColumn = 2;
    public static final int stateColumn = 3;
    /**
     * Indices chain by +1 from stateColumn, so inserting a column shifts every later index and
     * needs a matching header in both name arrays.
     */
    public static final int warnColumn = stateColumn + 1;
    public static final int servColumn = warnColumn + 1;
    public static final int csqColumn = servColumn + 1;
    public static final int servAddrColumn = csqColumn + 1;
    static final int firmColumn = servAddrColumn + 1;
    static final int hardColumn = firmColumn + 1;
    public static final int intColumn = hardColumn + 1;
    public static final int simColumn = intColumn + 1;
    public static final int phone1Column = simColumn + 1;
    public static final int phone2Column = phone1Column + 1;
    static final int timeColumn = phone2Column + 1;
    public static final int devTypeColumn = timeColumn + 1;
    public static final int deliveryColumn = devTypeColumn + 1;
    public static final int protColumn = deliveryColumn + 1;
    static final int callbackColumn = protColumn + 1;
    public static final int blockColumn = callbackColumn + 1;

    public static final String imeiC = "imei";
    public static final String descrC = "descr";
    public static final String locAdrC = "adress";
    public static final String stateC = "state";
    public static final String warnC = "warn";
    public static final String servC = "server";
    public static final String csqC = "csq";
    public static final String servAdrC = "servadr";
    public static final String firmC = "firm";
    public static final String hardC = "hard";
    public static final String intC = "interf";
    public static final String simC = "sim";
    public static final String phone1C = "phone1";
    public static final String phone2C = "phone2";
    public static final String timeC = "time";
    public static final String devTypeC = "dev";
    public static final String deliveryC = "delivery";
    public static final String protC = "prot";
    public static final String callbackC = "call";
    public static final String blockC = "block";

    private long lastUpdated = 0;

    public DeviceTableModel() {
        // Walks i, j and k through 0..3 like a base-4 counter, loading 64 icons keyed "000" to
        // "333"; the loop stops when i reaches 4. The map is static, so each new model reloads the
        // same keys.
        for (int i = 0, j = 0, k = 0; i < 4 && j < 4 && k < 4;) {
            String s = "" + i + j + k;
            tripleIcons.put(s, new ImageIcon("pic" + File.separatorChar + "warn" + File.separatorChar + "bad" + s + ".png"));
            if (++k == 4) {
                j++;
                k = 0;
            }
            if (j == 4) {
                i++;
                j = 0;
            }
        }
        // The device list is static and shared, so constructing a model empties whatever an
        // earlier model held.
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }
    }

    private ImageIcon getIcon(String path) {
        return tripleIcons.get(path);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return devices.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // An empty list or an out-of-range row yields null; getColumnClass relies on this to fall
        // back to String.
        if (devices.isEmpty() || (row < 0) || (row >= devices.size())) {
            return null;
        }
        Device dev = devices.get(row);
        switch (col) {
            case IMEIcolumn -> {
                if (dev.getImei() == null) {
                    return "";
                } else {
                    return dev.getImei();
                }
            }
            case descrColumn -> {
                if (dev.getDescription() == null) {
                    return "";
                }
                // Statuses 4 and 5 show a fixed text instead of the description, but a null
                // description still gives an empty string first.
                if (dev.getStatus() == 4 || dev.getStatus() == 5) {
                    return MainWindow.language[447];
                } else {
                    return dev.getDescription();
                }
            }
            case locAddrColumn -> {
                if (dev.getAddress() == null) {
                    return "";
                }
                if (dev.isIp()) {
                    return dev.getAddress().toString();
                } else {
                    return dev.getIP() + " (" + dev.getPort() + ")";
                }
            }
            case stateColumn -> {
                return getStatusImageIcon(dev);
            }
            case warnColumn -> {
                // The rules for GPIO 1, 2 and 3 are joined into a three-character key, so rules 0,
                // 2, 1 give "021"; a key outside "000".."333" finds no icon and the cell is null.
                String file = dev.getGpio(List.of((byte) 1, (byte) 2, (byte) 3)).stream()
                        .map(x -> String.valueOf(DeliveryPanel.getGpioRule(x))).collect(Collectors.joining(""));
                return getIcon(file);
            }
            case servColumn -> {
                // The channel shows only for statuses 1 to 3, and a channel of -1 also shows as
                // NA.
                String s = isDevNormalStatus(dev) ? String.valueOf(dev.getChannel()) : "NA";
                return s.equals("-1") ? "NA" : s;
            }
            case csqColumn -> {
                return dev.getCSQ();
            }
            case servAddrColumn -> {
                if (dev.getServerAddress() != null) {
                    return dev.getServerAddress();
                } else {
                    return "";
                }
            }
            case firmColumn -> {
                // Firmware 0 reads as unknown; otherwise firmware 3 with revision 7 shows "3.7".
                if (dev.getFirmware() == 0) {
                    return "?";
                } else {
                    return dev.getFirmware() + "." + dev.getRevision();
                }
            }
            case hardColumn -> {
                return dev.getHardware();
            }
            case intColumn -> {
                return dev.get_interface();
            }
            case simColumn -> {
                return dev.getSim();
            }
            case phone1Column -> {
                if (dev.getPhone1() == null) {
                    return "";
                }
                return dev.getPhone1();
            }
            case phone2Column -> {
                if (dev.isTC65()) {
                    return "-";
                }
                if (dev.getPhone2() == null) {
                    return "";
                }
                return dev.getPhone2();
            }
            case timeColumn -> {
                // A blank timetable falls back to the last visit; either is read as epoch millis
                // and passed through localTimeMillis, except that a timetable that is not all
                // digits shows as it is. An unparseable last visit is logged and shows empty.
                if (dev.getTimetable().trim().isEmpty()) {
                    String value = dev.getLastVisit();
                    try {
                        return new SimpleDateFormat(DEVICE_TIME_FORMAT).format(new Date(MainWindow.serverSettings.localTimeMillis(Long.parseLong(value))));
                    } catch (NumberFormatException e) {
                        Logger.log(StandardError.DATA, e);
                        return "";
                    }
                } else if (!dev.getTimetable().matches("[0-9]+")) {
                    return dev.getTimetable();
                } else {
                    return new SimpleDateFormat(DEVICE_TIME_FORMAT).format(new Date(MainWindow.serverSettings.localTimeMillis(Long.parseLong(dev.getTimetable()))));
                }
            }
            case devTypeColumn -> {
                if (dev.isTC65()) {
                    return MainWindow.language[189];
                }
                if (dev.getDevType() == null || dev.getDevType().isEmpty()) {
                    return MainWindow.language[190];
                } else {
                    return dev.getDevType();
                }
            }
            case deliveryColumn -> {
                if (dev.getDelivery()) {
                    return "+";
                } else {
                    return "";
                }
            }
            case protColumn -> {
                if (dev.getEncapsulation() == null) {
                    return "";
                } else {
                    return dev.getEncapsulation();
                }
            }
            case callbackColumn -> {
                if (dev.getCallback()) {
                    return "+";
                } else {
                    return "";
                }
            }
            case blockColumn -> {
                // E is checked before B, so a device blocked by this client never shows B.
                if (dev.isBlockedByMe()) {
                    return "E";
                }
                if (dev.isBlocked()) {
                    return "B";
                } else {
                    return "O";
                }
            }
            default -> {
                return "";
            }
        }
    }

    private static ImageIcon getStatusImageIcon(Device dev) {
        switch (dev.getStatus()) {
            case 0 -> {
                if (ParseFiles.actuals) {
                    ImageIcon icon;
                    try {
                        // Seconds are truncated before subtracting, then rounded to whole days: a
                        // last visit 36 hours ago gives 1.5, rounded to 2.
                        int days = (int) Math.round(((MainWindow.serverSettings.currentServerTimeMillis() / 1000 - Long.parseLong(dev.getLastVisit()) / 1000)) / (24.0 * 60 * 60));
                        // Reaching the threshold, or a last visit or threshold that does not
                        // parse, shows the old icon; below it shows offline.
                        if (days >= Integer.parseInt(ParseFiles.sEset)) {
                            icon = oldIc;
                        } else {
                            icon = offlineIc;
                        }
                    } catch (NumberFormatException e) {
                        icon = oldIc;
                    }
                    return icon;
                } else {
                    return offlineIc;
                }
            }
            case 1 -> {
                return onlineIc;
            }
            case 2 -> {
                return dataIc;
            }
            case 3 -> {
                return remoteIc;
            }
            // Any status outside 0..3, including 4 and 5, shows the old icon.
            default -> {
                return oldIc;
            }
        }
    }

    private boolean isDevNormalStatus(Device dev) {
        // Same 1..3 range that setDataVector counts as online.
        return (1 <= dev.getStatus()) && (dev.getStatus() <= 3);
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case descrColumn ->
                devices.get(row).setDescription(value.toString());
            case locAddrColumn -> {
                if (((String) value).contains(":")) {
                    devices.get(row).setPort(Integer.parseInt(((String) value).substring(((String) value).lastIndexOf(":") + 1)));
                    devices.get(row).setIP(((String) value).substring(0, ((String) value).lastIndexOf(":")));
                } else {
                    devices.get(row).setIP((String) value);
                }
            }
            // Only the online, offline and data icons map back; any other value, including the
            // remote icon, sets status 3.
            case stateColumn ->
                devices.get(row).setStatus(value.equals(onlineIc) ? 1 : (value.equals(offlineIc) ? 0 : (value.equals(dataIc) ? 2 : 3)));
            case servColumn ->
                devices.get(row).setChannel(Byte.parseByte(value.toString()));
            // Appending "0" and dividing by ten turns an empty string into 0: "" gives "0" and 0,
            // while "15" gives "150" and 15.
            case csqColumn ->
                devices.get(row).setCSQ(Integer.parseInt(value.toString() + "0") / 10);
            case servAddrColumn -> {
                if (value != null) {
                    devices.get(row).setServerAddress(value.toString());
                }
            }
            case firmColumn ->
                devices.get(row).setFirmware((Integer) value);
            case hardColumn ->
                devices.get(row).setHardware(value.toString());
            case intColumn ->
                devices.get(row).set_interface(value.toString());
            case simColumn -> {
                try {
                    devices.get(row).setSim(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    // A non-numeric SIM is reported as the declared IllegalArgumentException
                    // instead of NumberFormatException.
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
            case phone1Column ->
                devices.get(row).setPhone1(value.toString());
            case phone2Column ->
                devices.get(row).setPhone2(value.toString());
            case timeColumn -> {
                String valueString = value.toString();
                // An all-digit value is taken as local millis and converted to server time;
                // timetable and last visit both receive the result.
                if (value.toString().matches("[0-9]+")) {
                    long v = MainWindow.serverSettings.serverTimeMillis(Long.parseLong(valueString));
                    valueString = Long.toString(v);
                }
                devices.get(row).setTimetable(valueString);
                devices.get(row).setLastVisit(valueString);
            }
            case deliveryColumn ->
                devices.get(row).setDelivery(value.toString().equals("+"));
            case protColumn ->
                devices.get(row).setEncapsulation(value.toString());
            case callbackColumn ->
                devices.get(row).setCallback(value.toString().equals("+"));
            default -> {
            }
        }
        // Fires for every column, even those the switch ignores.
        fireTableCellUpdated(row, col);
    }

    /**
     * Icon columns are always images; other columns take the class of the first row's value
     */
    @Override
    public Class<?> getColumnClass(int c) {
        if ((c == stateColumn) || (c == warnColumn)) {
            return ImageIcon.class;
        } else {
            // Row 0 is used as a sample, so an empty table reports String for every non-icon
            // column.
            if (getValueAt(0, c) == null) {
                return String.class;
            } else {
                return getValueAt(0, c).getClass();
            }
        }
    }

    /**
     * Sorts devices by IMEI taken as a number
     */
    private static List<Device> sortDevice(Stream<Device> stream) {
        // Every IMEI must parse as a long, or sorting throws NumberFormatException.
        return stream.sorted(Comparator.comparingLong(d -> Long.parseLong(d.getImei()))).collect(Collectors.toList());
    }

    public void setDataVector(List<Device> dev, boolean isAll, boolean forced) {
        // Scroll positions and selected IMEIs are captured first because the list is replaced and
        // the table refired below.
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        Set<String> imeisSelected = getSelectedRows();
        // An empty partial update, a lost connection or a visible login panel skips the update
        // unless forced; the new-devices table is then cleared.
        if ((dev.isEmpty() && !isAll)
                || !HostConnection.isConnected()
                || MainWindow.loginPanel.isVisible()) {
            if (!forced) {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).setData(Collections.emptyList());
                // Refires only on a terminal, and only while the last real update is within the
                // warn delay plus twice MainWindow.seconds.
                if (lastUpdated > System.currentTimeMillis() - DeliveryPanel.getWarnDelay() - MainWindow.seconds * 2L
                        && MainWindow.serverSettings.isTerminal()) {
                    fireWithSelect();
                }
                return;
            }
        }
        lastUpdated = System.currentTimeMillis();
        if (isAll) {
            // A full update replaces the list; a partial one merges by IMEI, incoming devices
            // replacing existing ones.
            devices = sortDevice(dev.stream());
        } else {
            // Collectors.toMap throws on a duplicate key, so the current list must hold each IMEI
            // once.
            Map<String, Device> map = devices.stream().collect(Collectors.toMap(Device::getImei, device -> device));
            dev.forEach(device -> map.put(device.getImei(), device));
            devices = sortDevice(map.values().stream());
        }
        if (!MainWindow.devicesTable.isVisible() && !MainWindow.loginPanel.isVisible()) {
            MainWindow.devicesTable.setVisible(true);
        }
        Device localBlockedDevice = null;
        // Clears blockedDevice once its device is no longer blocked by this client; the last
        // device still blocked by this client becomes the new one. A device blocked by someone
        // else closes its open change dialog.
        for (Device device : devices) {
            if (blockedDevice != null) {
                if (device.getImei().equals(blockedDevice.getImei())) {
                    if (!device.isBlockedByMe()) {
                        blockedDevice = null;
                    }
                }
            }
            if (device.isBlockedByMe()) {
                localBlockedDevice = device;
            } else if (device.isBlocked()) {
                if (MainWindow.changeDialog != null && MainWindow.changeDialog.isVisible()) {
                    if (((ChangeDialog) MainWindow.changeDialog).getImei().equals(device.getImei())) {
                        MainWindow.changeDialog.setVisible(false);
                    }
                }
            }
        }
        // If no listed device is blocked by this client, blockedDevice keeps its value unless it
        // was cleared above.
        if (localBlockedDevice != null) {
            blockedDevice = localBlockedDevice;
        }
        NewDevsTableModel newModel = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
        // The new-devices model receives the list before devices with status 4, 5 or a negative
        // status are handled.
        newModel.setData(devices);
        // Status 5 devices are remembered as removed but stay listed; status 4 devices are dropped
        // and forgotten.
        devices.stream().filter(x -> x.getStatus() == 5).map(Device::getImei).forEach(DeviceTableModel::addRemoved);
        removeAllDevices(devices.stream().filter(device -> device.getStatus() == 4).map(Device::getImei).collect(Collectors.toSet()));
        // Negative statuses are dropped too; status 4 devices are already gone after
        // removeAllDevices.
        devices.removeIf(device -> (device.getStatus() <= -1) || (device.getStatus() == 4));
        all = devices.size();
        online = 0;
        for (Device device : devices) {
            if ((device.getStatus() > 0) && (device.getStatus() < 4)) {
                online++;
            }
        }
        fireAndSelect(scroll, horScroll, imeisSelected);
    }

    private void fireAndSelect(int scroll, int horScroll, Set<String> imeisSelected) {
        // Fires before reselecting, since a full data change clears the table selection.
        fireTableDataChanged();
        List<Integer> rowsList = new ArrayList<>();
        for (int row = 0; row < devices.size(); row++) {
            // remove both tests and consumes each IMEI, so whatever is left belongs to selected
            // devices no longer listed, and the actions popup is then hidden.
            if (imeisSelected.remove(devices.get(row).getImei())) {
                rowsList.add(row);
            }
        }
        if (!imeisSelected.isEmpty()) {
            MainWindow.deviceActionsPopup.setVisible(false);
        }
        MainWindow.selectRows(MainWindow.devicesTable, rowsList);
        try {
            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
        } catch (Exception e) {
            Logger.log(StandardError.MARKING, e);
        }
    }

    public static String getCurText() {
        return MainWindow.language[71] + ". "
                + MainWindow.language[28] + ": " + all + ", "
                + MainWindow.language[27] + ": " + online + ".";
    }

    public List<Integer> getPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (dev.isIp() && !dev.getImei().equals(without)) {
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    public List<Integer> getCOMPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (!dev.isIp() && !dev.getImei().equals(without)) {
                // Non-IP devices add two numbers, the digits after "COM" in the IP and the port;
                // "COM7" gives 7, and any other form throws NumberFormatException.
                ports.add(Integer.parseInt(dev.getIP().replace("COM", "")));
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    public static Device getDevice(String imei) {
        return getDevices(Set.of(imei)).get(imei);
    }

    public static Device getDeviceNotNull(String imei) {
        Device dev = getDevice(imei);
        // Falls back to Device.deserialize(imei) when neither table knows the IMEI.
        return dev == null ? Device.deserialize(imei) : dev;
    }

    public static Map<String, Device> getDevices(Set<String> imeis) {
        Map<String, Device> devs = new HashMap<>();
        for (Device device : devices) {
            if (imeis.contains(device.getImei())) {
                devs.put(device.getImei(), device);
            }
        }
        // An entry in the new-devices table overrides the main-list entry with the same IMEI.
        for (String imei : imeis) {
            Device device = ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getDevice(imei);
            if (device != null) {
                devs.put(imei, device);
            }
        }
        return devs;
    }

    public List<Integer> search(String search) {
        search = search.toLowerCase();
        List<Integer> res = new ArrayList<>();
        boolean[] set = ParseFiles.getSearch();
        // Words combine as OR: a row is added once, on the first word matching any enabled field.
        // Only the description is lowercased before comparing.
        String[] words = search.split("\\s", 0);
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            loop:
            for (String word : words) {
                // set holds the enabled fields: 0 IMEI, 1 description, 2 IP or non-IP label, 3
                // address, 4 server address, 5 firmware, 6 SIM, 7 phones, 8 time, 9 channel, 10
                // device type.
                if (set[0]) {
                    if (dev.getImei().contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[1]) {
                    if ((dev.getDescription() != null) && dev.getDescription().toLowerCase().contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[2]) {
                    // Non-IP devices match a word containing language[36]; IP devices match one
                    // containing language[35].
                    if (!dev.isIp()) {
                        if (word.contains(MainWindow.language[36].toLowerCase())) {
                            res.add(i);
                            break loop;
                        }
                    } else {
                        if (word.contains(MainWindow.language[35].toLowerCase())) {
                            res.add(i);
                            break loop;
                        }
                    }
                }
                String address;
                if (dev.isIp()) {
                    address = dev.getAddress().toString();
                } else {
                    address = dev.getIP() + " (" + dev.getPort() + ")";
                }
                if (set[3]) {
                    if (address.contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[4]) {
                    if ((dev.getServerAddress() != null) && (dev.getServerAddress().contains(word))) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[5]) {
                    if (String.valueOf(dev.getFirmware()).contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[6]) {
                    String sim = Integer.toString(dev.getSim());
                    if (sim.contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[7]) {
                    if ((dev.getPhone1() != null) && (dev.getPhone1().contains(word))) {
                        res.add(i);
                        break loop;
                    }
                    if ((dev.getPhone2() != null) && (dev.getPhone2().contains(word))) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[8]) {
                    String time;
                    if (dev.getTimetable().trim().isEmpty()) {
                        time = dev.getLastVisit();
                    } else {
                        time = dev.getTimetable();
                    }
                    if (time.matches("[0-9]*")) {
                        // All-digit times are converted to local millis and compared as digits,
                        // not as formatted dates.
                        time = Long.toString(MainWindow.serverSettings.localTimeMillis(Long.parseLong(time)));
                    }
                    if (time.replaceAll("\\.", "/").contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[9]) {
                    // The channel must equal the word exactly, not just contain it.
                    if (Integer.toString(dev.getChannel()).equals(word)) {
                        res.add(i);
                        break loop;
                    }
                }
                if (set[10]) {
                    String type = MainWindow.language[190].toLowerCase();
                    if (dev.isTC65()) {
                        type = MainWindow.language[189].toLowerCase();
                    }
                    if (type.contains(word)) {
                        res.add(i);
                        break loop;
                    }
                }
            }
        }
        return res;
    }

    /**
     * IMEIs of devices reported with status 5; removeAllDevices takes them out again.
     */
    private final static Set<String> removed = new HashSet<>();

    public boolean isRemoved(String imei) {
        return removed.contains(imei);
    }

    public static void addRemoved(String imei) {
        removed.add(imei);
        // Closes the change dialog when it is open for this IMEI, so it does not stay open on a
        // removed device.
        if (MainWindow.changeDialog != null && MainWindow.changeDialog.isVisible()) {
            if (((ChangeDialog) MainWindow.changeDialog).getImei().equals(imei)) {
                MainWindow.changeDialog.setVisible(false);
            }
        }
    }

    public void removeAllDevices(Set<String> imeis) {
        // IMEIs are forgotten from removed as well as dropped from the list, and a full change is
        // fired here.
        imeis.forEach(removed::remove);
        devices.removeIf(device -> imeis.contains(device.getImei()));
        if (MainWindow.changeDialog != null && MainWindow.changeDialog.isVisible()) {
            if (imeis.contains(((ChangeDialog) MainWindow.changeDialog).getImei())) {
                MainWindow.changeDialog.setVisible(false);
            }
        }
        fireTableDataChanged();
    }

    /**
     * Refires all the rows and tries to hold the selection
     */
    public void fireWithSelect() {
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        Set<String> imeisSelected = getSelectedRows();
        fireAndSelect(scroll, horScroll, imeisSelected);
    }

    /**
     * @return set of imeis of the selected rows
     */
    private Set<String> getSelectedRows() {
        Set<String> imeisSelected = new HashSet<>();
        for (int row : MainWindow.devicesTable.getSelectedRows()) {
            // The view index is converted to a model index because the table may be sorted or
            // filtered.
            imeisSelected.add((String) MainWindow.devicesTable.getModel().getValueAt(MainWindow.devicesTable.convertRowIndexToModel(row), IMEIcolumn));
        }
        return imeisSelected;
    }

    public void modelChanged() {
        // Headers are rebuilt before the structure event so the table picks up the new names.
        setLanguage(MainWindow.language);
        fireTableStructureChanged();
        MainWindow.resetDevicesTable();
    }

    @Override
    public void setLanguage(String[] language) {
        columnNames = new String[]{language[22], language[206], language[254],
            language[26], language[461],
            language[253] + ", №", language[417],
            language[256],
            language[95], language[270], language[271],
            language[98],
            language[101], language[102], language[209],
            language[208],
            language[258], language[301], language[400],
            language[455]};
    }
}
