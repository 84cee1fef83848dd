/*
 * Copies the rows of an old MySQL database into an SQL script for the irzserver4 schema, after
 * creating that schema if absent and loading its structure with loadDbFromDump. deploy runs
 * migrate while a background thread redraws a console progress bar, and both read the inherited
 * exitCode and progress. migrate opens two connections, writes the script header and footer, and
 * hands the old connection to moveData. moveData walks migrateTablesFromTo in order, reads each
 * source table in key-ordered pages, and turns each row into a value tuple of an INSERT IGNORE
 * statement. Firmware changes gathered from devices and gprs go into a time-sorted map, which is
 * later merged by time into the deviceHistory rows written for devactions.
 */
package com.mi2;

import com.mi.BaseMigrator;
import com.model.Pair;
import com.model.Report;
import com.util.HexConverter;
import com.util.MD5;
import com.util.Validation;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Uses arguments, databaseFrom, exitCode, progress, errors and fileLog from BaseMigrator, as none
 * of them is declared here.
 */
public class Migrator extends BaseMigrator {

    /**
     * Position of the next tuple in the open INSERT statement. A value of 1 means no statement is
     * open, so the next tuple must start with the INSERT prefix. It is reset for each source
     * table.
     */
    protected Long rowCounter = 0L;

    /**
     * Indexes of firmware and revision in the ten-item device info lists built in moveData;
     * indexes 0 to 7 are ip, port, phone1, phone2, timetable, otap, devtype and hardware.
     */
    private static final int FIRM_COLUMN = 8;
    private static final int REV_COLUMN = 9;

    /**
     * Eleven target columns shared by five sources. Each row built for commands, `set`, firm, sms
     * and calls must add exactly eleven values in this order.
     */
    private static final String COMMAND_COLUMNS = "imei, queued, com_date, attempts, answer, ans_date, "
            + "error, interrupt, command_id, encapsulation, command";
    /**
     * Each entry maps a source table to a target table and its column list. The order matters:
     * devices must come before gprs, which reads devcount and revFirm, and both must come before
     * devactions, which consumes revFirm. `set` is quoted because SET is a MySQL keyword.
     */
    private static final List<Pair<String, Pair<String, String>>> migrateTablesFromTo = Arrays.asList(
            new Pair<>("users", new Pair<>("users", "name, password, access, enc_com, mod_modem_set, update_set, "
                    + "add_delete_modem, mod_modem_des, firm_upgrade")),
            new Pair<>("commands_list", new Pair<>("commands_list", "id, command, comGroup")),
            new Pair<>("devices",
                    new Pair<>("devices", "imei, description, state, IP, port, password, delivery, interface, "
                            + "serveraddress, encapsulation, callback")),
            new Pair<>("gprs", new Pair<>("sessions", "imei, conndate, csq, balance, sim, disdate, traffic, "
                    + "trfin, trfout")),
            new Pair<>("commands", new Pair<>("commands", COMMAND_COLUMNS)),
            new Pair<>("`set`", new Pair<>("commands", COMMAND_COLUMNS)),
            new Pair<>("firm", new Pair<>("commands", COMMAND_COLUMNS)),
            new Pair<>("sms", new Pair<>("commands", COMMAND_COLUMNS)),
            new Pair<>("calls", new Pair<>("commands", COMMAND_COLUMNS)),
            new Pair<>("devactions", new Pair<>("deviceHistory", "imei, date, action, address, phone1, phone2, "
                    + "timetable, otap, devtype, hardware, firmware, revision, build")));

    /**
     * arguments keeps host, port, user, password and the path of the output script, in that order,
     * for migrate to read back by index.
     */
    public Migrator(String host, String port, String user, String password, String create, File fileLog, String oldDatabase) {
        super(host, port, user, password, fileLog);
        this.arguments = new String[]{host, port, user, password, create};
        Migrator.fileLog = fileLog;
        this.databaseFrom = oldDatabase;
    }

    /**
     * Expects host, port, user, password, output script path, log file path and old database name,
     * in that order; fewer than seven throws before any work.
     */
    public static void main(String[] args) throws IOException {
        if (args == null || args.length < 7) {
            throw new RuntimeException("Bad args length");
        }
        new Migrator(args[0], args[1], args[2], args[3], args[4], new File(args[5]), args[6]).deploy();
    }

    /**
     * Draws a 20-cell bar, one '#' per 5%, then the value to five decimals. For 47.3 the rounded
     * 47 gives 9 '#' and 11 spaces. The trailing \r returns to the line start, so the next call
     * overwrites it.
     */
    private void printProgress(DecimalFormat df) {
        double progress = getProgress();
        int pr = (int) Math.round(progress);
        System.out.print("#".repeat(pr / 5) + " ".repeat(20 - pr / 5) + "\t" + df.format(progress) + "%\r");
    }

    @Override
    public void deploy() throws IOException {
        try {
            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(5);
            df.setMaximumFractionDigits(5);
            // The printer loops while getExitCode() returns -1 and stops once migrate sets an exit
            // code or the thread is interrupted during its 50 ms sleep.
            Thread t = new Thread(() -> {
                try {
                    while (getExitCode() == -1) {
                        printProgress(df);
                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                } catch (InterruptedException e) {
                    //ignore
                }
            });
            t.start();
            migrate();
            // Interrupting stops the printer at once; the extra printProgress call then shows the
            // final value.
            t.interrupt();
            printProgress(df);
        } catch (Exception e) {
            // Any exception from the thread setup or migrate marks the run as failed, so the check
            // below throws.
            exitCode = 1;
            log("Error: " + Arrays.toString(e.getStackTrace()));
        } finally {
            System.out.println();
        }
        // Only exit code 0, set at the end of a successful migrate, counts as success; any other
        // value throws IOException to the caller.
        if (getExitCode() != 0) {
            System.out.println("Migration failed. Completed: " + getProgress() + "%. Count of errors: " + getErrors());
            throw new IOException("Bad exit code");
        } else {
            System.out.println("Success");
        }
    }

    @Override
    public void migrate() {
        String host = arguments[0];
        String port = arguments[1];
        String user = arguments[2];
        String password = arguments[3];
        File create = new File(arguments[4]);
        // The old connection is bound to databaseFrom. The new one names no database, so it can
        // drop and create irzserver4. allowMultiQueries lets one statement string hold several
        // queries.
        try (Connection oldConnection = DriverManager
                .getConnection("jdbc:mysql://" + host + ":" + port + "/" + databaseFrom + "?user=" + user + "&password="
                        + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false");
             Connection newConnection = DriverManager
                     .getConnection("jdbc:mysql://" + host + ":" + port + "/?user=" + user + "&password=" + password
                             + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false")) {
            drop(newConnection, "irzserver4");
            newConnection.createStatement()
                    .executeUpdate("CREATE DATABASE IF NOT EXISTS irzserver4 CHARACTER SET = utf8;");
            // A false result ends the migration through the catch below, and exitCode is not set
            // to 0.
            if (!loadDbFromDump(newConnection)) {
                throw new RuntimeException("Now database structure file");
            }
            // Any earlier script at the output path is removed, so the file holds only this run's
            // output.
            FileUtils.deleteQuietly(create);
            try (BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(create), StandardCharsets.UTF_8))) {
                bw.write("# Database: irzserver4\n\n");
                long sum = 0;
                // The total of TABLE_ROWS for the old schema is the divisor for the progress
                // percentage.
                try (ResultSet rs = oldConnection
                        .prepareStatement("SELECT SUM(TABLE_ROWS) FROM INFORMATION_SCHEMA.TABLES WHERE " +
                                "TABLE_SCHEMA = '" + databaseFrom + "';").executeQuery()) {
                    if (rs.next()) {
                        sum = rs.getBigDecimal(1).longValue();
                    }
                }
                // A zero or negative total becomes 1, so the progress division keeps a positive
                // divisor.
                sum = sum <= 0L ? 1L : sum;
                moveData(oldConnection, bw, sum);
                // Writes a comment line with the old database name and whether it ends with
                // "temp", e.g. "# dbtemp true".
                bw.write("# " + databaseFrom + " " + databaseFrom.endsWith("temp") + "\n");
                // For a database name ending in "temp", the script itself ends by dropping that
                // old database.
                if (databaseFrom.endsWith("temp")) {
                    bw.newLine();
                    bw.write("DROP DATABASE " + databaseFrom + ";");
                }
                bw.flush();
            }
            log("Migration finished successfully");
            // Reached only when every step above succeeds; on an exception exitCode keeps its
            // previous value.
            exitCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            log("Ups! Unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Reads every table of migrateTablesFromTo from oldConnection and writes INSERT statements to
     * bw, updating progress against sum after each row. Its local maps carry device and firmware
     * data from one table to the next, so the table order matters.
     */
    @SuppressWarnings("BusyWait")
    protected void moveData(Connection oldConnection, BufferedWriter bw, long sum) throws IOException, SQLException {
        long rowsProcessed = 0;
        int devcount = 0;
        long now = System.currentTimeMillis();
        // revFirm maps a unique millisecond time to an imei and its firmware/revision pair. It is
        // filled by devices and gprs and read in time order by devactions.
        TreeMap<Long, Pair<Long, Pair<Integer, Integer>>> revFirm = new TreeMap<>();
        // imeiRevFirm holds, per imei, how many gprs firmware changes were recorded and the latest
        // pair.
        Map<Long, Pair<Integer, Pair<Integer, Integer>>> imeiRevFirm = new HashMap<>();
        Map<Long, Pair<Boolean, Boolean>> imeiHistory = new HashMap<>();
        Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator = revFirm.entrySet().iterator();
        Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element = null;
        // currentInfoByImei holds each device's latest devactions info, or null after an action-1
        // row. lastInfoByImei holds the ten-item info taken from the devices table.
        Map<Long, List<String>> currentInfoByImei = new HashMap<>();
        Map<Long, List<String>> lastInfoByImei = new HashMap<>();
        // usedImei holds devices from the devices table that have not yet appeared in devactions.
        Set<Long> usedImei = new HashSet<>();
        Map<Long, String> HDWs = new HashMap<>();
        HashMap<Long, TreeMap<Long, Pair<Integer, Integer>>> revFirmByImei = new HashMap<>();
        for (Pair<String, Pair<String, String>> pair : migrateTablesFromTo) {
            // Paging starts below every key: the empty string for user names, 0 for numeric keys.
            String index = pair.key.equals("users") ? "''" : "0";
            // Picks the paging column. users pages by name and devices by imei. firm, sms, calls,
            // `set` and devactions page by date. gprs, commands and commands_list page by id.
            String key = pair.key.equals("users") ? "name" : pair.key.equals("devices") ? "imei" : (!pair.key.equals("commands") && pair.value.key.equals("commands")) || pair.key.equals("devactions") ? "date" : "id";
            int rowLimit = 10_000;
            // commands is the target of five sources, so it is locked and unlocked once per
            // source.
            bw.write("LOCK TABLES " + pair.value.key + " WRITE;\n");
            String preview = "INSERT IGNORE INTO " + pair.value.key + " (" + pair.value.value + ") VALUES";
            // Starts each table with a fresh INSERT statement.
            rowCounter = 1L;
            while (true) {
                try (Statement useStatement = oldConnection.createStatement()) {
                    // The old connection is pointed back at databaseFrom before each page query.
                    useStatement.execute("USE " + databaseFrom + ";");
                }
                // Each page starts after the largest key seen so far, so a row is read at most
                // once. A page ends with every row of its last key, as dates repeat.
                try (Statement pageStatement = oldConnection.createStatement(); ResultSet rs = pageStatement.executeQuery("SELECT * FROM " + pair.key + " WHERE " + key + " > " + index + " AND " + key + " <= (SELECT MAX(" + key + ") FROM (SELECT " + key + " FROM " + pair.key + " WHERE " + key + " > " + index + " ORDER BY " + key + " LIMIT " + rowLimit + ") AS page) ORDER BY " + key + ";")) {
                    // Moving to the last row gives the page size through getRow; an empty page
                    // gives 0.
                    rs.last();
                    int rowCount = rs.getRow();
                    // The table's last page is the one with no row past its last key.
                    boolean lastPage = rowCount > 0 && !hasRow(oldConnection, "SELECT 1 FROM " + pair.key + " WHERE " + key + " > " + incIndex(index, key, pair.key, rs) + " LIMIT 1;");
                    // rs.first returns the cursor to the start and tells whether the page has any
                    // row.
                    boolean hasNextRow = rs.first();
                    if (!hasNextRow || rowCount == 0) {
                        // When devactions is exhausted, devices still in usedImei get a history
                        // row, as they had no action of their own.
                        if (pair.key.equalsIgnoreCase("devactions")) {
                            addImportedDevices(bw, preview, usedImei, lastInfoByImei);
                        }
                        break;
                    }
                    log("Table update: " + pair.value.key + ". Count of rows: " + rowCount);
                    List<String> toInsert = new ArrayList<>();
                    while (hasNextRow) {
                        try {
                            // toInsert is reused across rows, so it is emptied before each row is
                            // built.
                            toInsert.clear();
                            switch (pair.key) {
                                case "devices": {
                                    // Device type is "TC65" when tc65 is set, otherwise devtype,
                                    // and "ATM2" when devtype is empty.
                                    boolean tc65 = rsGet(false, rs, "tc65");
                                    String devType = tc65 ? "TC65" : rsGet("", rs, "devtype");
                                    devType = devType.isEmpty() ? "ATM2" : devType;
                                    long imei = rsGet(0L, rs, "imei");
                                    usedImei.add(imei);
                                    // When type is false the address gets a "COM" prefix, e.g. ip
                                    // "3" becomes "COM3".
                                    String ip = (rsGet(false, rs, "type") ? "" : "COM") + rsGet("", rs, "ip");
                                    String portVal = String.valueOf(rsGet(0, rs, "port"));
                                    insert(toInsert, Long.toString(imei));
                                    insert(toInsert, validateString(rsGet("", rs, "description")));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "state")));
                                    insert(toInsert, ip);
                                    insert(toInsert, portVal);
                                    insert(toInsert, rsGet("", rs, "password"));
                                    insert(toInsert, rsGet(false, rs, "delivery") ? "1" : "0");
                                    insert(toInsert, rsGet("", rs, "interf"));
                                    insert(toInsert, rsGet("", rs, "serveraddress"));
                                    insert(toInsert, rsGet("", rs, "encapsulation"));
                                    insert(toInsert, rsGet(false, rs, "callback") ? "1" : "0");
                                    // A missing or empty con_time falls back to the run's start
                                    // time, so each device still gets a revFirm entry.
                                    String time = getNullValue(rsGet("", rs, "con_time"));
                                    if (time == null || time.isEmpty()) {
                                        time = String.valueOf(now);
                                    }
                                    // hardware is kept per imei so that devactions rows, which
                                    // have no hardware column here, can reuse it.
                                    HDWs.put(imei, rsGet("", rs, "hardware"));
                                    // Ten items in the order insertList and FIRM_COLUMN/REV_COLUMN
                                    // expect; this list feeds the final action-2 rows and
                                    // addImportedDevices.
                                    lastInfoByImei.put(imei, List.of(ip, portVal, rsGet("", rs, "phone1"), rsGet("", rs, "phone2"),
                                            rsGet("", rs, "timetable"), rsGet("", rs, "otap"), devType,
                                            rsGet("", rs, "hardware"), String.valueOf(getOrDefault(rsGet(0, rs, "firmware"), 0)),
                                            String.valueOf(getOrDefault(rsGet(0, rs, "revision"), 0))));
                                    // find the first free timestamp slot
                                    long slot = Long.parseLong(time);
                                    while (revFirm.containsKey(slot)) slot++;
                                    // Two devices with con_time 5000 get slots 5000 and 5001, so
                                    // neither firmware entry overwrites the other.
                                    revFirm.put(slot, new Pair<>(rsGet(0L, rs, "imei"), new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"))));
                                    // devcount sets the per-device limit on firmware changes that
                                    // gprs may record.
                                    devcount++;
                                    break;
                                }
                                case "users":
                                    insert(toInsert, rsGet("", rs, "name"));
                                    // The password column gets MD5.execute of a fixed string for
                                    // every user; the old password is not copied.
                                    insert(toInsert, MD5.execute("5492"));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "access")));
                                    insert(toInsert, rsGet(false, rs, "enc_com") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "mod_modem_set") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "update_set") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "add_delete_modem") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "mod_modem_des") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "firm_upgrade") ? "1" : "0");
                                    break;
                                case "commands_list":
                                    long id = rsGet(0L, rs, "id");
                                    // Ids up to 21 are not copied. Ids from 22 on move up by 4,
                                    // past the report ids 22 to 25, e.g. 23 becomes 27.
                                    if (id <= 21) {
                                        break;
                                    }
                                    id += 4;
                                    insert(toInsert, Long.toString(id));
                                    // Binary command bytes go through stringifyBytes, and insert
                                    // leaves the UNHEX form unquoted.
                                    insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "command").readAllBytes()));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "group")));
                                    break;
                                case "commands":
                                    int com_id = rsGet(0, rs, "command_id");
                                    // Command ids of 22 or more are raised by 4, as in
                                    // commands_list: 22 becomes 26 and 30 becomes 34.
                                    com_id = com_id >= 22 ? com_id += 4 : com_id;
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "queued")));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "com_date")));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "attempts")));
                                    insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "answer").readAllBytes()));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "ans_date")));
                                    insert(toInsert, rsGet(false, rs, "error") ? "1" : "0");
                                    insert(toInsert, rsGet(false, rs, "interrupt") ? "1" : "0");
                                    insert(toInsert, Integer.toString(com_id));
                                    insert(toInsert, rsGet("", rs, "encapsulation"));
                                    insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "command").readAllBytes()));
                                    break;
                                case "gprs": {
                                    Pair<Boolean, Boolean> historyImei = imeiHistory.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));
                                    long connDate = rsGet(0L, rs, "conndate");
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                    insert(toInsert, Long.toString(connDate));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "signal")));
                                    insert(toInsert, Float.toString(rsGet(0.0f, rs, "balance")));
                                    // A true sim flag becomes 1 and a false one 2.
                                    insert(toInsert, rsGet(false, rs, "sim") ? "1" : "2");
                                    // A missing disdate falls back to the session's conndate.
                                    insert(toInsert, Long.toString(rsGet(connDate, rs, "disdate")));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "traffic")));
                                    // trfin and trfout each get half the traffic by integer
                                    // division, e.g. 7 gives 3 and 3.
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "traffic") / 2));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "traffic") / 2));
                                    // Unknown imeis start at count 0 and firmware 0.0, so their
                                    // first nonzero firmware seen in gprs is recorded.
                                    Pair<Integer, Pair<Integer, Integer>> p = imeiRevFirm.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(0, new Pair<>(0, 0)));
                                    int frm = p.value.key;
                                    int rev = p.value.value;
                                    // Caps recorded changes per imei at 500000 divided by the
                                    // device count, e.g. 500 each for 1000 devices.
                                    if (p.key < 500_000 / Math.max(devcount, 1)) {
                                        // Only a change from the last recorded pair is added. It
                                        // takes the first free millisecond at or after conndate,
                                        // and the imei's count rises by one.
                                        if (frm != rsGet(0, rs, "firmware") || rev != rsGet(0, rs, "revision")) {
                                            while (revFirm.containsKey(connDate)) connDate++;
                                            Pair<Integer, Integer> revFrm = new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"));
                                            revFirm.put(connDate, new Pair<>(rsGet(0L, rs, "imei"), revFrm));
                                            imeiRevFirm.compute(rsGet(0L, rs, "imei"), (imei1, old) -> old == null ? new Pair<>(1, revFrm) : new Pair<>(old.key + 1, revFrm));

                                        }
                                    }
                                    break;
                                }
                                case "devactions": {
                                    Long imei = rsGet(0L, rs, "imei");
                                    Pair<Boolean, Boolean> historyImei = imeiHistory.getOrDefault(imei, new Pair<>(false, false));
                                    // On the first devactions row, revFirm is complete. An
                                    // iterator over it and per-imei time maps are built here,
                                    // once. revFirm must not change after this point, or the
                                    // iterator fails.
                                    if (revFirmByImei.isEmpty()) {
                                        revFirmIterator = revFirm.entrySet().iterator();
                                        if (revFirmIterator.hasNext()) {
                                            element = revFirmIterator.next();
                                        }
                                        for (Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> entry : revFirm.entrySet()) {
                                            TreeMap<Long, Pair<Integer, Integer>> t = new TreeMap<>();
                                            t.put(entry.getKey(), entry.getValue().value);
                                            revFirmByImei.merge(entry.getValue().key, t, (map1, map2) -> {
                                                map1.putAll(map2);
                                                return map1;
                                            });
                                        }
                                    }
                                    // Writes every pending firmware change timed before this row's
                                    // date plus 3000 ms, then keeps the first entry not yet
                                    // written.
                                    element = fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, false, bw, preview);
                                    List<String> lastInfo = new ArrayList<>();
                                    lastInfo.add(rsGet("", rs, "ip"));
                                    lastInfo.add(rsGet(0, rs, "port").toString());
                                    lastInfo.add(rsGet("", rs, "phone1"));
                                    lastInfo.add(rsGet("", rs, "phone2"));
                                    lastInfo.add(rsGet("", rs, "timetable"));
                                    lastInfo.add(rsGet("", rs, "otap"));
                                    lastInfo.add(rsGet("", rs, "devtype"));
                                    lastInfo.add(HDWs.getOrDefault(imei, ""));
                                    // The device now has a history of its own, so
                                    // addImportedDevices skips it.
                                    usedImei.remove(imei);
                                    Long date = rsGet(0L, rs, "date");
                                    insert(toInsert, Long.toString(imei));
                                    insert(toInsert, Long.toString(date));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "action")));
                                    insertList(toInsert, lastInfo);
                                    Pair<Integer, Integer> firmRev = new Pair<>(0, 0);
                                    TreeMap<Long, Pair<Integer, Integer>> byTime;
                                    // Uses the device's latest firmware entry at or before
                                    // date+3000, or its earliest one if all are later. With
                                    // entries at 1000 and 20000, date 18000 picks 20000 and date 0
                                    // picks 1000. With no entries the build is "0.0".
                                    if ((byTime = revFirmByImei.getOrDefault(imei, new TreeMap<>())).size() != 0) {
                                        var floor = byTime.floorEntry(date + 3_000);
                                        firmRev = (floor == null ? byTime.firstEntry() : floor).getValue();
                                        firmRev = Pair
                                                .of(firmRev.key == null ? 0 : firmRev.key, firmRev.value == null ? 0 : firmRev.value);
                                    }
                                    insert(toInsert, Integer.toString(firmRev.key));
                                    insert(toInsert, Integer.toString(firmRev.value));
                                    insert(toInsert, firmRev.key + "." + firmRev.value);
                                    lastInfo.add(Integer.toString(firmRev.key));
                                    lastInfo.add(Integer.toString(firmRev.value));
                                    // An action-1 row clears the device's current info, so
                                    // fillFirmRev writes no firmware-change rows for it until a
                                    // later action sets the info again.
                                    currentInfoByImei.put(rsGet(0L, rs, "imei"), rsGet(0L, rs, "action") == 1 ? null : lastInfo);
                                    // On the final row of the table, the current row is
                                    // written first to keep order. The remaining firmware changes
                                    // are then drained, and one action-2 row per device is added
                                    // with the current time. toInsert ends up empty, so the shared
                                    // write after the switch skips this row.
                                    if (lastPage && rs.isLast()) {
                                        writeListToBufferedWriter(preview, toInsert, bw);
                                        toInsert.clear();
                                        fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, true, bw, preview);
                                        // Each device from the devices table gets a closing
                                        // action-2 row, timed at that moment, with the firmware
                                        // and revision from its devices row.
                                        for (var entry : lastInfoByImei.entrySet()) {
                                            List<String> list = entry.getValue();
                                            toInsert = new ArrayList<>();
                                            insert(toInsert, Long.toString(entry.getKey()));
                                            insert(toInsert, Long.toString(System.currentTimeMillis()));
                                            insert(toInsert, Integer.toString(2));
                                            insertList(toInsert, entry.getValue());
                                            insert(toInsert, Integer.toString(getIntValue(list.get(FIRM_COLUMN))));
                                            insert(toInsert, Integer.toString(getIntValue(list.get(REV_COLUMN))));
                                            insert(toInsert, getIntValue(list.get(FIRM_COLUMN)) + "." + getIntValue(list.get(REV_COLUMN)));
                                            writeListToBufferedWriter(preview, toInsert, bw);
                                            toInsert.clear();
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    // "`set`", "firm", "sms" and "calls" rows become commands
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                    insert(toInsert, "1");
                                    // result fills both the answer text and the error column.
                                    int result = rsGet(0, rs, "result");
                                    // The answer is Cp1251 text such as
                                    // "description:\nX\nresult:\n0", stored as bytes through
                                    // UNHEX.
                                    insert(toInsert, stringifyBytes(("description:\n" + rsGet("", rs, "description") + "\nresult:\n" + result)
                                            .getBytes(Charset.forName("Cp1251"))));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                    insert(toInsert, Integer.toString(result));
                                    insert(toInsert, "1");
                                    // The command id is 22 plus Report.parseReport of the table
                                    // name, in the band that commands_list rows skip over.
                                    insert(toInsert, Integer.toString(22 + Report.parseReport(pair.key)));
                                    insert(toInsert, "");
                                    insert(toInsert, stringifyBytes(pair.key.getBytes(Charset.forName("Cp1251"))));
                                    break;
                                }
                            }
                            // Rows that build no values, such as commands_list ids up to 21, add
                            // nothing to the statement.
                            if (!toInsert.isEmpty()) {
                                writeListToBufferedWriter(preview, toInsert, bw);
                            }
                        } catch (Exception eRow) {
                            // A failing row is counted and logged, and the table goes on with the
                            // next row.
                            errors++;
                            log(Arrays.toString(eRow.getStackTrace()));
                            log("Exception in table " + pair.key + ": " + eRow.getMessage() + ". Read: " + toInsert);
                        } finally {
                            // The paging key moves past this row even when it failed, so the next
                            // page does not read it again.
                            index = incIndex(index, key, pair.key, rs);
                        }
                        hasNextRow = rs.next();
                        rowsProcessed++;
                        // Percent of estimated rows done, floored to five decimals and capped at
                        // 100. 250 of 1000 gives 25.0.
                        progress = Math.min(Math.floor((double) (100 * rowsProcessed) / sum * 100_000) / 100_000, 100);
                    }
                }
            }
            // Closes a statement still open after the table's last tuple; counter 1 means the last
            // batch was already closed.
            bw.write(rowCounter > 1 ? ";\n" : "");
            bw.write("UNLOCK TABLES;\n\n\n");
        }
        bw.flush();
    }

    /**
     * Returns the next paging bound from the row under the cursor. For users it is the quoted,
     * escaped name. For other tables it is the larger of the old index and the row's key, e.g.
     * "100" and key 150 give "150". Errors are logged and rethrown.
     */
    public String incIndex(String index, String key, String table, ResultSet rs) {
        try {
            if (table.equalsIgnoreCase("users")) {
                index = String.format("'%s'", escape(rsGet("", rs, key)));
            } else {
                index = String.valueOf(Math.max(Long.parseLong(index), rsGet(BigDecimal.ZERO, rs, key).longValue()));
            }
            return index;
        } catch (Exception e) {
            log("Bad index");
            throw e;
        }
    }

    /**
     * Wraps the bytes as UNHEX('<hex>') so MySQL rebuilds the exact bytes, and insert passes this
     * form unquoted.
     */
    private String stringifyBytes(byte[] answer) {
        return "UNHEX('" + HexConverter.bytesToHex(answer) + "')";
    }

    /**
     * Writes one action-0 row, timed now, for each device left in usedImei. Each is removed as it
     * is written, so a second call writes nothing.
     */
    private void addImportedDevices(BufferedWriter bw, String preview, Set<Long> usedImei, Map<Long, List<String>> lastInfoByImei) throws IOException {
        Iterator<Long> imeiIterator = usedImei.iterator();
        long now = System.currentTimeMillis();
        while (imeiIterator.hasNext()) {
            long imei = imeiIterator.next();
            List<String> toInsert = new ArrayList<>(List.of(String.valueOf(imei), String.valueOf(now), "0"));
            // Falls back to ten empty strings, so the FIRM_COLUMN and REV_COLUMN lookups stay in
            // range.
            List<String> lastInfo = lastInfoByImei.getOrDefault(imei, List.of("", "", "", "", "", "", "", "", "", ""));
            insertList(toInsert, lastInfoByImei.getOrDefault(imei, lastInfo));
            insert(toInsert, lastInfo.get(FIRM_COLUMN));
            insert(toInsert, lastInfo.get(REV_COLUMN));
            insert(toInsert, lastInfo.get(FIRM_COLUMN) + "." + lastInfo.get(REV_COLUMN));
            writeListToBufferedWriter(preview, toInsert, bw);
            imeiIterator.remove();
        }
    }

    /**
     * Values of the form UNHEX('hex') are added raw; all others are escaped and single-quoted,
     * e.g. O'Neil becomes 'O\'Neil'.
     */
    protected static void insert(List<String> toInsert, String value) {
        toInsert.add(value.matches("UNHEX\\('[0-9A-Fa-f]*'\\)") ? value : "'" + escape(value) + "'");
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escape(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Keeps only the characters Validation.isValidCharacter accepts, in order; empty input gives
     * an empty string.
     */
    private String validateString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Validation.isValidCharacter(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes one tuple: a counter above 1 joins it with a comma, and a counter of 1 starts it with
     * preview. At every multiple of 3500 the statement is ended with ";\n" and 1 is returned, so
     * the next tuple opens a new INSERT. Otherwise the counter goes up by one.
     */
    protected long writeListToBufferedWriter(long rowCounter, String preview, List<String> value, BufferedWriter bw) throws IOException {
        bw.write((rowCounter > 1 ? "," : preview) + " (" + value.stream().reduce((a, b) -> a + ", " + b).orElse("") + ")");
        if (rowCounter % 3_500 == 0L) {
            bw.write(";\n");
            return 1;
        }
        return ++rowCounter;
    }

    /**
     * Keeps the field rowCounter in step across all writers of the current table and logs the new
     * counter.
     */
    private void writeListToBufferedWriter(String preview, List<String> value, BufferedWriter bw) throws IOException {
        rowCounter = writeListToBufferedWriter(rowCounter, preview, value, bw);
        log("Counter: " + rowCounter);
    }

    /**
     * Writes seven columns: address as ip:port, then items 2 to 7. Firmware and revision are added
     * by each caller.
     */
    private static void insertList(List<String> toInsert, List<String> list) {
        insert(toInsert, getNullValue(list.get(0)) + ":" + getNullValue(list.get(1)));
        insert(toInsert, getNullValue(list.get(2)));
        insert(toInsert, getNullValue(list.get(3)));
        insert(toInsert, getNullValue(list.get(4)));
        insert(toInsert, getNullValue(list.get(5)));
        insert(toInsert, getNullValue(list.get(6)));
        insert(toInsert, getNullValue(list.get(7)));
    }

    /**
     * Returns the first revFirm entry not yet handled, or null once the iterator is spent. It
     * writes an action-2 history row only when the device has current info whose firmware or
     * revision differs from the entry's.
     */
    private Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> fillFirmRev(Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element,
                                                                             Map<Long, List<String>> currentInfoByImei,
                                                                             Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator,
                                                                             ResultSet rs, boolean last, BufferedWriter bw, String preview) throws NumberFormatException,
            SQLException, IOException {
        // Walks revFirm in time order while entries fall before the row date plus 3000 ms. On the
        // table's last row it walks all remaining entries. The hasNext check breaks out before the
        // loop step, so next() is never called on an exhausted iterator.
        for (; element != null && (last || element.getKey() < (rsGet(0L, rs, "date") + 3_000)); element = revFirmIterator.next()) {
            // Entries for devices with no devactions row yet, or whose last action was 1, find no
            // info and are passed over.
            List<String> lastInfo = currentInfoByImei.get(element.getValue().key);
            List<String> toInsert = new ArrayList<>();
            if (lastInfo != null
                && (lastInfo.get(FIRM_COLUMN) != null && lastInfo.get(REV_COLUMN) != null)
                && (element.getValue().value.key != Integer.parseInt(lastInfo.get(FIRM_COLUMN))
                    || element.getValue().value.value != Integer.parseInt(lastInfo.get(REV_COLUMN)))) {
                insert(toInsert, Long.toString(element.getValue().key));
                insert(toInsert, Long.toString(element.getKey()));
                insert(toInsert, Long.toString(2));
                insertList(toInsert, lastInfo);
                insert(toInsert, Long.toString(element.getValue().value.key));
                insert(toInsert, Long.toString(element.getValue().value.value));
                insert(toInsert, element.getValue().value.key + "." + element.getValue().value.value);
                writeListToBufferedWriter(preview, toInsert, bw);
            }
            if (!revFirmIterator.hasNext()) {
                element = null;
                break;
            }
        }
        return element;
    }
}
