/*
 * Copies the data of a source MySQL schema into a target schema that is dropped, recreated and
 * given its structure from an SQL dump on each run. migrate reads every source table of
 * migrateTablesFromTo in list order, page by page on a key column, and queues one insert per row
 * on the matching target table. Rows that fail are logged and counted in errors, progress tracks
 * rows done against the server's row estimate, and exitCode becomes 0 only when every table is
 * done. Device, session and device-action rows share firmware/revision maps, so devices and gprs
 * must be read before devactions, which writes extra history rows from them.
 */
package com.mi;

import com.model.Pair;
import com.model.Report;
import com.util.MD5;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BaseMigrator implements Migrator {

    /**
     * Percent of estimated rows handled, from 0 to 100, cut to five decimals.
     */
    protected Double progress = 0.0;
    /**
     * Counts rows whose mapping threw; the row is skipped and the migration goes on.
     */
    protected Integer errors = 0;

    /**
     * Host, port, user and password in that order; migrate reads them by index.
     */
    protected String[] arguments;
    /**
     * Static, so all instances share one log file and the last one constructed sets it.
     */
    protected static File fileLog;

    /**
     * Source schema used in the connection URL, the USE statement and the row-count query.
     */
    protected String databaseFrom;
    /**
     * Target schema; migrate drops and rebuilds it on every run.
     */
    protected static final String databaseTo = "irzserver4";

    /**
     * Column list shared by commands and the report tables set, firm, sms and calls: 11
     * placeholders, in the order the default switch branch and the commands branch fill them.
     */
    private static final String q = " (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Each entry is source table → (target table, column list appended after "INSERT INTO
     * target"). Order matters: devices and gprs fill the firmware maps that devactions reads, so
     * they come first. The source key is also used raw in SQL and as the switch label, which is
     * why `set` keeps its backticks.
     */
    private static final List<Pair<String, Pair<String, String>>> migrateTablesFromTo = Arrays.asList(
            new Pair<>("users", new Pair<>("users", " (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("commands_list", new Pair<>("commands_list", " (id, command, comGroup) VALUES (?, ?, ?);")),
            new Pair<>("devices", new Pair<>("devices", " (imei, description, state, IPs, ports, password, delivery, devtype, interfaces, isServer, serveraddress, encapsulation, hardware, callback) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("gprs", new Pair<>("sessions", " (imei, conndate, csq, balance, sim, disdate, traffic) VALUES (?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("commands", new Pair<>("commands", q)),
            new Pair<>("`set`", new Pair<>("commands", q)),
            new Pair<>("firm", new Pair<>("commands", q)),
            new Pair<>("sms", new Pair<>("commands", q)),
            new Pair<>("calls", new Pair<>("commands",q)),
            new Pair<>("devactions", new Pair<>("deviceHistory", " (imei, date, action, address, phone1, phone2, timetable, otap, firmware, revision) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"))
    );

    /**
     * Only stores settings; no connection is opened until migrate runs.
     */
    public BaseMigrator(String host, String port, String user, String password, File fileLog) {
        arguments = new String[] {host, port, user, password};
        BaseMigrator.fileLog = fileLog;
        this.databaseFrom = "irzservertemp";
    }

    /**
     * Opens the log in append mode for each message and closes it again; a write failure is
     * printed and not passed on.
     */
    protected static void log(String message) {
        try (FileWriter fileWriter = new FileWriter(fileLog, true)) {
            fileWriter.append("[").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())).append("] ").append(message).append("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays -1 unless migrate reaches its end with no exception.
     */
    protected int exitCode = -1;

    @Override
    public int getExitCode() {
        return this.exitCode;
    }

    /**
     * Runs the whole migration synchronously; results are read back through getExitCode, getErrors
     * and getProgress.
     */
    @Override
    public void deploy() throws IOException {
        migrate();
    }

    /**
     * Any exception not caught per row ends the whole run in the outer catch, leaving exitCode at
     * -1 and tables after the failing one uncopied.
     */
    @Override
    public void migrate() {
        final String host = this.arguments[0];
        final String port = this.arguments[1];
        final String user = this.arguments[2];
        final String password = this.arguments[3];

        // The source connection stays open for the whole run; both target connections below are
        // nested inside it.
        try (Connection oldConnection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + this.databaseFrom + "?user=" + user + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false")) {
            // This connection names no schema, because the target schema may not exist yet when it
            // is dropped and created.
            try (Connection newConnection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/?user=" + user + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false")) {
                // Drop failure is only logged, e.g. on a first run when the target schema is
                // absent, so creation still goes ahead.
                this.drop(newConnection, databaseTo);
                newConnection.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS " + databaseTo + " CHARACTER SET = utf8;");
                // A missing dump or a failing statement makes this false; the exception thrown is
                // caught by the outer catch.
                if (!loadDbFromDump(newConnection)) {
                    throw new RuntimeException("Now database structure file");
                }
            }
            // Second target connection, now bound to the freshly built schema, used for all
            // inserts.
            try (Connection newConnection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + databaseTo + "?user=" + user + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false")) {

                long sum = 0;
                long processed = 0;

                // TABLE_ROWS is the server's estimate (approximate for InnoDB), so processed can
                // pass sum; progress is capped at 100 for that reason.
                try (ResultSet rs = oldConnection.prepareStatement("SELECT SUM(TABLE_ROWS) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + this.databaseFrom + "';").executeQuery()) {
                    if (rs.next()) {
                        sum = rs.getBigDecimal(1).longValue();
                    }
                }

                // Keeps the divisor in the progress formula at least 1 when the estimate is zero.
                sum = sum <= 0 ? 1 : sum;

                // Devices read so far; gprs divides 100000 by it to cap firmware entries per
                // device.
                int devcount = 0;
                // Time-ordered firmware timeline: timestamp → (imei, (firmware, revision)).
                // Colliding timestamps are bumped by 1 until free, so entries at 1000 and 1000
                // become keys 1000 and 1001 and none is overwritten.
                TreeMap<Long, Pair<Long, Pair<Integer, Integer>>> revFirm = new TreeMap<>();
                // Per imei, how many timeline entries gprs has added and the firmware/revision of
                // the last one; unseen imeis count as (0, (0, 0)).
                Map<Long, Pair<Integer, Pair<Integer, Integer>>> imRF = new HashMap<>();
                Map<Long, Pair<Boolean, Boolean>> history = new HashMap<>();

                // Points at the empty map for now; replaced by a fresh iterator on the first
                // devactions row, once the timeline is complete. element is the next timeline
                // entry not yet consumed.
                Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator = revFirm.entrySet().iterator();
                Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element = null;
                // Makes the timeline setup run once, on the first devactions row only.
                boolean revFirmWalkStarted = false;

                // Latest devactions info per imei (ip, port, phone1, phone2, timetable, otap,
                // firmware, revision), or null after an action 1 row, which makes fillFirmRev skip
                // that imei.
                Map<Long, List<String>> currentInfoByImei = new HashMap<>();
                // Per device with a con_time: ip, port, phones, timetable, otap, firmware and
                // revision taken from the devices table, used for the closing action 2 rows.
                Map<Long, List<String>> lastInfoByImei = new HashMap<>();

                // Timeline regrouped by imei (timestamp → firmware/revision), so each action row
                // can look up the version current at its date.
                HashMap<Long, TreeMap<Long, Pair<Integer, Integer>>> mp = new HashMap<>();

                for (Pair<String, Pair<String, String>> pair : migrateTablesFromTo) {
                    // Highest key copied so far, starting below every value: an empty quoted
                    // string for the text key of users, 0 otherwise. It is reset for each table.
                    String index = pair.key.equals("users") ? "''" : "0";
                    // Picks the paging column: users → name, devices → imei, the report tables
                    // (target commands but not source commands) and devactions → date, the rest →
                    // id. E.g. "sms" gives date, "gprs" (target sessions) gives id.
                    String key = pair.key.equals("users") ? "name" : (pair.key.equals("devices") ? "imei" : ((!pair.key.equals("commands") && pair.value.key.equals("commands")) || pair.key.equals("devactions") ? "date" : "id"));
                    // Page size; a page can hold more rows when keys tie at its upper bound.
                    final int limit = 100000;
                    // Ends only through the break on an empty page, so each table is read until no
                    // key above index remains.
                    while (true) {

                        // Sets each connection's default schema before every page, since the page
                        // queries name their tables without a schema.
                        try (Statement useFrom = oldConnection.createStatement(); Statement useTo = newConnection.createStatement()) {
                            useFrom.execute("USE " + this.databaseFrom + ";");
                            useTo.execute("USE " + databaseTo + ";");
                        }

                        // Takes every row with key above index up to the largest of the next limit
                        // keys, so rows sharing a key always land on the same page. E.g. keys 5,
                        // 5, 6 with limit 2: the max of the first two is 5, both 5s come now and
                        // the next page starts above 5.
                        try (Statement pageStatement = oldConnection.createStatement();
                             ResultSet rs = pageStatement.executeQuery("SELECT * FROM " + pair.key + " WHERE " + key + " > " + index + " AND " + key + " <= (SELECT MAX(" + key + ") FROM (SELECT " + key + " FROM " + pair.key + " WHERE " + key + " > " + index + " ORDER BY " + key + " LIMIT " + limit + ") AS page) ORDER BY " + key + ";");
                             PreparedStatement ps = newConnection.prepareStatement("INSERT INTO " + pair.value.key + pair.value.value)
                        ) {


                            // Jumps to the last row to learn the page size, then back to the first
                            // row to start reading.
                            rs.last();
                            int rowCount = rs.getRow();
                            boolean hasNextRow = rs.first();
                            // An empty page means the table is finished; this break leaves the
                            // paging loop.
                            if (!hasNextRow || rowCount == 0) break;

                            log("Table update: " + pair.value.key + ". Count of rows: " + rowCount);

                            while (hasNextRow) {

                                // Per-row guard: any exception, including a failing parse, is
                                // counted and logged, and the finally block still moves index on
                                // so paging does not stall.
                                try {

                                    switch (pair.key) {
                                        case "users":

                                            ps.setString(1, rsGet("", rs, "name"));
                                            // Every migrated user gets the MD5 hash of the same
                                            // fixed string as a password, whatever the source
                                            // held.
                                            ps.setString(2, MD5.execute("5492"));
                                            ps.setInt(3, rsGet(0, rs, "access"));
                                            ps.setBoolean(4, rsGet(false, rs, "enc_com"));
                                            ps.setBoolean(5, rsGet(false, rs, "mod_modem_set"));
                                            ps.setBoolean(6, rsGet(false, rs, "update_set"));
                                            ps.setBoolean(7, rsGet(false, rs, "add_delete_modem"));
                                            ps.setBoolean(8, rsGet(false, rs, "mod_modem_des"));
                                            ps.setBoolean(9, rsGet(false, rs, "firm_upgrade"));

                                            ps.addBatch();

                                            break;

                                        case "commands_list":

                                            try {
                                                long id = rsGet(0L, rs, "id");

                                                // Ids up to 21 are not copied. Ids from 22 on move
                                                // up by 4, past the report ids, e.g. 23 → 27.
                                                if (id <= 21) break;

                                                id += 4;

                                                ps.setLong(1, id);
                                                ps.setBinaryStream(2, rsGet(new ByteArrayInputStream(new byte[0]), rs, "command"));
                                                ps.setInt(3, rsGet(0, rs, "group"));

                                                ps.addBatch();
                                            } catch (SQLException e) {
                                                // A key clash whose message names PRIMARY KEY is
                                                // ignored; any other SQL error goes to the per-row
                                                // handler.
                                                if (!e.getMessage().contains("PRIMARY KEY"))
                                                    throw e;
                                            }

                                            break;

                                        case "devices":

                                            long imei = rsGet(0L, rs, "imei");
                                            // A false or null type prefixes the stored ip with
                                            // "COM", e.g. ip "1" becomes "COM1"; true keeps the ip
                                            // as is. The same value is stored in lastInfoByImei.
                                            String ip = (rsGet(false, rs, "type") ? "" : "COM") + rsGet("", rs, "ip");
                                            String portVal = String.valueOf(rsGet(0, rs, "port"));

                                            ps.setLong(1, imei);
                                            ps.setString(2, rsGet("", rs, "description"));
                                            ps.setInt(3, rsGet(0, rs, "state"));
                                            ps.setString(4, ip);
                                            ps.setString(5, portVal);
                                            ps.setString(6, rsGet("", rs, "password"));
                                            ps.setBoolean(7, rsGet(false, rs, "delivery"));
                                            ps.setString(8, rsGet("", rs, "devtype"));
                                            ps.setString(9, rsGet("", rs, "interf"));
                                            ps.setBoolean(10, rsGet(false, rs, "mode"));
                                            ps.setString(11, rsGet("", rs, "serveraddress"));
                                            ps.setString(12, rsGet("", rs, "encapsulation"));
                                            ps.setString(13, rsGet("", rs, "hardware"));
                                            ps.setBoolean(14, rsGet(false, rs, "callback"));

                                            // Only devices with a non-empty con_time get an entry
                                            // in lastInfoByImei and a timeline entry. con_time
                                            // must be a whole number; otherwise parseLong throws
                                            // and the device row is skipped as an error.
                                            String time = getNullValue(rsGet("", rs, "con_time"));
                                            if (time != null && !time.isEmpty()) {
                                                lastInfoByImei.put(
                                                        imei,
                                                        List.of(
                                                            ip,
                                                            portVal,
                                                            rsGet("", rs, "phone1"),
                                                            rsGet("", rs, "phone2"),
                                                            rsGet("", rs, "timetable"),
                                                            rsGet("", rs, "otap"),
                                                            String.valueOf(getOrDefault(rsGet(0, rs, "firmware"), 0)),
                                                            String.valueOf(getOrDefault(rsGet(0, rs, "revision"), 0))
                                                        )
                                                );
                                                // The device's firmware and revision enter the
                                                // timeline at con_time, moved up by 1 per collision.
                                                long t = Long.parseLong(time);
                                                while (revFirm.containsKey(t))
                                                    t++;
                                                revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"), new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"))));
                                            }

                                            devcount++;

                                            ps.addBatch();

                                            break;

                                        case "gprs":

                                            Pair<Boolean, Boolean> historyImei = history.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));

                                            // The session start is also the default disdate when
                                            // the source value is null, and the seed for a free
                                            // timeline key.
                                            long t = rsGet(0L, rs, "conndate");

                                            ps.setLong(1, rsGet(0L, rs, "imei"));
                                            ps.setLong(2, t);
                                            ps.setInt(3, rsGet(0, rs, "signal"));
                                            ps.setFloat(4, rsGet(0.0F, rs, "balance"));
                                            // A true sim flag stores 1, anything else 2.
                                            ps.setInt(5, rsGet(false, rs, "sim") ? 1 : 2);
                                            ps.setLong(6, rsGet(t, rs, "disdate"));
                                            ps.setInt(7, rsGet(0, rs, "traffic"));

                                            ps.addBatch();

                                            // This imei's count of gprs-added timeline entries and
                                            // its last recorded version.
                                            Pair<Integer, Pair<Integer, Integer>> p = imRF.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(0, new Pair<>(0, 0)));

                                            int frm = p.value.key;
                                            int rev = p.value.value;

                                            // Adds a timeline entry only while the imei is under
                                            // its share of 100000 entries and the session's
                                            // firmware or revision differs from the last recorded
                                            // one. E.g. 400 devices gives a cap of 250 per imei.
                                            // The first session of an imei compares against (0,
                                            // 0), not against the devices entry.
                                            if (p.key < 100000 / Math.max(devcount, 1) &&
                                                    (frm != rsGet(0, rs, "firmware") || rev != rsGet(0, rs, "revision"))) {
                                                // t is bumped only after conndate was bound, so the
                                                // stored session keeps its real date.
                                                while (revFirm.containsKey(t))
                                                    t++;
                                                Pair<Integer, Integer> revFrm = new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"));
                                                revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"), revFrm));
                                                imRF.compute(rsGet(0L, rs, "imei"),
                                                        (imei1, v) -> v == null ? new Pair<>(1, revFrm) : new Pair<>(v.key + 1, revFrm)
                                                );
                                            }

                                            break;

                                        case "commands":

                                            int com_id = rsGet(0, rs, "command_id");

                                            // Ids from 22 on move up by 4, e.g. 22 → 26, matching
                                            // the shift in commands_list.
                                            if (com_id >= 22)
                                                com_id += 4;

                                            ps.setLong(1, rsGet(0L, rs, "imei"));
                                            ps.setLong(2, rsGet(0L, rs, "queued"));
                                            ps.setLong(3, rsGet(0L, rs, "com_date"));
                                            ps.setInt(4, rsGet(0, rs, "attempts"));
                                            ps.setBinaryStream(5, rsGet(new ByteArrayInputStream(new byte[0]), rs, "answer"));
                                            ps.setLong(6, rsGet(0L, rs, "ans_date"));
                                            ps.setInt(7, rsGet(false, rs, "error") ? 1 : 0);
                                            ps.setInt(8, rsGet(false, rs, "interrupt") ? 1 : 0);
                                            ps.setInt(9, com_id);
                                            ps.setString(10, rsGet("", rs, "encapsulation"));
                                            ps.setBinaryStream(11, rsGet(new ByteArrayInputStream(new byte[0]), rs, "command"));

                                            ps.addBatch();

                                            break;

                                        case "devactions":

                                            historyImei = history.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));

                                            // The first devactions row comes after devices and
                                            // gprs are done, so the timeline is final here: the
                                            // walk starts at its earliest entry and mp is built by
                                            // grouping entries under their imei.
                                            if (!revFirmWalkStarted) {
                                                revFirmWalkStarted = true;
                                                revFirmIterator = revFirm.entrySet().iterator();
                                                if (revFirmIterator.hasNext())
                                                    element = revFirmIterator.next();
                                                for (Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> it : revFirm.entrySet()) {
                                                    TreeMap<Long, Pair<Integer, Integer>> t1 = new TreeMap<>();
                                                    t1.put(it.getKey(), it.getValue().value);
                                                    mp.merge(it.getValue().key, t1, (map1, map2) -> {
                                                        map1.putAll(map2);
                                                        return map1;
                                                    });
                                                }
                                            }

                                            // A null date becomes 0.
                                            Long date = rsGet(0L, rs, "date");

                                            // Must run before this row's parameters are set,
                                            // because it runs its own inserts on the same
                                            // statement. It writes action 2 rows for version
                                            // changes up to 3 s after this action's date and
                                            // returns the first entry not yet reached.
                                            element = fillFirmRev(element, currentInfoByImei, revFirmIterator, date + 3000L, ps, false);

                                            List<String> lastInfo = new ArrayList<>();

                                            lastInfo.add(rsGet("", rs, "ip"));
                                            lastInfo.add(rsGet(0, rs, "port").toString());
                                            lastInfo.add(rsGet("", rs, "phone1"));
                                            lastInfo.add(rsGet("", rs, "phone2"));
                                            lastInfo.add(rsGet("", rs, "timetable"));
                                            lastInfo.add(rsGet("", rs, "otap"));

                                            imei = rsGet(0L, rs, "imei");

                                            ps.setLong(1, imei);
                                            ps.setLong(2, date);
                                            ps.setLong(3, rsGet(0L, rs, "action"));

                                            insertList(ps, lastInfo);

                                            // Stays (0, 0) when no version is known for the imei.
                                            Pair<Integer, Integer> firmRev = new Pair<>(0, 0);
                                            TreeMap<Long, Pair<Integer, Integer>> tmp;
                                            // Takes the latest version at or before date + 3 s, or
                                            // the imei's earliest one if all come later. E.g.
                                            // entries {1000: (5,1), 9000: (6,0)} and date 5000:
                                            // the floor of 8000 is 1000, giving (5,1). With date
                                            // 7000 the floor of 10000 is 9000, giving (6,0).
                                            if ((tmp = mp.getOrDefault(imei, new TreeMap<>())).size() != 0) {
                                                Map.Entry<Long, Pair<Integer, Integer>> temp = tmp.floorEntry(date + 3000L);
                                                firmRev = (temp == null ? tmp.firstEntry() : temp).getValue();
                                                firmRev = Pair.of(firmRev.key == null ? 0 : firmRev.key, firmRev.value == null ? 0 : firmRev.value);
                                            }

                                            ps.setInt(9, firmRev.key);
                                            ps.setInt(10, firmRev.value);

                                            lastInfo.add(Integer.toString(firmRev.key));
                                            lastInfo.add(Integer.toString(firmRev.value));

                                            // Action 1 clears the imei's current info, so later
                                            // version changes write no rows for it until another
                                            // action arrives.
                                            currentInfoByImei.put(rsGet(0L, rs, "imei"), rsGet(0L, rs, "action") == 1 ? null : lastInfo);
                                            ps.addBatch();

                                            // On the last row of the table, isLastRs makes
                                            // fillFirmRev write every remaining change regardless
                                            // of date. Then each device from lastInfoByImei gets
                                            // an action 2 row stamped with the current time.
                                            if (rs.isLast() && (rowCount < limit || !hasRow(oldConnection, "SELECT 1 FROM " + pair.key + " WHERE " + key + " > " + date + " LIMIT 1;"))) {
                                                // Flushes the queued rows first, so they go in
                                                // before the closing rows. When devactions has no
                                                // rows this block never runs and no closing rows are
                                                // written.
                                                ps.executeBatch();
                                                // With isLastRs true the rest of the timeline is
                                                // drained whatever the dates; the returned entry is
                                                // not needed after this.
                                                fillFirmRev(element, currentInfoByImei, revFirmIterator, date + 3000L, ps, true);
                                                // list holds firmware and revision at index 6 and 7;
                                                // getIntValue turns null, "null" or empty into 0.
                                                for (Map.Entry<Long, List<String>> entry : lastInfoByImei.entrySet()) {
                                                    List<String> list = entry.getValue();
                                                    ps.setLong(1, entry.getKey());
                                                    ps.setLong(2, System.currentTimeMillis());
                                                    ps.setLong(3, 2);
                                                    insertList(ps, entry.getValue());
                                                    ps.setInt(9, getIntValue(list.get(6)));
                                                    ps.setInt(10, getIntValue(list.get(7)));
                                                    ps.addBatch();
                                                }

                                                ps.executeBatch();
                                            }

                                            break;

                                        default: // reports

                                            // Report rows become commands rows: the report date
                                            // fills the queued, com_date and ans_date columns, and
                                            // attempts is fixed at 1.
                                            ps.setLong(1, rsGet(0L, rs, "imei"));
                                            ps.setLong(2, rsGet(0L, rs, "date"));
                                            ps.setLong(3, rsGet(0L, rs, "date"));
                                            ps.setInt(4, 1);
                                            int result = rsGet(0, rs, "result");
                                            // The answer is built as text
                                            // "description:\n<description>\nresult:\n<result>" in
                                            // the platform's default charset; the result also goes
                                            // into the error column.
                                            ps.setBinaryStream(5, new ByteArrayInputStream(("description:\n" + rsGet("", rs, "description") + "\nresult:\n" + result).getBytes()));
                                            ps.setLong(6, rsGet(0L, rs, "date"));
                                            ps.setInt(7, result);
                                            ps.setInt(8, 1);
                                            // Report command ids start at 22, the range that the
                                            // +4 shift in commands_list and commands keeps clear.
                                            ps.setInt(9, 22 + Report.parseReport(pair.key));
                                            ps.setString(10, "");
                                            // The command column holds the source table name as
                                            // bytes, backticks included for `set`.
                                            ps.setBinaryStream(11, new ByteArrayInputStream(pair.key.getBytes()));

                                            ps.addBatch();

                                            break;
                                    }
                                } catch (Exception eRow) {
                                    // The row's parameters may be half set but are never added to
                                    // the batch, so the row is simply left out.
                                    this.errors++;
                                    log("Exception in table " + pair.key + ": " + eRow.getMessage());
                                } finally {
                                    // A users key is quoted, with backslashes and quotes doubled,
                                    // because it is pasted into the next page's SQL. Numeric keys
                                    // keep the larger of index and the row's key, with null
                                    // counting as 0.
                                    if (pair.key.equalsIgnoreCase("users"))
                                        index = "'" + rsGet("", rs, key).replace("\\", "\\\\").replace("'", "''") + "'";
                                    else index = String.valueOf(Math.max(Long.parseLong(index), rsGet(BigDecimal.ZERO, rs, key).longValue()));
                                }

                                // processed counts failed rows too, so progress still moves over
                                // them.
                                hasNextRow = rs.next();
                                processed++;

                                // Percent done, floored to five decimals and capped at 100. E.g. 1
                                // of 3 rows: 33.3333…·100000 floors to 3333333, giving 33.33333.
                                this.progress = Math.min(Math.floor(((double) (100 * (double) processed) / (double) sum) * 100000) / 100000, 100);
                            }

                            // A failing batch throws out of the table loop to the outer catch and
                            // ends the whole migration.
                            ps.executeBatch();

                        }
                    }

                }

            }
            // Reached only after every table in the list has been read to its end.
            log("Migration finished successfully");
            this.exitCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            log("Ups! Unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Failure is logged, not thrown; with a missing schema migrate goes on and creates it.
     */
    protected void drop(Connection cn, String database) {
        try {
            cn.createStatement().executeUpdate("DROP DATABASE " + database + ";");
        } catch (SQLException e) {
            log("Can not drop database");
        }
    }

    /**
     * Runs the SQL dump statement by statement on the given connection; true only if every
     * statement ran. Statements that ran before a failure stay applied.
     */
    protected static boolean loadDbFromDump(Connection connection) {
        try {
            try (Statement stat = connection.createStatement()) {
                // The path is relative to the working directory: src/DB/mydb.sql.
                String fileName = "src" + File.separatorChar + "DB" + File.separatorChar + "mydb.sql";
                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                        StringBuilder buf = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Blank lines are skipped; other lines are joined with nothing between
                            // them until a statement ends.
                            if (line.isEmpty()) continue;
                            buf.append(line);
                            // A line holding ";" or "$$" closes the statement gathered so far;
                            // text after the last such line is never run.
                            if (line.contains(";") || line.contains("$$")) {
                                try {
                                    stat.execute(buf.toString().trim());
                                } catch (SQLException e) {
                                    log("LOADING FAILED: SQL QUERY UNSUPPORTED: " + buf);
                                    // The first failing statement stops the load and logs the text
                                    // that failed.
                                    return false;
                                }
                                buf = new StringBuilder();
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    log("LOADING FAILED: DUMP NOT FOUND");
                    return false;
                } catch (IOException e) {
                    log("LOADING FAILED: INPUT FAILED: line");
                    return false;
                }
            }
            return true;
        } catch (SQLException e) {
            log("Ups! Unexpected sql exception in parser: " + e.getLocalizedMessage());
            return false;
        }
    }

    /** Whether the query finds a row; its statement is closed again. */
    protected static boolean hasRow(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rs.next();
        }
    }

    /**
     * Fills parameters 4–8 from list index 0–5: "ip:port", phone1, phone2, timetable, otap. Null,
     * "null" and empty become "", e.g. ip null and port "80" give ":80". The list needs at least
     * six items.
     */
    private static void insertList(PreparedStatement ps, List<String> list) throws SQLException {
        ps.setString(4, getNullValue(list.get(0)) + ":" + getNullValue(list.get(1)));
        ps.setString(5, getNullValue(list.get(2)));
        ps.setString(6, getNullValue(list.get(3)));
        ps.setString(7, getNullValue(list.get(4)));
        ps.setString(8, getNullValue(list.get(5)));
    }

    /**
     * Polled from outside while migrate runs.
     */
    @Override
    public double getProgress() {
        return progress;
    }

    /**
     * Maps null, empty and any case of "null" to "".
     */
    protected static String getNullValue(String value) {
        return getOrDefault(value, "");
    }

    /**
     * Same null handling with "0" as default; any other non-numeric text throws
     * NumberFormatException.
     */
    protected static int getIntValue(String value) {
        return Integer.parseInt(getOrDefault(value, "0"));
    }

    /**
     * Compares value.toString(), so any object whose text is empty or "null" in any case is
     * replaced too, e.g. the string "NULL" gives _default.
     */
    protected static <E> E getOrDefault(E value, E _default) {
        if (value == null || value.toString().equalsIgnoreCase("null") || value.toString().isEmpty()) return _default;
        return value;
    }

    /**
     * Walks the timeline from element, in time order, while entries are earlier than actionDate,
     * or all of them when isLastRs. For each entry whose imei has current info and a version
     * differing from it, an action 2 row is inserted right away with executeUpdate, timestamped
     * with the entry's time. Every passed entry is consumed whether written or not. Returns the
     * entry that stopped the walk, so the caller can resume there, or null once the timeline is
     * exhausted.
     */
    private static Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> fillFirmRev(
            Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element,
            Map<Long, List<String>> currentInfoByImei,
            Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator,
            long actionDate, PreparedStatement ps, boolean isLastRs
    ) throws NumberFormatException, SQLException {
        while (
                element != null &&
                        (isLastRs || element.getKey() < actionDate)) {
            // Imeis with no info or info cleared by action 1 get no row; their entries are still
            // consumed.
            List<String> lastInfo = currentInfoByImei.get(element.getValue().key);
            // Index 6 and 7 hold firmware and revision, written as numbers by devactions, so
            // parseInt gets digits.
            if (lastInfo != null && lastInfo.get(6) != null && lastInfo.get(7) != null &&
                    (element.getValue().value.key != Integer.parseInt(lastInfo.get(6)) || element.getValue().value.value != Integer.parseInt(lastInfo.get(7)))
            ) {
                ps.setLong(1, element.getValue().key);
                ps.setLong(2, element.getKey());
                ps.setLong(3, 2);
                insertList(ps, lastInfo);
                ps.setInt(9, element.getValue().value.key);
                ps.setInt(10, element.getValue().value.value);
                ps.executeUpdate();
            }
            // Advancing here keeps the entry that ends the loop unconsumed for the next call.
            if (revFirmIterator.hasNext())
                element = revFirmIterator.next();
            else return null;
        }
        return element;
    }

    /**
     * The type of the default picks the getter: Boolean, Long, stream and BigDecimal have their
     * own; anything else uses getObject with an unchecked cast. SQL NULL, a read error, or a value
     * getOrDefault treats as null all give back the default, so callers never get null. E.g.
     * rsGet(0, rs, "port") on a NULL port returns 0.
     */
    protected static <E> E rsGet(E object, ResultSet rs, String column) {
        E obj = object;
        try {
            if (obj instanceof Boolean) {
                Boolean value = rs.getBoolean(column);
                obj = (E) value;
            } else if (obj instanceof Long) {
                Long value = rs.getLong(column);
                obj = (E) value;
            } else if (obj instanceof ByteArrayInputStream) {
                try (InputStream value = rs.getBinaryStream(column)) {
                    obj = (E) value;
                } catch (IOException e) {
                    log("Error in autoclosing input stream in getting data from DB");
                }
            } else if (obj instanceof BigDecimal) {
                BigDecimal value = rs.getBigDecimal(column);
                obj = (E) value;
            } else obj = (E) rs.getObject(column);
            // wasNull is checked after the getter, because getBoolean and getLong return false or
            // 0 for NULL.
            if (rs.wasNull()) obj = null;
        } catch (SQLException e) {
            // A missing or unreadable column is logged, and the default passed in is returned.
            log("Error in parsing " + column + " like " + object.getClass().getName() + ": " + e.getMessage());
        }
        return getOrDefault(obj, object);
    }

    /**
     * Failed rows over all tables; it is not reset between runs.
     */
    @Override
    public int getErrors() {
        return this.errors;
    }

}
