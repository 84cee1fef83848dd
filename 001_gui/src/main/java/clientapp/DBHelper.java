/*
 * Lets the client GUI query a remote host and turn the replies into device lists, command dialogs
 * and reports. Queries go through HostConnection.sender as service messages. Each text reply is
 * parsed into a pair: a map from lower-cased column name to column index, and the raw rows, which
 * callers split on "###" and read with getOrDefault. Most entry points wrap their work in a
 * HostConnection.GeneralTask queued with HostConnection.addTask, then show the results on the
 * Swing event thread through invokeLater. Shared static state links the pieces: one Timer, the
 * current RefreshCommands task, the last device-sync time and the highest row id seen per GPIO/SMS
 * stream.
 */
package clientapp;

import channelserver.Device;
import channelserver.Gpio;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.CommandsReportDialog;
import gui.DeliveryPanel;
import gui.ReportWindow;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import reports.AllConnectionsReportEntry;
import reports.CommandReportEntry;
import reports.DevicesReportEntry;
import reports.GPRSReportEntry;
import reports.RemoteReportEntry;

import service.ServiceMessage;

import utils.Logger;
import utils.Pair;
import utils.Sender;

import static clientapp.MainWindow.reportLoaded;
import static enums.ServiceMessageType.BLOCKEDMODEM;
import static enums.ServiceMessageType.DEVICEINFO;
import static enums.ServiceMessageType.DEVICELIST;
import static enums.ServiceMessageType.UNBLOCKEDMODEM;
import static enums.StandardError.SERVER;
import static enums.StandardError.SYSTEM;
import static utils.HexConverter.bytesToHex;
import static utils.Logger.log;

/**
 * The empty run means no work happens on this Thread itself; everything is reached through the
 * static methods and the nested task classes below.
 */
public class DBHelper extends Thread {
    /**
     * One Timer serves both the command-refresh task and the self-rescheduling device refresh, so
     * their runs happen one after another on its single background thread.
     */
    private static final Timer timer = new Timer();
    /**
     * A non-zero value makes breakConnection also show the connection-lost notice before it
     * throws; nothing in this class assigns it.
     */
    static long clear = 0;
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    /**
     * Holds the command-refresh task currently scheduled on the timer, or null when none has been
     * created or it was cleared by setRefreshCommandsToNull.
     */
    private static RefreshCommands commandsRefreshTt;

    /**
     * A cancelled TimerTask cannot be scheduled again, so this always builds a fresh
     * RefreshCommands. When an earlier task exists, its data list is carried over and the data
     * argument is ignored. The constructor rebuilds the pending ids from the whole list, so
     * commands already marked complete are queried once more before the next run drops them again.
     */
    private static void scheduleCommandsRefresh(ArrayList<CommandReportEntry> data) {
        if (commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
        }
        if (commandsRefreshTt == null) {
            commandsRefreshTt = new RefreshCommands(data);
        } else {
            commandsRefreshTt = new RefreshCommands(commandsRefreshTt.data);
        }
        // With a period of 10, the first run comes 10 000 ms after scheduling and then every 10
        // 000 ms at a fixed rate.
        int refreshPeriod = 10;
        timer.scheduleAtFixedRate(commandsRefreshTt, (long) (refreshPeriod * 1000), (long) (refreshPeriod * 1000));
    }

    /**
     * Drops the task entirely, so the next scheduleCommandsRefresh starts from the data it is
     * given instead of inheriting the old list.
     */
    public static void setRefreshCommandsToNull() {
        if (commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
        }
        commandsRefreshTt = null;
    }

    /**
     * Expects commandsRefreshTt to be non-null; InsCommandsToSend calls this only on the branch
     * where a commands dialog already exists, which is the branch that scheduled a task earlier.
     */
    private static void addDataToCommandsRefresh(ArrayList<CommandReportEntry> data) {
        commandsRefreshTt.addData(data);
    }

    /**
     * Sends a DATA message without waiting and returns the sender's key. Poll that key with
     * addFutureDone and read the reply with getFutureAnswer.
     */
    public static int addFutureQuery(String query) {
        return HostConnection.sender.addQuery(ServiceMessage.dataMessage(query));
    }

    /**
     * Reports whether the sender already holds the reply for this key.
     */
    public static boolean addFutureDone(int key) {
        return HostConnection.sender.isQueryReady(key);
    }

    /**
     * A null message from the sender counts as a lost link, so the connection is dropped. Both
     * "ERROR" and "NONE" contain neither ':' nor "~~", so parse turns either into an empty map
     * with no rows, and callers simply see no data.
     */
    public static Pair<Map<String, Integer>, List<String>> getFutureAnswer(int key) {
        ServiceMessage sm = HostConnection.sender.getQuery(key);
        if (sm == null) {
            HostConnection.disconnect();
            return parse("ERROR");
        }
        if (sm.getData() == null || sm.getData().length == 0) {
            return parse("NONE");
        }
        return parse(new String(sm.getData()));
    }

    /**
     * Convenience form that sends the query as a DATA message.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(String query) {
        return addQuery(ServiceMessageType.DATA, query);
    }

    /**
     * Encodes the query with the platform default charset and passes the new key straight to
     * getFutureAnswer, so the caller gets whatever sender.getQuery yields for that key.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(ServiceMessageType type, String query) {
        return getFutureAnswer(HostConnection.sender.addQuery(new ServiceMessage(type, query.getBytes())));
    }

    /**
     * The position of the mode word found before "~~" is what parse stores under "~~": ALL is 0,
     * NEW 1, ERROR 2 and PACKETTOOBIG 3, and any other word gives -1. Report tasks compare that
     * number with 3 to pick their empty-result message.
     */
    private final static List<String> cacheConst = Arrays.asList("ALL", "NEW", "ERROR", "PACKETTOOBIG");

    /**
     * Reads replies shaped like "[MODE~~]col1###col2:row1%%%row2". For
     * "NEW~~imei###state:123###1%%%456###0" the map gets "~~" = 1, imei = 0 and state = 1, and the
     * rows are "123###1" and "456###0". A header followed by nothing after the colon still yields
     * one empty row, because splitting "" returns one empty string.
     */
    private static Pair<Map<String, Integer>, List<String>> parse(String value) {
        Map<String, Integer> map = new HashMap<>();
        int indexOfDots = value.indexOf(':');
        int indexDoubleEqual = value.indexOf("~~");
        // The mode prefix counts only if "~~" comes before the first colon, so a "~~" inside row
        // data is never taken as a mode.
        if (indexDoubleEqual != -1 && (indexDoubleEqual < indexOfDots || indexOfDots == -1)) {//Separate values
            map.put("~~", cacheConst.indexOf(value.substring(0, indexDoubleEqual)));
            value = value.substring(indexDoubleEqual + 2);
            // In the example the colon sits at 17 before the cut; cutting "NEW~~" (3 + 2
            // characters) moves it to 12, the colon's place in the shortened value.
            indexOfDots -= indexDoubleEqual + 2;
        }
        if (indexOfDots < 0) {//no column header: no rows
            return new Pair<>(map, new ArrayList<>());
        } else {
            String[] rows = value.substring(indexOfDots + 1).split("%%%");
            // Column names are split on "###", the same separator callers use for row values, so a
            // value's array index lines up with its header position.
            String[] columnNames = value.substring(0, indexOfDots).split("###");
            int index = 0;
            for (String columnName : columnNames) {
                // Keys are lower-cased, which is why every lookup below uses lower-case column
                // names.
                map.put(columnName.toLowerCase(), index++);
            }
            // Arrays.asList gives a fixed-size list backed by the array, so callers can read the
            // rows but cannot add or remove any.
            return new Pair<>(map, Arrays.asList(rows));
        }
    }

    /**
     * Throws NullPointerException when the column is unknown or the row is shorter than its index.
     * String.split drops trailing empty strings, so a row whose last columns are empty comes back
     * short and also throws. Callers catch NullPointerException together with
     * NumberFormatException, which ends their whole loop rather than skipping one row.
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key) throws NullPointerException {
        Integer m = map.get(key);
        if (m == null || m >= values.length) {
            throw new NullPointerException("null value of " + key);
        } else {
            return values[m];
        }
    }

    /**
     * Returns the default for a missing column, a short row, an empty value or the text "null" in
     * any letter case; for example "NULL" gives _default.
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key, String _default) {
        try {
            String answer = getOrDefault(values, map, key);
            if (answer == null || answer.isEmpty() || answer.equalsIgnoreCase("null")) {
                return _default;
            } else return answer;
        } catch (NullPointerException e) {
            return _default;
        }
    }

    /**
     * Polls the commands table for commands sent from this client, pushes the updated entries into
     * MainWindow.crd, and cancels itself once nothing is pending, the link is down, the dialog is
     * gone, or the dialog counts every entry as complete.
     */
    public static class RefreshCommands extends TimerTask {
        /**
         * This 10 000 ms value is also the pause between rounds of the GPIO/ADC and SMS listener
         * threads below.
         */
        private static final int REFRESH_COMMANDS_PERIOD = 10000;
        /**
         * Keeps the latest entry per command id across runs, so entries whose ids were already
         * dropped from idIn are still passed to the dialog on every run.
         */
        Map<Long, CommandReportEntry> dataComplicated;
        /**
         * This is the same list object the caller handed in, not a copy; addData appends later
         * batches to it.
         */
        ArrayList<CommandReportEntry> data;
        /**
         * Ids still waiting for completion. It is a concurrent set because addData runs from the
         * event thread while run reads and removes ids on the timer thread.
         */
        Set<Long> idIn;
        /**
         * Static, so one flag serves every instance. The constructor clears it, and the GPIO and
         * SMS listeners set it too, which makes isCanceled report true for the current
         * command-refresh task.
         */
        static boolean canceled = false;

        protected boolean isCanceled() {
            return canceled;
        }

        /**
         * Seeds the pending-id set from every entry in the list, so a list carried over by
         * scheduleCommandsRefresh starts with all its ids pending again.
         */
        RefreshCommands(ArrayList<CommandReportEntry> data) {
            canceled = false;
            dataComplicated = new HashMap<>();
            this.data = data;
            idIn = ConcurrentHashMap.newKeySet();
            for (CommandReportEntry cre : data) {
                idIn.add(cre.entryId);
            }
        }

        /**
         * Adds the new entries to both the tracked list and the pending ids, so the next run
         * queries them too.
         */
        public void addData(ArrayList<CommandReportEntry> data) {
            for (CommandReportEntry re : data) {
                this.data.add(re);
            }
            for (CommandReportEntry cre : data) {
                idIn.add(cre.entryId);
            }
        }

        /**
         * The IN list is built only when idIn is non-empty; ids 5 and 9 give "WHERE id IN (5,9);".
         */
        public void run() {
            if (idIn.isEmpty() || !HostConnection.isConnected()) {
                canceled = true;
                cancel();
            } else {
                try {
                    String query = "SELECT commands.* FROM commands WHERE id IN (" + idIn.stream().map(String::valueOf).collect(Collectors.joining(",")) + ");";
                    Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                    Map<String, Integer> map = p.getKey();
                    List<String> rows = p.getValue();
                    for (String row : rows) {
                        String[] values = row.split("###");
                        // The answer column is required, so a reply without it throws and the run
                        // ends in the catch below. The task stays scheduled and tries again next
                        // period.
                        String sans = getOrDefault(values, map, "answer");
                        long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                        if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                        byte[] com_answer = sans.getBytes(Charset.forName("Cp1251"));
                        int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                        long id = Long.parseLong(getOrDefault(values, map, "id"));
                        // For command ids 16, 6 and 7 the answer text is read as pairs of hex
                        // digits and replaced by the bytes they spell.
                        if (command_id == 16 || command_id == 6 || command_id == 7) {
                            com_answer = TypedCommandReport.parseRadix16(sans, com_answer);
                        }

                        CommandReportEntry cre = new CommandReportEntry(com_date,
                                Integer.parseInt(getOrDefault(values, map, "command_id")),
                                getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                                Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                                com_answer,
                                Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                                Long.parseLong(getOrDefault(values, map, "id")),
                                Integer.parseInt(getOrDefault(values, map, "attempts", "0")),
                                Long.parseLong(getOrDefault(values, map, "queued", "0")),
                                getOrDefault(values, map, "imei"),
                                DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                                getOrDefault(values, map, "encapsulation"));
                        // A completed entry leaves idIn so later runs stop asking for it, but it
                        // stays in dataComplicated and is still sent to the dialog.
                        if (cre.isComplete()) {
                            idIn.remove(id);
                        }
                        dataComplicated.put(id, cre);
                    }

                    // Without an open commands dialog there is nowhere to show results, so the
                    // task stops itself.
                    if (MainWindow.crd != null) {
                        dataComplicated.values().forEach(x -> log("res: " + x.comId + " " + x.ansDate + " " + new String(x.ans) + " " + bytesToHex(x.ans)));
                        MainWindow.crd.addData(new ArrayList<>(dataComplicated.values()));
                        // When the dialog's total and complete counts match, every sent command
                        // has its final state and polling ends.
                        if (MainWindow.crd.getAllCount() == MainWindow.crd.getCompleteCount()) {
                            canceled = true;
                            cancel();
                        }
                    } else {
                        canceled = true;
                        cancel();
                    }
                } catch (NullPointerException | NumberFormatException e) {
                    log(SERVER, e);
                }
            }
        }

        /**
         * Highest row id seen per stream, keyed "USSD" or by the command id as text. The queries
         * ask only for ids above it, starting from -1, so each row is reported once per listener
         * run.
         */
        private static final Map<String, Long> gpioUSSDIDMap = new HashMap<>();

        /**
         * Starts a thread that loops forever, checking at most once every 10 000 ms. The id map is
         * cleared first, so rows answered since the connect time are shown again. An exception
         * from a check jumps past the sleep, so the next round starts at once. An
         * InterruptedException is only logged, and the loop carries on.
         */
        protected static void startListenGpioAndAdcData() {
            (new Thread(() -> {
                gpioUSSDIDMap.clear();
                while (true) {
                    try {
                        // Checks run only while connected and while MainWindow.gpios is set;
                        // otherwise the thread just sleeps.
                        if (HostConnection.isConnected() && MainWindow.gpios) {
                            // In terminal mode the GPIO state check (command 8) is skipped, while
                            // the four ADC checks still run.
                            if (!MainWindow.serverSettings.isTerminal()) {
                                checkGpioStateChangedData();
                            }
                            checkAdcVoltagePeriodData();
                            checkAdcCurrentPeriodData();
                            checkAdcVoltageChangedData();
                            checkAdcCurrentChangedData();
                        }

                        TimeUnit.MILLISECONDS.sleep(REFRESH_COMMANDS_PERIOD);

                    } catch (NullPointerException | NumberFormatException ex) {
                        log(SERVER, ex);
                    } catch (InterruptedException ex) {
                        log(SYSTEM, ex);
                    }

                }
            })).start();
        }


        /**
         * Same loop as the GPIO listener but for SMS/USSD rows. Unlike that method, it does not
         * clear the id map when it starts.
         */
        protected static void startListenSmsUssdData() {
            (new Thread(() -> {

                while (true) {
                    try {
                        if (HostConnection.isConnected()) {
                            getSmsUssdData();
                        }
                        TimeUnit.MILLISECONDS.sleep(REFRESH_COMMANDS_PERIOD);
                    } catch (NullPointerException | NumberFormatException ex) {
                        log(SERVER, ex);
                    } catch (InterruptedException ex) {
                        log(SYSTEM, ex);
                    }
                }
            })).start();
        }

        /**
         * Fetches 'ussd_sms' command rows answered since the connect time with an id above the
         * last one seen. It shows them in the open GPIO dialog when there is one, retitled "SMS
         * Information"; otherwise it opens a new dialog on the event thread. That new dialog is
         * not stored in MainWindow.crdg, so each later batch opens another one.
         */
        private static void getSmsUssdData() {
            ArrayList<CommandReportEntry> res = new ArrayList<>();
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `ans_date` >= " + MainWindow.serverSettings.getTimeConnect() +
                    " and id > " + gpioUSSDIDMap.getOrDefault("USSD", -1L) + " and `command` = 'ussd_sms';");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            for (String row : rows) {
                String[] values = row.split("###");
                // With the default of -1, a row without an id cannot lower the stored maximum,
                // because merge keeps the larger value.
                long id = Long.parseLong(getOrDefault(values, map, "id", "-1"));
                String sans = getOrDefault(values, map, "answer");
                long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                gpioUSSDIDMap.merge("USSD", id, Math::max);
                res.add(new CommandReportEntry(com_date,
                        Integer.parseInt(getOrDefault(values, map, "command_id")), //1 typ
                        getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")), //2 command
                        Long.parseLong(getOrDefault(values, map, "ans_date")), //3 ans_date
                        sans.getBytes(Charset.forName("Cp1251")), //4 answer
                        Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1, //5 erros
                        Long.parseLong(getOrDefault(values, map, "id")), //6 id
                        Integer.parseInt(getOrDefault(values, map, "attempts")), //7 attempts
                        Long.parseLong(getOrDefault(values, map, "queued", "0")), //Queued date
                        getOrDefault(values, map, "imei"), //9 Imei
                        "SMS", getOrDefault(values, map, "encapsulation")));
            }
            if (!res.isEmpty()) {
                if (MainWindow.crdg != null) {
                    MainWindow.crdg.setTitle("SMS Information");
                    MainWindow.crdg.addData(res);
                } else {
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        CommandsReportDialog crd = new CommandsReportDialog(-1, res);
                        crd.setSize(crd.getPreferredSize());
                        crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        crd.setTitle("SMS Information");
                        crd.setVisible(true);
                        crd.setIconImage(MainWindow.logo);
                    });
                }
                // Sets the shared static flag, so the next command send treats the command-refresh
                // task as stopped and schedules a new one.
                canceled = true;
            }
        }

        /**
         * Command 8 answers become readable text. A first byte of 0x0f picks language entry 450
         * when the second byte is 0 and 451 otherwise. Any other first byte gives for instance
         * "GPIO3 state = 1" for bytes {3, 1}. Answers under two bytes keep their raw bytes.
         */
        private static void checkGpioStateChangedData() {
            ArrayList<CommandReportEntry> result = getGpioNewData(8);
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    if (ans.length < 2) {
                        continue;
                    }
                    String gpioState;
                    if (ans[0] == (byte) 0x0f) {
                        gpioState = ans[1] == 0 ? MainWindow.language[450] : MainWindow.language[451];
                    } else {
                        gpioState = "GPIO" + ans[0] + " state = " + ans[1];
                    }
                    // The new text is encoded with the platform default charset, while the other
                    // converters in this class use Cp1251.
                    entry.ans = gpioState.getBytes();
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        /**
         * Command 9 answers are shown as plain integer values.
         */
        private static void checkAdcVoltagePeriodData() {
            ArrayList<CommandReportEntry> result = getGpioNewData(9);
            showGpioPeriod(result);
        }

        /**
         * The answer bytes here are the Cp1251 codes of the answer text's characters. Bytes 1 and
         * 2 are joined big-endian into an unsigned 16-bit number: bytes 0x01 and 0x2C give "012C",
         * which is 300. Byte 0 is ignored, and answers under three bytes keep their raw bytes.
         */
        private static void showGpioPeriod(ArrayList<CommandReportEntry> result) {
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    if (ans.length < 3) {
                        continue;
                    }
                    String hexValue = bytesToHex(new byte[]{ans[1], ans[2]});
                    String adcValue = String.valueOf(Integer.parseInt(hexValue, 16));
                    entry.ans = adcValue.getBytes(Charset.forName("Cp1251"));
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        /**
         * Command 10 answers are shown as tenths.
         */
        private static void checkAdcCurrentPeriodData() {
            ArrayList<CommandReportEntry> result = getGpioNewData(10);
            showGpioContent(result);
        }

        /**
         * Command 11 answers go through the same integer conversion as command 9.
         */
        private static void checkAdcVoltageChangedData() {
            ArrayList<CommandReportEntry> result = getGpioNewData(11);
            showGpioPeriod(result);
        }

        /**
         * Command 12 answers go through the same tenths conversion as command 10.
         */
        private static void checkAdcCurrentChangedData() {
            ArrayList<CommandReportEntry> result = getGpioNewData(12);
            showGpioContent(result);
        }

        /**
         * Same two-byte decoding as showGpioPeriod, divided by 10: "012C" is 300 and is shown as
         * "30.0".
         */
        private static void showGpioContent(ArrayList<CommandReportEntry> result) {
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    if (ans.length < 3) {
                        continue;
                    }
                    String hexValue = bytesToHex(new byte[]{ans[1], ans[2]});
                    float currentValue = (Integer.parseInt(hexValue, 16) / 10f);
                    String adcValue = String.valueOf(currentValue);
                    entry.ans = adcValue.getBytes(Charset.forName("Cp1251"));
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        /**
         * Results are shown only while the GPIO listener checkbox is ticked. The first batch
         * creates the dialog and stores it in MainWindow.crdg, and later batches are appended to
         * it.
         */
        private static void showGpioInfoWindow(ArrayList<CommandReportEntry> result) {
            if (MainWindow.enableGpioStateListener.isSelected()) {
                if (MainWindow.crdg == null) {
                    CommandsReportDialog crd = new CommandsReportDialog(4, result);
                    crd.setLocationRelativeTo(MainWindow.mw);
                    crd.setIconImage(MainWindow.logo);
                    crd.setVisible(true);
                    crd.setTitle("GPIO Information");
                    crd.addData(result);
                    MainWindow.crdg = crd;
                } else {
                    MainWindow.crdg.addData(result);
                }
            }
        }

        /**
         * Asks for rows of one command id answered since the connect time, above the last id
         * stored under that command id. The stored maximum is raised before each row is converted,
         * so a row that then fails to convert is not fetched again.
         */
        private static ArrayList<CommandReportEntry> getGpioNewData(int commandId) {
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `ans_date` >= " + MainWindow.serverSettings.getTimeConnect() +
                    " and id > " + gpioUSSDIDMap.getOrDefault(String.valueOf(commandId), -1L) + " and `command_id` = " + commandId + ";");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            ArrayList<CommandReportEntry> result = new ArrayList<>();
            for (String row : rows) {
                String[] values = row.split("###");
                final long id = Long.parseLong(getOrDefault(values, map, "id", "-1"));
                gpioUSSDIDMap.merge(String.valueOf(commandId), id, Math::max);
                // The answer column is required here, so a row without it throws before any entry
                // is built.
                final byte[] ans = getOrDefault(values, map, "answer").getBytes(Charset.forName("Cp1251"));
                addGpioCommandReportEntryToResult(result, values, map, ans);
            }
            return result;
        }

        /**
         * An answer that reads "null" in any case becomes an empty array. The passed bytes are
         * otherwise kept, and the description is the fixed text "GPIO".
         */
        private static void addGpioCommandReportEntryToResult(List<CommandReportEntry> result, String[] values, Map<String, Integer> map, byte[] value) {
            String sans = getOrDefault(values, map, "answer");
            long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
            if (sans == null || sans.equalsIgnoreCase("null")) value = new byte[0];
            result.add(new CommandReportEntry(com_date,
                    Integer.parseInt(getOrDefault(values, map, "command_id")),
                    getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                    Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                    value,
                    Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                    Long.parseLong(getOrDefault(values, map, "id")),
                    Integer.parseInt(getOrDefault(values,map,"attempts")),
                    Long.parseLong(getOrDefault(values, map, "queued", "0")),
                    getOrDefault(values, map, "imei"),"GPIO", getOrDefault(values, map, "encapsulation")));
        }
    }

    /**
     * Opens its own socket instead of the shared sender. It authorizes with l and the stored
     * login, asks for a file, and saves the data in the working directory. The name is l in hex
     * plus the reply type name without its first three letters, lower-cased; l = 255 gives a name
     * starting "ff.".
     */
    public static void loadFile(long l) throws IOException {
        log("Start connect: " + l);
        try (Socket socket = new Socket(HostConnection.IP, HostConnection.PORT)) {
            Sender sender = new Sender(socket, HostConnection.responseWait);

            ServiceMessage sm = sender.addAndGetQuery(ServiceMessage.getFtpAuthorization(l, HostConnection.login, HostConnection.password));
            // This assert checks only when assertions are enabled in the JVM; otherwise a non-OK
            // reply goes on to the file request.
            assert sm != null && sm.getType() == ServiceMessageType.OK;

            sm = sender.addAndGetQuery(ServiceMessage.getFtp());
            if (sm.getType() == ServiceMessageType.NODATA) {
                MainWindow.showError(MainWindow.language[89], MainWindow.language[12]);
            } else {
                try (ByteArrayInputStream bais = new ByteArrayInputStream(sm.getData())) {
                    try (FileOutputStream fos = new FileOutputStream(Long.toHexString(l) + '.' + sm.getType().name().substring(3).toLowerCase())) {
                        bais.transferTo(fos);
                        fos.flush();
                    }
                }
            }

            // Sends a close message and clears the sender. The try-with-resources closes the
            // socket again, which has no effect once it is closed.
            sender.addAndGetQuery(ServiceMessage.close());
            sender.clear();
            socket.close();
        } catch (IOException ex) {
            log(SERVER, ex);
            breakConnection(l + ": " + ex.getMessage(), true);
        } catch (AssertionError | Exception ex) {
            log(SYSTEM, ex);
            breakConnection(l + ": " + ex.getMessage(), false);
        }

    }

    /**
     * Always throws, so callers never continue past it; the connection-lost notice appears only
     * when clear is non-zero.
     */
    private static void breakConnection(String message, boolean isIO) throws IOException {
        if (clear != 0) {
            MainWindow.showConnLost(true);
        }
        throw new IOException((isIO ? "" : "ServerException: ") + message);
    }

    /**
     * Resetting the sync time makes the next device request send 0 as its last-sync value. The UI
     * changes run on the event thread: the device table is disabled, the new-devices list is
     * emptied, and tab 2 is disabled and left for tab 0 if it was selected.
     */
    public static void showDisconnect() {
        lastSynchronizeDevices = 0;
        MainWindow.showConnLost(true);
        javax.swing.SwingUtilities.invokeLater(() -> {
            MainWindow.devicesTable.setEnabled(false);
            ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).clear();
            MainWindow.jTabbedPane1.setEnabledAt(2, false);
            if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                MainWindow.jTabbedPane1.setSelectedIndex(0);
            }
        });
    }

    /**
     * Each imPass row holds the imei at 0 and the password at 1. Items 2 and 3 fill the entry
     * slots that other calls give the device description and encapsulation.
     */
    public static void sendCommandToDevs(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
        HostConnection.addTask(new InsCommandsToSend(imPass, command, commandId, interrupt, needPass));
    }

    private static class InsCommandsToSend extends HostConnection.GeneralTask {
        ArrayList<String[]> imPass;
        byte[] command;
        boolean interrupt;
        boolean needPass;
        int commandId;

        InsCommandsToSend(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
            this.imPass = imPass;
            this.command = command;
            this.interrupt = interrupt;
            this.needPass = needPass;
            this.commandId = commandId;
        }

        /**
         * Inserts one command row per device and gathers entries for the commands dialog. All rows
         * share one server time taken before the loop, so a batch has a single queued time.
         */
        public Boolean call() {
            long currentTime;
            currentTime = MainWindow.serverSettings.currentServerTimeMillis();

            ArrayList<CommandReportEntry> data = new ArrayList<>();
            try {
                String query;
                // INSERT ... SELECT ... FROM devices inserts only when the imei exists in devices,
                // and copies that device's encapsulation. With imei 123, time 1000, interrupt
                // false, command "AT" and id 5 the text ends "SELECT '123',1000,false,'AT',5,
                // encapsulation FROM devices WHERE devices.imei='123';".
                String prefixQuery = "INSERT INTO commands (imei, queued, interrupt, command, command_id, encapsulation) SELECT ";
                for (String[] ip : imPass) {
                    query = prefixQuery;
                    //add imei
                    query += "'" + ip[0] + "',";
                    //add time
                    query += currentTime + ",";
                    //add isInterrupting
                    query += String.valueOf(interrupt) + ",";
                    //add commannd
                    byte[] comm;
                    // With needPass the device password's UTF-8 bytes come first, followed by the
                    // command bytes.
                    if (needPass) {
                        byte[] pass = ip[1].getBytes(StandardCharsets.UTF_8);
                        comm = new byte[pass.length + command.length];
                        System.arraycopy(pass, 0, comm, 0, pass.length);
                        System.arraycopy(command, 0, comm, pass.length, command.length);
                    } else {
                        comm = command;
                    }
                    // Each ';' becomes "###;" and each single quote is doubled. The bytes are
                    // decoded with the platform default charset.
                    query += "'" + new String(comm).replaceAll(";", "###;").replace("'", "''") + "',";
                    //add command_id
                    query += commandId + ", encapsulation ";
                    query += "FROM devices WHERE devices.imei=";

                    query += "'" + ip[0] + "';";
                    Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                    List<String> ids = p.getValue();
                    log("Send inc command: " + ip[0] + " - time: " + currentTime + " - command: " + Arrays.toString(command) + " - commandId: " + commandId);
                    // The first returned row is read as the new command's id; an empty reply means
                    // no row was inserted, so no entry is tracked for that device.
                    if (ids.size() > 0) {
                        // New entries start with zero send and answer times, an empty answer and
                        // no error; the refresh task fills these in later.
                        data.add(new CommandReportEntry(0, commandId, command, 0, new byte[0], false, Long.parseLong(ids.get(0)), 0, currentTime, ip[0], ip[2], ip[3]));
                    } else {
                        log("No genereated keys for command: " + new String(command));
                    }
                }
                // Runs only after every insert has succeeded; a parse failure returns false before
                // it.
                HostConnection.commandDevices();
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
                return false;
            } finally {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // The first send creates the dialog and schedules polling. Later sends append
                    // to both and reschedule when the task is missing or the shared cancel flag is
                    // set.
                    if (MainWindow.crd == null) {
                        MainWindow.crd = new CommandsReportDialog(-1, data);
                        MainWindow.crd.setLocationRelativeTo(MainWindow.mw);
                        MainWindow.crd.setIconImage(MainWindow.logo);
                        MainWindow.crd.setVisible(true);
                        DBHelper.scheduleCommandsRefresh(data);
                    } else {
                        MainWindow.crd.addData(data);
                        DBHelper.addDataToCommandsRefresh(data);
                        if (DBHelper.commandsRefreshTt == null || DBHelper.commandsRefreshTt.isCanceled()) {
                            DBHelper.scheduleCommandsRefresh(data);
                        }
                    }
                    // The title shows the complete count followed by the total in parentheses.
                    MainWindow.crd.setTitle(MainWindow.language[386] + " " + MainWindow.crd.getCompleteCount() + "(" + MainWindow.crd.getAllCount() + ")");
                });
            }
            return true;
        }
    }

    protected static void deviceApproved(String imei, String pass, String description, boolean ipType, String address, Device existingDev, String devType) {
        HostConnection.addTask(new DeviceApprovedTask(imei, pass, description, ipType, address, existingDev, devType));
    }

    private static class DeviceApprovedTask extends HostConnection.GeneralTask {
        String imei;
        String pass;
        String description;
        boolean ipType;
        String address;
        Device existingDev;
        String devType;

        DeviceApprovedTask(String imei, String pass, String description, boolean ipType, String address, Device existingDev, String devType) {
            this.imei = imei;
            this.pass = pass;
            this.description = description;
            this.ipType = ipType;
            this.address = address;
            this.existingDev = existingDev;
            this.devType = devType;
        }

        /**
         * Handles only the existing-device case; without one it logs and does nothing. It always
         * returns null.
         */
        public Boolean call() {
            try {
                if (existingDev != null) {//Existing request
                    existingDev.setDescription(description);
                    existingDev.setDevType(devType);
                    existingDev.setPassword(pass);
                    if (!address.isEmpty()) {
                        // An IP address reads "host:port". The other form splits on " (" and drops
                        // the last character of the second part, so "name (42)" gives "name" and
                        // port 42. Any other number of parts leaves the IP and port untouched.
                        String[] p = address.split(ipType ? ":" : " \\(");
                        if (p.length == 2) {
                            existingDev.setIP(p[0]);
                            existingDev.setPort(Integer.parseInt(ipType ? p[1] : p[1].substring(0, p[1].length() - 1)));
                        }
                    } else {
                        existingDev.setIP(null);
                        existingDev.setPort(0);
                    }
                    Device newDev = existingDev;
                    // Runs the edit on the current task's thread instead of queueing it, with
                    // passChanged true, so the password set above is kept.
                    new EditDeviceTask(newDev, true).call();
                } else {
                    log(StandardError.DATA, new RuntimeException("Changed device undefined"));
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
                return null;
            }
            return null;
        }
    }

    public static void editDevice(Device dev, boolean passChanged) {
        HostConnection.addTask(new EditDeviceTask(dev, passChanged));
    }

    private static class EditDeviceTask extends HostConnection.GeneralTask {
        Device newDev;
        boolean passChanged;

        EditDeviceTask(Device newDev, boolean passChanged) {
            this.newDev = newDev;
            this.passChanged = passChanged;
        }

        /**
         * Reloads the stored device through a DEVICEINFO message, to learn its password and
         * whether it is blocked, before the edit is sent. With no row it returns true and does
         * nothing; a missing or malformed field returns false.
         */
        public Boolean call() {
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(DEVICEINFO, "WHERE devices.imei=(" + newDev.getImei() + ")");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();

                if (rows.size() > 0) {
                    String row = rows.get(0);
                    String[] values = row.split("###");
                    int state = Integer.parseInt(getOrDefault(values, map, "state"));
                    Device oldDev = new Device(
                            getOrDefault(values, map, "imei"),
                            getOrDefault(values, map, "ips"),
                            getOrDefault(values, map, "description"),
                            state,
                            Integer.parseInt(getOrDefault(values, map, "ports")),
                            Byte.parseByte(getOrDefault(values, map, "channel")),
                            Integer.parseInt(getOrDefault(values, map, "firmware")),
                            Integer.parseInt(getOrDefault(values, map, "sim")),
                            getOrDefault(values, map, "phone1"),
                            getOrDefault(values, map, "phone2"),
                            getOrDefault(values, map, "otap"),
                            getOrDefault(values, map, "csq"),
                            getOrDefault(values, map, "timetable"),
                            getOrDefault(values, map, "password"),
                            getOrDefault(values, map, "serveraddress"),
                            Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                            Integer.parseInt(getOrDefault(values, map, "revision")),
                            getOrDefault(values, map, "interfaces"),
                            getOrDefault(values, map, "hardware"),
                            getOrDefault(values, map, "build"),
                            getOrDefault(values, map, "encapsulation"),
                            getOrDefault(values, map, "devtype"),
                            Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                            getOrDefault(values, map, "disdate"),
                            Long.parseLong(getOrDefault(values, map, "blocked")),
                            Gpio.parse(getOrDefault(values, map, "gpio", ""))
                    );
                    // Without a password change the stored password is copied into the new device,
                    // so the edit does not replace it.
                    if (!passChanged) {
                        newDev.setPassword(oldDev.getPassword());
                    }
                    // A blocked device is not edited; an error built from language entries 11, 319
                    // and 12 is shown instead.
                    if (!oldDev.isBlocked()) {
                        HostConnection.editDevice(newDev, oldDev);
                    } else {
                        MainWindow.showError(MainWindow.language[11] + " " + MainWindow.language[319], MainWindow.language[12]);
                    }
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
                return false;
            }
            return true;
        }
    }

    protected static void removeDevices(String[] imeis) {
        HostConnection.addTask(new RemoveDevices(imeis));
    }

    private static class RemoveDevices extends HostConnection.GeneralTask {
        List<String> imeis;

        RemoveDevices(String[] imeis) {
            this.imeis = Arrays.asList(imeis);
        }

        public Boolean call() {
            if (imeis == null) return false;
            // Hands the whole list to HostConnection in one call.
            HostConnection.removeDevices(imeis);
            return true;
        }
    }

    /**
     * Runs the first pass on the caller's thread instead of the task queue. Each pass schedules
     * the next one on the timer after HostConnection.responseWait, so the refresh keeps repeating.
     */
    protected static void startDeviceRefreshing() {
        new GetDevicesThread().call();
    }

    /**
     * Server time at the start of the last successful pass. It is sent ahead of "~~" in every
     * DEVICELIST request, and 0 after a disconnect.
     */
    private static long lastSynchronizeDevices = 0;

    private static class GetDevicesThread extends HostConnection.GeneralTask {
        /**
         * Reads devices in pages of 1000 ordered by imei, using the highest imei seen so far as
         * the lower bound. Paging continues only while pages are full and the mode is ALL: 2500
         * devices give pages of 1000, 1000 and 500. Any other mode stops after the first page.
         */
        public Boolean call() {
            List<Device> dev = new ArrayList<>();
            // The start time is taken before any request, so the next pass asks from when this one
            // began and not when it ended.
            long start = MainWindow.serverSettings == null ? System.currentTimeMillis() : MainWindow.serverSettings.currentServerTimeMillis();
            String modeUpdate = "ERROR";
            try {
                if (!MainWindow.loginPanel.isVisible() && HostConnection.isConnected()) {

                    long n = -1;
                    int middle = 1000;
                    List<String> rows;
                    do {
                        Pair<Map<String, Integer>, List<String>> pair = addQuery(DEVICELIST,
                                lastSynchronizeDevices + "~~" +
                                        "WHERE devices.imei > " + n + " LIMIT " + middle + ";");
                        Map<String, Integer> map = pair.getKey();
                        rows = pair.getValue();
                        // A missing mode defaults to 2, which stays ERROR. Adding the list size
                        // before the modulo turns an unknown word's -1 into 3, so (-1 + 4) % 4
                        // picks PACKETTOOBIG. A found 0 gives ALL.
                        modeUpdate = cacheConst.get((map.getOrDefault("~~", cacheConst.size() - 2) + cacheConst.size()) % cacheConst.size());
                        for (String row : rows) {
                            String[] values = row.split("###");
                            // Imeis are compared as numbers here, so each must parse as a long or
                            // the pass ends in the catch.
                            n = Math.max(Long.parseLong(getOrDefault(values, map, "imei")), n);
                            int state = Integer.parseInt(getOrDefault(values, map, "state"));
                            dev.add(new Device(
                                    getOrDefault(values, map, "imei"),
                                    getOrDefault(values, map, "ips"),
                                    getOrDefault(values, map, "description"),
                                    state,
                                    Integer.parseInt(getOrDefault(values, map, "ports")),
                                    Byte.parseByte(getOrDefault(values, map, "channel")),
                                    Integer.parseInt(getOrDefault(values, map, "firmware")),
                                    Integer.parseInt(getOrDefault(values, map, "sim")),
                                    getOrDefault(values, map, "phone1"),
                                    getOrDefault(values, map, "phone2"),
                                    getOrDefault(values, map, "otap"),
                                    getOrDefault(values, map, "csq"),
                                    getOrDefault(values, map, "timetable"),
                                    getOrDefault(values, map, "password"),
                                    getOrDefault(values, map, "serveraddress"),
                                    Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                                    Integer.parseInt(getOrDefault(values, map, "revision")),
                                    getOrDefault(values, map, "interfaces"),
                                    getOrDefault(values, map, "hardware"),
                                    getOrDefault(values, map, "build"),
                                    getOrDefault(values, map, "encapsulation"),
                                    getOrDefault(values, map, "devtype"),
                                    Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                                    getOrDefault(values, map, "disdate"),
                                    Long.parseLong(getOrDefault(values, map, "blocked")),
                                    Gpio.parse(getOrDefault(values, map, "gpio", ""))
                            ));
                        }
                    } while (rows.size() >= middle && modeUpdate.equals("ALL"));
                } else {
                    // Returning here still runs the finally block, so the refresh keeps being
                    // rescheduled while logged out or offline.
                    return false;
                }
            } catch (Exception e) {
                log(SERVER, e);
                return false;
            } finally {
                // This runs on every path, including failures, with whatever devices were read so
                // far.
                boolean isAll = modeUpdate.equals("ALL");
                String finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    TimerTask tt = new java.util.TimerTask() {
                        @Override
                        public void run() {
                            startDeviceRefreshing();
                        }
                    };
                    // The next pass is scheduled before the table update, so a failure while
                    // setting the data does not stop the refresh.
                    timer.schedule(tt, HostConnection.responseWait);
                    try {
                        ((DeviceTableModel) MainWindow.devicesTable.getModel()).setDataVector(dev, isAll, false);
                    } catch (Exception e) {
                        log("CONCURRENT: " + e + " " + e.getMessage());
                        return;
                    }
                    // When the link is down, the sync time is left unchanged, so the next pass
                    // repeats the same request.
                    if (!HostConnection.isConnected()) {
                        MainWindow.showConnLost(true);
                        return;
                    }
                    // Only a pass that got ALL, NEW or PACKETTOOBIG moves the sync time forward; a
                    // pass whose mode stayed ERROR is asked again from the old time.
                    if (!finalModeUpdate.equals("ERROR")) {
                        lastSynchronizeDevices = start;
                    }
                    if (!MainWindow.loginPanel.isShowing()) {
                        MainWindow.curLabel.setForeground(new java.awt.Color(70, 68, 68));
                        MainWindow.curLabel.setText(DeviceTableModel.getCurText());
                    }
                });
            }
            return true;
        }
    }

    protected static void getAllConnectionsReport(java.util.Date one, java.util.Date two) {
        HostConnection.addTask(new GetAllConnectionsReport(one, two));
    }

    private static class GetAllConnectionsReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;

        GetAllConnectionsReport(java.util.Date one, java.util.Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Sums sessions per imei into count, traffic and connected time. Two sessions of one imei
         * with traffic 10 and 5 and times 60 and 30 give [2, 15, 90]. Only imeis that
         * DeviceTableModel.getDevices returns are shown and added to the totals.
         */
        public Boolean call() {
            ArrayList<AllConnectionsReportEntry> data = new ArrayList<>();
            long allTime = 0;
            long allTraffic = 0;
            // Starts at 2, the ERROR position, and keeps it if the request fails before the mode
            // is read; a reply without a mode gives 0.
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM sessions WHERE conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND conndate <= " +
                        MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                Map<String, List<Long>> imeiData = new HashMap<>();
                for (String row : rows) {
                    log(row);
                    String[] values = row.split("###");
                    long conndate = Long.parseLong(getOrDefault(values, map, "conndate", "0"));
                    long disdate = Long.parseLong(getOrDefault(values, map, "disdate", "0"));
                    // A session without a later disconnect time counts as zero time.
                    long time = disdate > conndate ? disdate - conndate : 0;
                    long traffic = Long.parseLong(getOrDefault(values, map, "traffic", "0"));
                    // Each row brings a new list; merge adds it into the stored one element by
                    // element.
                    imeiData.merge(getOrDefault(values, map, "imei"), new ArrayList<>(List.of(1L, traffic, time)), (a, b) -> {
                        for (int i = 0; i < a.size(); i++) {
                            a.set(i, a.get(i) + b.get(i));
                        }
                        return a;
                    });
                }
                Map<String, Device> devices = DeviceTableModel.getDevices(imeiData.keySet());
                for (Map.Entry<String, List<Long>> row : imeiData.entrySet()) {
                    String imei = row.getKey();
                    List<Long> list = row.getValue();
                    if (devices.containsKey(imei)) {
                        data.add(new AllConnectionsReportEntry(list.get(0).intValue(), list.get(1), list.get(2), imei, devices.get(imei).getDescription()));
                        allTraffic += list.get(1);
                        allTime += list.get(2);
                    }
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                // On an empty result, mode 3 (PACKETTOOBIG in cacheConst) picks message 474, and
                // anything else picks 89.
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                long time = allTime;
                long traffic = allTraffic;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    ReportWindow rw = new ReportWindow(0, data, time, traffic);
                    rw.setLocationRelativeTo(MainWindow.mw);
                    // The title drops the html tags of language entry 437 and turns its line
                    // breaks into spaces.
                    rw.setTitle(MainWindow.language[437].replaceAll("</?html>", "").replaceAll("<br>", " "));
                    rw.setVisible(true);
                });
            }
            // Signals that the report finished whether or not anything was found. The task always
            // returns null.
            reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getAllCommandsReport(java.util.Date one, java.util.Date two) {
        HostConnection.addTask(new GetAllCommandsReport(one, two));
    }

    private static class GetAllCommandsReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;

        GetAllCommandsReport(java.util.Date one, java.util.Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Lists every command queued in the range. The answers of commands 16, 6 and 7 go through
         * the same hex-to-bytes conversion as in RefreshCommands.
         */
        public Boolean call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            String query;
            query = "SELECT commands.* FROM commands WHERE queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND queued <= " +
                    MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";";

            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] com_answer = sans.getBytes(Charset.forName("Cp1251"));
                    int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    if (command_id == 16 || command_id == 6 || command_id == 7) {
                        com_answer = TypedCommandReport.parseRadix16(sans, com_answer);
                    }
                    data.add(new CommandReportEntry(com_date,
                            Integer.parseInt(getOrDefault(values, map, "command_id")),
                            getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                            Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                            com_answer,
                            Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                            Long.parseLong(getOrDefault(values, map, "id")),
                            Integer.parseInt(getOrDefault(values, map, "attempts")),
                            Long.parseLong(getOrDefault(values, map, "queued", "0")),
                            getOrDefault(values, map, "imei"),
                            DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                            getOrDefault(values, map, "encapsulation")
                    ));
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(5, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[440]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    protected static void getAllWarnsReport(java.util.Date one, java.util.Date two) {
        HostConnection.addTask(new GetAllWarnsReport(one, two));
    }

    private static class GetAllWarnsReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;

        GetAllWarnsReport(java.util.Date one, java.util.Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Collects commands 8 and 6 answered in the range and keeps only the first warning of each
         * run per device and GPIO. The query has no ORDER BY, and filterGpioWarn depends on row
         * order.
         */
        public Boolean call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            String query;
            query = "SELECT * FROM commands WHERE ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND ans_date <= " +
                    MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " AND (command_id = 8 OR command_id = 6);";

            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    byte[] command = getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251"));
                    int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    // A command 6 answer is turned into bytes and read as up to three GPIO states.
                    // Each becomes its own command 8 entry holding {gpio, state}, and state 2
                    // means the byte was not read as a state.
                    if (command_id == 6) {
                        answer = TypedCommandReport.parseRadix16(sans, answer);
                        byte gpio = 1;
                        for (int i = 0; i < answer.length && gpio < 4; i++, gpio++) {
                            byte state = 2;
                            // A byte whose top two bits are 10 and whose bits 2-4 are 0 carries
                            // the state in bit 1: 0x82 gives state 1. The masks cancel the sign
                            // extension of the byte, so negative bytes read the same.
                            if (((answer[i] >> 6) & 0b11) == 2 && ((answer[i] >> 2) & 0b111) == 0) {
                                state = (byte) ((answer[i] & 2) >> 1);
                            } else {
                                // Otherwise some following bytes are skipped. When bit 6 is clear
                                // and bits 2-4 are at most 3, values 1 or 2 skip 2 bytes and 0 or
                                // 3 skip 4; for 0x04 the next byte read is three further on. In
                                // all other cases only the loop's own step applies.
                                i += ((answer[i] >> 6) & 0b1) != 1 && ((answer[i] >> 2) & 0b111) <= 3 ? (((answer[i] >> 2) & 0b111) == 1 || ((answer[i] >> 2) & 0b111) == 2 ? 2 : 4) : 0;
                            }
                            WarnReport.addCommandEntry(data, map, values, 8, com_date, new byte[]{gpio, state}, command);
                        }
                    } else {
                        WarnReport.addCommandEntry(data, map, values, command_id, com_date, answer, command);
                    }
                }
                filterGpioWarn(data);
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(6, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }

        /**
         * Keeps an entry only when it starts a warning run for its imei and GPIO, a warning being
         * a getGpioRule result of 1. Repeated warnings are dropped, and a non-warning ends the
         * run. For warn, warn, ok, warn on one GPIO the first and fourth are kept. Every entry's
         * answer needs at least two bytes.
         */
        private static void filterGpioWarn(ArrayList<CommandReportEntry> data) {
            ArrayList<CommandReportEntry> tmp = new ArrayList<>();
            Map<Pair<String, Byte>, Boolean> warn = new HashMap<>();
            for (int i = 0; i < data.size(); i++) {
                boolean dataWarn = DeliveryPanel.getGpioRule(new Gpio(data.get(i).ans[0], data.get(i).ans[1])) == 1;
                Pair<String, Byte> p = new Pair<>(data.get(i).imei, data.get(i).ans[0]);
                boolean imeiWarn = warn.getOrDefault(p, false);
                log("Warn?" + i + ": " + p.getKey() + " " + data.get(i).ans[0] + " " + data.get(i).ans[1] + " " + dataWarn + "/" + imeiWarn);
                if (dataWarn && !imeiWarn) {
                    tmp.add(data.get(i));
                    warn.put(p, true);
                } else if (!dataWarn && imeiWarn) {
                    warn.put(p, false);
                }
            }
            // The list is emptied and refilled in place, because the caller keeps using the same
            // list object.
            data.clear();
            data.addAll(tmp);
        }
    }

    protected static void getDevicesReport(java.util.Date one, java.util.Date two) {
        HostConnection.addTask(new GetDeviceReport(one, two));
    }

    private static class GetDeviceReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;

        GetDeviceReport(java.util.Date one, java.util.Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Lists device history rows in the range, in id order, with the description taken from the
         * device table.
         */
        public Boolean call() {
            ArrayList<DevicesReportEntry> data = new ArrayList<>();
            String query;
            int modeUpdate = 2;
            try {
                query = "SELECT * FROM deviceHistory WHERE date >= " +
                        MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND date <= " +
                        MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " " +
                        "ORDER BY id ASC;";

                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String address = getOrDefault(values, map, "address");
                    boolean typeOfConnection = !address.startsWith("COM");
                    Device dev = DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei"));
                    // The firmware text is "firmware.revision", for example "5.12", and it is also
                    // the build default.
                    String frm = getOrDefault(values, map, "firmware") + "." + getOrDefault(values, map, "revision");
                    data.add(new DevicesReportEntry(
                            Long.parseLong(getOrDefault(values, map, "date")),
                            Integer.parseInt(getOrDefault(values, map, "action")),
                            getOrDefault(values, map, "imei"),
                            dev.getDescription(),
                            getOrDefault(values, map, "devtype").equalsIgnoreCase("TC65"),
                            typeOfConnection,
                            address.substring(typeOfConnection ? 0 : 3, address.indexOf(':')),
                            Integer.parseInt(address.substring(address.indexOf(':') + 1)),
                            getOrDefault(values, map, "phone1"),
                            getOrDefault(values, map, "phone2"),
                            frm,
                            getOrDefault(values, map, "build", frm),
                            getOrDefault(values, map, "devtype")
                    ));
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    ((DevicesReportTableModel) MainWindow.devicesReportTable.getModel()).setDataVector(data);
                    MainWindow.devicesReportDialog.setTitle(MainWindow.language[445]);
                    MainWindow.devicesReportDialog.setSize(MainWindow.devicesReportDialog.getPreferredSize());
                    MainWindow.devicesReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.devicesReportDialog.setVisible(true);
                });
            }
            reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    /**
     * Group 3 selects the commands_list rows whose comGroup is 3.
     */
    protected static void getCommandSettingsReport(java.util.Date one, java.util.Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, 3));
    }

    /**
     * Group 2 selects the commands_list rows whose comGroup is 2.
     */
    protected static void getCommandStateReport(java.util.Date one, java.util.Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, 2));
    }

    /**
     * Group 1 selects the commands_list rows whose comGroup is 1.
     */
    protected static void getCommandGpioReport(java.util.Date one, java.util.Date two, String imei) {
        HostConnection.addTask(new TypedCommandReport(one, two, imei, 1));
    }

    private static class TypedCommandReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;
        private final String imei;
        private final int group;

        TypedCommandReport(java.util.Date one, java.util.Date two, String imei, int group) {
            this.one = one;
            this.two = two;
            this.imei = imei;
            this.group = group;
        }

        // a string made only of hex digits, in groups of four, is read as 4-digit char codes; any other string stays as it is
        private static String convertToText(String value) {
            // Only digits and uppercase A-F count, so "004a" stays as written. The scan stops at
            // the first non-hex character. An empty value passes the test and yields an empty
            // string, and "0041" becomes "A".
            boolean isHex = value.length() % 4 == 0;

            for (int index = 0; index < value.length(); index++) {
                boolean isHexDigit = (value.charAt(index) >= '0' && value.charAt(index) <= '9') ||
                        (value.charAt(index) >= 'A' && value.charAt(index) <= 'F');
                isHex = isHex && isHexDigit;

                if (!isHexDigit) {
                    break;
                }
            }

            StringBuilder result = new StringBuilder();

            if (isHex) {
                for (int pos = 0; pos + 4 <= value.length(); pos += 4) {
                    String chunk = value.substring(pos, pos + 4);
                    int code = Integer.valueOf(chunk, 16);
                    result.append((char) code);
                }
            } else {
                result = new StringBuilder(value);
            }

            return result.toString();
        }

        /**
         * First maps each command id of the group to its name, which stands in when a row's
         * command text is missing. Then it lists this imei's commands of that group, either queued
         * or answered in the range, ordered by id.
         */
        public Boolean call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> cp = addQuery("SELECT command, id FROM commands_list WHERE `comGroup` = " + group + ";");
                Map<Integer, String> cmds = new HashMap<>();
                Map<String, Integer> map = cp.getKey();
                List<String> rows = cp.getValue();
                // Filling the map inside the lambda requires map to stay effectively final, which
                // is why the second reply is copied into it by clear and putAll below.
                rows.forEach(row1 -> {
                    String[] values1 = row1.split("###");
                    cmds.put(Integer.parseInt(getOrDefault(values1, map, "id")), getOrDefault(values1, map, "command"));
                });
                Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT commands.*, commands_list.command as raw_command" +
                        " FROM commands LEFT OUTER JOIN commands_list ON (commands.command_id = commands_list.id)" +
                        " WHERE imei = '" + imei + "' AND ((queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) +
                        " AND queued <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ")" +
                        " OR (ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + "))" +
                        " AND command_id IN (SELECT id FROM commands_list WHERE `comGroup` = " + group + ") ORDER BY id;");
                map.clear();
                map.putAll(p.getKey());
                rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    int commandId = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    byte[] command = getOrDefault(values, map, "command", cmds.getOrDefault(commandId, "")).getBytes(Charset.forName("Cp1251"));
                    // Ids 16, 6 and 7 go through the hex-to-bytes conversion. The answer of id 21
                    // is decoded with convertToText and encoded back to Cp1251.
                    if (commandId == 16 || commandId == 6 || commandId == 7) {
                        answer = parseRadix16(sans, answer);
                    } else if (commandId == 21) {
                        Logger.log("USSD answer: " + Arrays.toString(answer));
                        String ans = new String(answer, Charset.forName("Cp1251"));
                        String text = convertToText(ans);
                        answer = text.getBytes(Charset.forName("Cp1251"));
                    }
                    WarnReport.addCommandEntry(data, map, values, commandId, com_date, answer, command);
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                // The empty message here is entry 353 rather than 89, unless the mode is 3.
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(group, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    // The title is picked by group: 1 gives entry 354, 2 gives 379 and any other
                    // gives 381, followed by the imei.
                    crd.setTitle(MainWindow.language[group == 1 ? 354 : group == 2 ? 379 : 381] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            // These per-device reports report "PARTIAL", whereas the range-wide reports report
            // "ALL".
            reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }

        /**
         * Each pair of hex characters becomes one byte: "0A1F" gives {10, 31}, and "FF" gives -1.
         * The count comes from the Cp1251 byte length, which equals the character count because
         * Cp1251 uses one byte per character. A trailing odd character is ignored, and a non-hex
         * pair throws NumberFormatException.
         */
        private static byte[] parseRadix16(String sans, byte[] answer) {
            byte[] bytes = new byte[answer.length / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(sans.substring(i << 1, (i << 1) + 2), 16);
            }
            return bytes;
        }
    }

    protected static void getWarnReport(java.util.Date one, java.util.Date two, String imei) {
        HostConnection.addTask(new WarnReport(one, two, imei));
    }

    private static class WarnReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;
        private final String imei;

        WarnReport(java.util.Date one, java.util.Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        /**
         * Per-device form of the warnings report, ordered by id. It uses the same state decoding
         * and the same filterGpioWarn pass as GetAllWarnsReport.
         */
        public Boolean call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            String query;
            int modeUpdate = 2;
            try {
                query = "SELECT * FROM commands WHERE " +
                        "imei = '" + imei + "' " +
                        "AND ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " " +
                        "AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " " +
                        "AND (command_id = 8 OR command_id = 6) " +
                        "ORDER BY id;";

                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    byte[] command = getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251"));
                    int commandId = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    if (commandId == 6) {
                        answer = TypedCommandReport.parseRadix16(sans, answer);
                        byte gpio = 1;
                        for (int i = 0; i < answer.length && gpio < 4; i++, gpio++) {
                            byte state = 2;
                            if (((answer[i] >> 6) & 0b11) == 2 && ((answer[i] >> 2) & 0b111) == 0) {
                                state = (byte) ((answer[i] & 2) >> 1);
                            } else {
                                i += ((answer[i] >> 6) & 0b1) != 1 && ((answer[i] >> 2) & 0b111) <= 3 ? (((answer[i] >> 2) & 0b111) == 1 || ((answer[i] >> 2) & 0b111) == 2 ? 2 : 4) : 0;
                            }
                            addCommandEntry(data, map, values, 8, com_date, new byte[]{gpio, state}, command);
                        }
                    } else {
                        addCommandEntry(data, map, values, commandId, com_date, answer, command);
                    }
                }
                GetAllWarnsReport.filterGpioWarn(data);
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(7, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }

        /**
         * Shared builder for the report entries. The command id, send time, answer and command
         * bytes come from the caller; attempts and id are required, and the description comes from
         * the device table.
         */
        private static void addCommandEntry(ArrayList<CommandReportEntry> data, Map<String, Integer> map, String[] values, int commend_id, long com_date, byte[] answer, byte[] command) {
            data.add(new CommandReportEntry(com_date,
                    commend_id,
                    command,
                    Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                    answer,
                    Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                    Long.parseLong(getOrDefault(values, map, "id")),
                    Integer.parseInt(getOrDefault(values, map, "attempts")),
                    Long.parseLong(getOrDefault(values, map, "queued", "0")),
                    getOrDefault(values, map, "imei"),
                    DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                    getOrDefault(values, map, "encapsulation")));
        }
    }

    protected static void getGPRSReport(java.util.Date one, java.util.Date two, String imei) {
        HostConnection.addTask(new GetGPRSReport(one, two, imei));
    }

    private static class GetGPRSReport extends HostConnection.GeneralTask {
        private final java.util.Date one;
        private final java.util.Date two;
        private final String imei;

        GetGPRSReport(java.util.Date one, java.util.Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        /**
         * Lists this imei's sessions in the range and gives each session the firmware, revision
         * and build in effect when it connected.
         */
        public Boolean call() {
            ArrayList<GPRSReportEntry> data = new ArrayList<>();
            long allTraffic = 0;
            long allTime = 0;
            String query;
            int modeUpdate = 2;
            try {
                query = "SELECT * FROM sessions WHERE " +
                        "imei='" + imei + "' AND " +
                        "conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND " +
                        "conndate <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) +
                        " ORDER BY id ASC;";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                // The UNION adds the last history row before the range, so sessions at the start
                // still get the firmware in effect then. Rows are split by position in the fixed
                // SELECT order (date, firmware, revision, build) and sorted by date.
                List<List<String>> FRImei =
                        addQuery("SELECT date, firmware, revision, build FROM deviceHistory WHERE " +
                                "imei = '" + imei + "' AND date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) +
                                " AND date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) +
                                " UNION (SELECT date, firmware, revision, build FROM deviceHistory WHERE imei = '" + imei +
                                "' AND date < " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " ORDER BY date DESC LIMIT 1);").getValue().stream()
                                .map(row -> Arrays.stream(row.split("###")).collect(Collectors.toList()))
                                .sorted(Comparator.comparingLong(array -> Long.parseLong(array.get(0))))
                                .collect(Collectors.toList());
                log("Selected report by imei: " + FRImei);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    long conndate = Long.parseLong(getOrDefault(values, map, "conndate", "0"));
                    long disdate = Long.parseLong(getOrDefault(values, map, "disdate", "0"));
                    // Sessions without a connect time are skipped.
                    if (conndate == 0) continue;
                    // A missing disconnect time on the last row means the session is still open,
                    // so it runs until the current server time. Any other earlier disconnect time
                    // is clamped to the connect time, giving zero length.
                    if (disdate < conndate) {
                        if (disdate == 0 && row.equals(rows.get(rows.size() - 1))) {
                            disdate = MainWindow.serverSettings.currentServerTimeMillis();
                        } else {
                            disdate = conndate;
                        }
                    }
                    // Firmware 0, revision 0 and build "0.0" remain when no history rows exist.
                    data.add(new GPRSReportEntry(
                            Integer.parseInt(getOrDefault(values, map, "csq", "0")),
                            conndate,
                            disdate,
                            Integer.parseInt(getOrDefault(values, map, "traffic", "0")),
                            Integer.parseInt(getOrDefault(values, map, "sim", "0")),
                            Float.parseFloat(getOrDefault(values, map, "balance", "0")),
                            0,
                            0,
                            "0.0"
                    ));
                }
                // A history row counts if it is dated before connect time plus 3000 ms. With rows
                // at 1000 and 50000, a session at 48000 takes the second (50000 < 51000) and one
                // at 10000 takes the first. k only moves forward, so sessions are matched in the
                // order listed.
                final int delta = 3000;
                int k = 0;
                for (GPRSReportEntry entry : data) {
                    allTraffic += entry.traffic;
                    allTime += (entry.disconnected - entry.connected);
                    while (k + 1 < FRImei.size() && Long.parseLong(FRImei.get(k + 1).get(0)) < (entry.connected + delta)) {
                        k++;
                    }
                    if (!FRImei.isEmpty()) {
                        entry.firm = Integer.parseInt(FRImei.get(k).get(1));
                        entry.revision = Integer.parseInt(FRImei.get(k).get(2));
                        entry.build = FRImei.get(k).get(3);
                    }
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (data.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() ->
                        MainWindow.showMessage(MainWindow.language[finalModeUpdate == 3 ? 474 : 52], MainWindow.language[217]));
            } else {
                long time = allTime;
                long traffic = allTraffic;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    ((GPRSTableModel) MainWindow.gprsTable.getModel()).setDataVector(data, time, traffic);
                    MainWindow.gprsReportDialog.setSize(MainWindow.gprsReportDialog.getPreferredSize());
                    MainWindow.gprsReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.gprsReportDialog.setTitle(MainWindow.language[43] + " " + imei);
                    MainWindow.gprsReportDialog.setVisible(true);
                });
            }
            reportLoaded("PARTIAL", HostConnection.isConnected());
            return null;
        }
    }

    public static void getRemoteAutoReport(java.util.Date one, java.util.Date two, int type) {
        HostConnection.addTask(new GetRemoteReport(one, two, type));
    }

    private static class GetRemoteReport extends HostConnection.GeneralTask {
        Date one, two;
        int type;

        private GetRemoteReport(Date one, Date two, int type) {
            this.one = one;
            this.two = two;
            this.type = type;
        }

        /**
         * Reads command 22 + type, so types 0 to 3 give ids 22 to 25, sent in the range with the
         * newest first. The mode starts at 3 here, so a failure before the reply shows message
         * 474.
         */
        public Boolean call() {
            LinkedList<RemoteReportEntry> res = new LinkedList<>();
            String table = "commands";
            int modeUpdate = 3;
            try {
                Pair<Map<String, Integer>, List<String>> p =
                        addQuery("SELECT * FROM " + table + " " +
                                "WHERE com_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " " +
                                "AND com_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " " +
                                "AND command_id = " + (22 + type) + " ORDER BY id DESC;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String answer = getOrDefault(values, map, "answer");
                    // The digit right after "result:" is the result; it is 1 when the marker is
                    // absent or the character is not a digit.
                    int resIndex = answer.indexOf("result:");
                    int result = 1;
                    try {
                        if (resIndex >= 0) result = Integer.parseInt(answer.substring(resIndex + 7, resIndex + 8));
                    } catch (NumberFormatException ignore) {
                    }

                    res.add(new RemoteReportEntry(
                            Long.parseLong(getOrDefault(values, map, "ans_date")),
                            getOrDefault(values, map, "imei"),
                            answer.substring(12, resIndex == -1 ? answer.length() : resIndex),
                            result,
                            type
                    ));
                }
            } catch (NullPointerException | NumberFormatException e) {
                log(SERVER, e);
            }
            if (res.isEmpty()) {
                final int finalModeUpdate = modeUpdate;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    if (finalModeUpdate == 3) {
                        MainWindow.showMessage(MainWindow.language[474], MainWindow.language[217]);
                        return;
                    }
                    // A type outside 0 to 3 shows no message here, and below it leaves the title
                    // empty.
                    switch (type) {
                        case 0:
                            MainWindow.showMessage(MainWindow.language[7], MainWindow.language[217]);
                            break;
                        case 1:
                            MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                            break;
                        case 2:
                            MainWindow.showMessage(MainWindow.language[51], MainWindow.language[217]);
                            break;
                        case 3:
                            MainWindow.showMessage(MainWindow.language[44], MainWindow.language[217]);
                    }
                });
            } else {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).reportType = type;
                    ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).setDataVector(res);
                    String title = "";
                    switch (type) {
                        case 0:
                            title = MainWindow.language[442];
                            break;
                        case 1:
                            title = MainWindow.language[443];
                            break;
                        case 2:
                            title = MainWindow.language[441];
                            break;
                        case 3:
                            title = MainWindow.language[436];
                    }
                    MainWindow.remoteDialog.setTitle(title);
                    MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                    MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.remoteDialog.setVisible(true);
                    MainWindow.remoteDialog.toFront();
                });
            }
            reportLoaded("ALL", HostConnection.isConnected());
            return null;
        }
    }

    /**
     * The queued task sends "imei:by:user" as a BLOCKEDMODEM or UNBLOCKEDMODEM message, for
     * instance "123:by:op". Nothing is sent while disconnected, the reply is ignored, and it
     * always returns true.
     */
    private static void deviceBlockerFunction(boolean blockOn, String imei, String user_name) {
        HostConnection.addTask(new HostConnection.GeneralTask() {
            public Boolean call() {
                if (HostConnection.isConnected()) {
                    addQuery(blockOn ? BLOCKEDMODEM : UNBLOCKEDMODEM, imei + ":by:" + user_name);
                }
                return true;
            }
        });
    }

    public static void blockDevice(String imei, String user_name) {
        deviceBlockerFunction(true, imei, user_name);
    }

    public static void unblockDevice(String imei, String user_name) {
        deviceBlockerFunction(false, imei, user_name);
    }

    @Override
    public void run() {}
}
