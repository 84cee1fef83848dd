package com;

import static org.junit.Assert.assertEquals;

import com.model.Report;
import com.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Each migrator's main run on a small old database, its script fed to mysql as the README says,
 * and the rules the migration rests on. Working directory: 003_gui (src/DB/mydb.sql).
 */
public class MigratorsTest {
    private File script;
    private File log;

    @Before
    public void files() throws Exception {
        script = Files.createTempFile("create", ".sql").toFile();
        log = Files.createTempFile("migration", ".log").toFile();
        script.deleteOnExit();
        log.deleteOnExit();
    }

    private String[] args(String source) {
        return new String[]{TestDb.HOST, TestDb.PORT, "root", "", script.getPath(), log.getPath(), source};
    }

    /** The v2 migrator's main, then its script fed to mysql. */
    private void migrateV2() throws Exception {
        com.mi2.Migrator.main(args("irzserver"));
        TestDb.mysql("irzserver4", script);
    }

    @Test
    public void v2MainMigratesIrzserverAndMovesCommandIdsPastTheReports() throws Exception {
        TestDb.load("v2.sql");
        migrateV2();

        assertEquals(List.of("admin", "oper"), TestDb.column("SELECT name FROM irzserver4.users ORDER BY name"));
        assertEquals(List.of(MD5.execute("5492")), TestDb.column("SELECT DISTINCT password FROM irzserver4.users"));
        assertEquals(List.of("10.0.0.5:5001", "COM5:2"), TestDb.column("SELECT CONCAT(IP, ':', port) FROM irzserver4.devices ORDER BY imei"));
        assertEquals(List.of("3:3", "2:2"), TestDb.column("SELECT CONCAT(trfin, ':', trfout) FROM irzserver4.sessions ORDER BY conndate"));
        // a session without a disconnect date (NULL) ends at its connect date
        assertEquals(List.of("1600000200000", "1600000300000"), TestDb.column("SELECT disdate FROM irzserver4.sessions ORDER BY conndate"));
        // custom commands 22 and 26 become 26 and 30, in the list and in the commands alike; 21 stays
        assertEquals(List.of("reboot", "ping"), TestDb.column("SELECT command FROM irzserver4.commands_list WHERE id IN (26, 30) ORDER BY id"));
        assertEquals(List.of("*100#:21", "reboot:26", "ping:30", "`set`:25", "firm:24", "sms:23", "sms:23", "calls:22"),
                TestDb.column("SELECT CONCAT(command, ':', command_id) FROM irzserver4.commands ORDER BY id"));
        // two devactions rows, the firmware change from gprs, a closing row for each device and
        // an action-0 row for the device without devactions
        assertEquals(List.of("0:3.12", "2:3.13", "3:3.13", "2:1.1", "2:3.12", "0:1.1"),
                TestDb.column("SELECT CONCAT(action, ':', build) FROM irzserver4.deviceHistory ORDER BY id"));
    }

    @Test
    public void v2MainReadsEveryRowAcrossPagesOfRepeatedDates() throws Exception {
        TestDb.load("v2.sql");
        try (var cn = TestDb.root()) {
            // 10,000 more rows each, two to a date, past the migrator's pages of 10,000
            cn.createStatement().execute("INSERT INTO irzserver.sms SELECT 1600001000000 + seq DIV 2, 351234567890124, 'sms', 1 FROM irzserver.seq_1_to_10000");
            cn.createStatement().execute("INSERT INTO irzserver.devactions SELECT 1600001000000 + seq DIV 2, 351234567890123, 5, '10.0.0.5', 5001, '', '', '', '', 'ATM21' FROM irzserver.seq_1_to_10000");
        }
        migrateV2();

        assertEquals(List.of("10002"), TestDb.column("SELECT COUNT(*) FROM irzserver4.commands WHERE command_id = 23"));
        assertEquals(List.of("10000"), TestDb.column("SELECT COUNT(*) FROM irzserver4.deviceHistory WHERE action = 5"));
        // one closing row for each device, after the table's last row only
        assertEquals(List.of("2"), TestDb.column("SELECT COUNT(*) FROM irzserver4.deviceHistory WHERE action = 2 AND date > 1700000000000"));
        assertEquals(10_006, TestDb.count("irzserver4.deviceHistory"));
    }

    @Test
    public void v3MainMigratesIrzserver3() throws Exception {
        TestDb.load("v3.sql");
        com.mi3.Migrator.main(args("irzserver3"));
        TestDb.mysql("irzserver4", script);

        assertEquals(List.of("-1:10.0.0.7:5003", "-1:COM4:5"), TestDb.column("SELECT CONCAT(channel, ':', IP, ':', port) FROM irzserver4.devices ORDER BY imei"));
        assertEquals(List.of("1:4.2:HW3:ATM31", "2:4.3:HW3:ATM31", "3:1.0:HW4:TC65"),
                TestDb.column("SELECT CONCAT(id, ':', build, ':', hardware, ':', devtype) FROM irzserver4.deviceHistory ORDER BY id"));
        assertEquals(List.of("9:4:4:-1"), TestDb.column("SELECT CONCAT(traffic, ':', trfin, ':', trfout, ':', channel) FROM irzserver4.sessions"));
        assertEquals(List.of("admin:1"), TestDb.column("SELECT CONCAT(name, ':', mod_warn_set) FROM irzserver4.users"));
        assertEquals(List.of("14", "30"), TestDb.column("SELECT command_id FROM irzserver4.commands ORDER BY id"));
        assertEquals(27, TestDb.count("irzserver4.commands_list"));
    }

    @Test
    public void reportTablesMapToTheReportCommandIds() {
        assertEquals(22, 22 + Report.parseReport("calls"));
        assertEquals(23, 22 + Report.parseReport("sms"));
        assertEquals(24, 22 + Report.parseReport("firm"));
        assertEquals(25, 22 + Report.parseReport("`set`"));
        assertEquals(-1, Report.parseReport("set"));
    }

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        assertEquals("f01acd85b5e40e93f565627a8bb8bd98", MD5.execute("5492"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.execute(""));
        assertEquals(32, MD5.execute("пароль").length());
    }
}
