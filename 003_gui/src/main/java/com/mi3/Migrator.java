/*
 * Extends the base migrator by overriding moveData, which reads six tables from the old connection
 * and writes an SQL script to the given writer. Each table is fetched in pages of up to 10000
 * rows, ordered by its key column, and each page starts after the last key seen. Devices, device
 * history and sessions rows are rebuilt one at a time into the new column layout and written as
 * batched INSERT IGNORE statements. Any other table is copied as a whole by one server-side INSERT
 * ... SELECT statement. Hardware and device type are remembered from devices rows for the later
 * deviceHistory rows, and progress and errors are updated on the inherited fields as rows go by.
 */
package com.mi3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Migrator extends com.mi2.Migrator {
    public Migrator(String host, String port, String user, String password, String create, File fileLog, String oldDatabase) {
        super(host, port, user, password, create, fileLog, oldDatabase);
    }

    /**
     * Needs at least seven arguments in constructor order, with the sixth taken as a log file
     * path; any extra arguments are ignored.
     */
    public static void main(String[] args) throws IOException {
        if (args == null || args.length < 7) {
            throw new RuntimeException("Bad args length");
        } else {
            new Migrator(args[0], args[1], args[2], args[3], args[4], new File(args[5]), args[6]).deploy();
        }
    }

    @Override
    public void moveData(Connection oldConnection, BufferedWriter bw, long sum) throws IOException, SQLException {
        // Rows handled so far across all tables; progress is computed from it.
        long ind = 0;
        // Order matters: devices must come before deviceHistory, because deviceHistory rows read
        // the HDWs and devTypes maps that devices rows fill.
        List<String> tables = List.of("devices", "deviceHistory", "sessions", "users", "commands", "commands_list");
        // Column used to page through each table and to sort it.
        Map<String, String> keys = Map.of("devices", "imei", "deviceHistory", "id", "sessions", "id", "users", "name", "commands", "id", "commands_list", "id");
        Map<Long, String> HDWs = new HashMap<>();
        Map<Long, String> devTypes = new HashMap<>();

        int k = 10_000;
        long totalSum = 0;
        for (String table : tables) {
            // users is paged on a text key, so it starts from an SQL string literal; every other
            // table starts from 0.
            String index = table.equals("users") ? "''" : "0";
            String key = keys.get(table);
            bw.write("LOCK TABLES " + table + " WRITE;" + "\n");

            String preview = "INSERT IGNORE INTO " + table + " VALUES";
            // rowCounter is threaded through writeListToBufferedWriter, and rowIndex becomes the
            // new id for deviceHistory and sessions rows. rowIndex grows only when a row is
            // written, so the ids stay dense even when a row fails.
            long rowCounter = 1;
            long rowIndex = 1;

            boolean quit = false;
            long total = 0;

            // The row count feeds the progress jump when a table is copied in one statement. If
            // the count query returns no row, the table is skipped.
            try (Statement st = oldConnection.createStatement();
                 ResultSet rs = st.executeQuery("SELECT count(*) as summary FROM " + table + ";")) {
                if (rs.next()) {
                    total = rs.getLong("summary");
                } else {
                    quit = true;
                }
            }

            while (!quit) {
                try (Statement st = oldConnection.createStatement();
                     ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE " + key + " > " + index + " ORDER BY " + key + " LIMIT 10000;")) {
                    // last() and getRow() count the rows in this page, then first() moves back to
                    // the start.
                    rs.last();
                    int rowCount = rs.getRow();
                    boolean hasNextRow = rs.first();
                    // An empty page means the table is exhausted.
                    if (!hasNextRow || rowCount == 0) break;

                    log("Table update: " + table + ". Count of rows: " + rowCount);

                    List<String> toInsert = new ArrayList<>();

                    while (hasNextRow) {
                        try {
                            // Cleared for each row, so the error log shows only the values read
                            // for the failing row.
                            toInsert.clear();

                            switch (table) {
                                case "devices":
                                    long imei = rsGet(0L, rs, "imei");
                                    String hdw = rsGet("", rs, "hardware");
                                    // Kept by imei so that deviceHistory rows can copy the
                                    // device's hardware and type.
                                    HDWs.put(imei, hdw);

                                    String devType = rsGet("", rs, "devType");
                                    devTypes.put(imei, devType);

                                    insert(toInsert, Long.toString(imei));
                                    insert(toInsert, "-1"); //new col!!!
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "state")));
                                    insert(toInsert, rsGet("", rs, "IPs"));
                                    insert(toInsert, rsGet("", rs, "ports"));
                                    insert(toInsert, rsGet("", rs, "description"));
                                    insert(toInsert, rsGet("", rs, "password"));
                                    insert(toInsert, rsGet(false, rs, "delivery") ? "1" : "0");
                                    insert(toInsert, rsGet("", rs, "interfaces"));
                                    insert(toInsert, rsGet("", rs, "encapsulation"));
                                    insert(toInsert, rsGet("", rs, "serveraddress"));
                                    insert(toInsert, rsGet(false, rs, "callback") ? "1" : "0");
                                    break;
                                case "deviceHistory":
                                    imei = rsGet(0L, rs, "imei");
                                    int frm = rsGet(0, rs, "firmware");
                                    int rev = rsGet(0, rs, "revision");

                                    // The old id is not copied: rows are renumbered from 1 through
                                    // rowIndex, while the old id is still used for paging.
                                    insert(toInsert, Long.toString(rowIndex));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "action")));
                                    insert(toInsert, Long.toString(imei));
                                    insert(toInsert, rsGet("", rs, "address"));
                                    insert(toInsert, rsGet("", rs, "phone1"));
                                    insert(toInsert, rsGet("", rs, "phone2"));
                                    insert(toInsert, rsGet("", rs, "timetable"));
                                    insert(toInsert, rsGet("", rs, "otap"));
                                    insert(toInsert, Integer.toString(frm));
                                    insert(toInsert, Integer.toString(rev));
                                    // An imei with no devices row gets empty strings. The version
                                    // is firmware and revision joined by a dot, so 3 and 12 give
                                    // "3.12".
                                    insert(toInsert, HDWs.getOrDefault(imei, ""));
                                    insert(toInsert, frm + "." + rev);
                                    insert(toInsert, devTypes.getOrDefault(imei, ""));
                                    break;
                                case "sessions":
                                    int traffic = rsGet(0, rs, "traffic");

                                    insert(toInsert, Long.toString(rowIndex));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "conndate")));
                                    insert(toInsert, Integer.toString(rsGet(0, rs, "csq")));
                                    insert(toInsert, Float.toString(rsGet(0.f, rs, "balance")));
                                    // A true sim flag maps to 1 and false to 2.
                                    insert(toInsert, rsGet(false, rs, "sim") ? "1" : "2");
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "disdate")));
                                    insert(toInsert, Integer.toString(traffic));
                                    // Traffic is split in half with integer division, so 7 gives 3
                                    // and 3, while the first column keeps 7.
                                    insert(toInsert, Integer.toString(traffic / 2));
                                    insert(toInsert, Integer.toString(traffic / 2));
                                    insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                    insert(toInsert, "-1");
                                    break;
                                // Every other table is copied server-side from databaseFrom into
                                // irzserver4 under a read and write lock. A users table with 9
                                // source columns gets a constant 1 appended as an extra column.
                                // quit ends both loops after the first row.
                                default:
                                    bw.write("UNLOCK TABLES;");
                                    bw.newLine();
                                    bw.write("LOCK TABLES " + databaseFrom + "." + table + " READ, irzserver4." + table + " WRITE;");
                                    bw.newLine();
                                    bw.write("INSERT IGNORE INTO irzserver4." + table + " (SELECT *" +
                                            ((table.equalsIgnoreCase("users") && rs.getMetaData().getColumnCount() == 9) ? ", 1" : "")
                                            + " from " + databaseFrom + "." + table + ");");
                                    bw.newLine();
                                    quit = true;
                                    break;
                            }

                            // Only the rebuilt tables fill toInsert; the server-side copy leaves
                            // it empty.
                            if (!toInsert.isEmpty()) {
                                rowCounter = writeListToBufferedWriter(rowCounter, preview, toInsert, bw);
                                rowIndex++;
                            }
                        } catch (Exception eRow) {
                            // A failing row is counted and logged, and the loop goes on with the
                            // next row.
                            errors++;
                            log(Arrays.toString(eRow.getStackTrace()));
                            log("Exception in table " + table + ": " + eRow.getMessage() + ". Read: " + toInsert);
                        } finally {
                            // Runs in finally so the key advances even when a row fails; otherwise
                            // the next page query would return the same row again.
                            index = incIndex(index, key, table, rs);
                        }
                        hasNextRow = rs.next();
                        ind++;
                        // After a whole-table copy, ind jumps to the count of all rows up to the
                        // end of this table.
                        if (quit) {
                            hasNextRow = false;
                            ind = totalSum + total;
                        }
                        // Percentage floored to five decimals and capped at 100. For example, ind
                        // 1 and sum 3 give 33.33333. A zero sum makes the division infinite, which
                        // the cap turns into 100.
                        progress = Math.min(Math.floor((double) (100 * ind) / sum * 100_000) / 100_000, 100);
                    }
                }
            }

            // Ends the open INSERT only if at least one row was written to it.
            bw.write(rowCounter > 1 ? ";" + "\n" : "");
            bw.write("UNLOCK TABLES;\n\n\n");
            // Running total of finished tables' counts, used by the quit jump.
            totalSum += total;
        }
        bw.flush();
    }
}
