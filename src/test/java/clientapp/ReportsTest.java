package clientapp;

import static clientapp.ClientSession.await;
import static clientapp.ClientSession.button;
import static clientapp.ClientSession.clickLater;
import static clientapp.ClientSession.login;
import static clientapp.ClientSession.onEdt;
import static clientapp.ClientSession.online;
import static clientapp.ClientSession.report;
import static clientapp.ClientSession.rows;
import static clientapp.ClientSession.saveAs;
import static clientapp.ClientSession.server;
import static clientapp.ClientSession.showing;
import static clientapp.ClientSession.takeMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.update;

import device.DeviceStub;

import gui.CommandsReportDialog;
import gui.ReportWindow;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import service.ServiceMessage;

import utils.ServerFixture;
import utils.ServerSettings;

/**
 * The reports of the reports tab against the real channel server, on rows made by two device
 * stand-ins (sessions, history, answered commands) and result rows in the server's tables; each
 * window's Excel and XML export read back. The server answers at most 5 rows (MAX_ROW).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsTest {
    private static final String A = "350000000000701";
    private static final String B = "350000000000702";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Date WEEK_AGO = new Date(System.currentTimeMillis() - 7 * DAY);
    private static final Date TODAY = new Date();
    private static File dir;
    private static DeviceStub a;

    @BeforeClass
    public static void start() throws Exception {
        ClientSession.startAccepted(null);
        a = online(A, true, "ATM");
        online(B, false, "ATM");
        Thread.sleep(1500);
        // a second operator has the server send them (admin is the client's), one after another
        update("INSERT INTO users SELECT 'operator', password, access, enc_com, mod_modem_set, update_set, add_delete_modem,"
                + " mod_modem_des, firm_upgrade, mod_warn_set FROM users WHERE name='admin'");
        long now = System.currentTimeMillis();
        try (ServerFixture.Client c = server.client()) {
            c.login("operator", "5492");
            command(c, now, 6, new byte[]{'@', 2});
            command(c, now, 21, "$ussd=*100#\r".getBytes());
            command(c, now, 14, new byte[]{'@', 1});
            command(c, now, 17, "1234$ipr=115200\r".getBytes());
        }
        // a closed session with traffic, as the server writes it when a device goes
        update("INSERT INTO sessions (conndate, csq, balance, sim, disdate, traffic, imei) VALUES (?, 20, 105.5, 1, ?, 700, ?)",
                now - 3_600_000, now - 3_600_000 + 125_000, A);
        dir = Files.createTempDirectory("reports").toFile();
        login("admin", "5492", 2);
    }

    @AfterClass
    public static void stop() throws Exception {
        ClientSession.stop();
    }

    /** A command for device A, queued at now, sent by the server and answered (or given up). */
    private static void command(ServerFixture.Client c, long now, int id, byte[] command) throws Exception {
        update("INSERT INTO commands (imei, queued, command_id, command, encapsulation) VALUES (?, ?, ?, ?, '1.0')", A, now, id, command);
        assertEquals("OK", c.askText(ServiceMessage.getSendCommand()));
        await(() -> one("SELECT id FROM commands WHERE command_id=? AND queued=? AND (ans_date > 0 OR attempts > 2)", id, now));
    }

    private static Sheet excel(File f) throws Exception {
        return Workbook.getWorkbook(f).getSheet(0);
    }

    private static String xml(File f) throws Exception {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        return Files.readString(f.toPath());
    }

    @Test
    public void a_devicesHistoryShowsTheAddedDevicesAndGoesToExcel() throws Exception {
        report(0, WEEK_AGO, TODAY, null);
        await(() -> MainWindow.devicesReportDialog.isShowing());
        List<List<String>> rows = rows(MainWindow.devicesReportTable.getModel());
        assertEquals(2, rows.size());
        assertEquals(List.of(MainWindow.language[82], A), rows.get(0).subList(1, 3));
        assertEquals("25.3", rows.get(0).get(9));
        clickLater(button(MainWindow.devicesReportDialog, MainWindow.language[81]));
        File f = new File(dir, "history.xls");
        saveAs(f);
        Sheet s = excel(f);
        assertEquals(MainWindow.language[77], s.getCell(2, 0).getContents());
        assertEquals(B, s.getCell(2, 2).getContents());
        assertEquals(rows.get(1).get(0), s.getCell(0, 2).getContents());
        onEdt(() -> MainWindow.devicesReportDialog.setVisible(false));
    }

    @Test
    public void b_gprsSessionsOfOneDeviceEndWithTheTotalsAndGoToExcel() throws Exception {
        report(3, WEEK_AGO, TODAY, A);
        await(() -> MainWindow.gprsReportDialog.isShowing());
        List<List<String>> rows = rows(MainWindow.gprsTable.getModel());
        assertEquals(4, rows.size());
        assertEquals("700", rows.get(2).get(7));
        assertEquals("00:02:05", rows.get(2).get(8));
        List<String> totals = rows.get(3);
        assertEquals(List.of(MainWindow.language[388], "700", "00:02:05"), List.of(totals.get(0), totals.get(7), totals.get(8)));
        clickLater(button(MainWindow.gprsReportDialog, MainWindow.language[81]));
        File f = new File(dir, "gprs.xls");
        saveAs(f);
        Sheet s = excel(f);
        assertEquals(MainWindow.language[134], s.getCell(7, 0).getContents());
        assertEquals(MainWindow.language[387], s.getCell(8, 0).getContents());
        assertEquals(List.of(MainWindow.language[388], "700", "00:02:05"),
                List.of(s.getCell(0, 4).getContents(), s.getCell(7, 4).getContents(), s.getCell(8, 4).getContents()));
        onEdt(() -> MainWindow.gprsReportDialog.setVisible(false));
    }

    @Test
    public void c_allConnectionsCountSessionsPerDeviceAndGoToExcelAndXml() throws Exception {
        report(1, WEEK_AGO, TODAY, null);
        ReportWindow w = await(() -> showing(ReportWindow.class));
        List<List<String>> rows = rows(w.gprsTable.getModel());
        assertEquals(3, rows.size());
        List<String> a = rows.stream().filter(r -> r.get(0).equals(A)).findFirst().orElseThrow();
        assertEquals(List.of("3", "700"), List.of(a.get(2), a.get(4)));
        assertEquals(List.of(MainWindow.language[388], "700"), List.of(rows.get(2).get(0), rows.get(2).get(4)));
        File xls = new File(dir, "connections.xls");
        clickLater(button(w, MainWindow.language[81]));
        saveAs(xls);
        assertEquals(MainWindow.language[388], excel(xls).getCell(0, 3).getContents());
        File x = new File(dir, "connections.xml");
        clickLater(button(w, MainWindow.language[135]));
        saveAs(x);
        assertTrue(xml(x).contains(">" + A + "</cell>"));
        assertTrue(xml(x).contains("<cell name=\"" + MainWindow.language[391] + "\">700</cell>\n  </total>"));
        onEdt(w::dispose);
    }

    @Test
    public void d_allCommandsGoToExcelAndXmlAndACellIsCopied() throws Exception {
        report(2, WEEK_AGO, TODAY, null);
        CommandsReportDialog d = await(() -> showing(CommandsReportDialog.class));
        assertEquals(MainWindow.language[440], d.getTitle());
        List<List<String>> rows = rows(d.commandsTable.getModel());
        assertEquals(4, rows.size());
        assertEquals(List.of(A, MainWindow.language[362]), List.of(rows.get(0).get(0), rows.get(0).get(4)));
        assertEquals("Balance 105.5", rows.get(1).get(6));
        File xls = new File(dir, "commands.xls");
        clickLater(button(d, MainWindow.language[81]));
        saveAs(xls);
        assertEquals("Balance 105.5", excel(xls).getCell(6, 2).getContents());
        File x = new File(dir, "commands.xml");
        clickLater(button(d, MainWindow.language[135]));
        saveAs(x);
        assertTrue(xml(x).contains(">Balance 105.5</cell>"));
        onEdt(() -> d.commandsTable.changeSelection(1, 6, false, false));
        assertEquals("Balance 105.5", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        onEdt(d::dispose);
    }

    @Test
    public void e_perDeviceGpioStateAndSettingsReportsTakeTheirCommandGroups() throws Exception {
        report(4, WEEK_AGO, TODAY, A);
        CommandsReportDialog gpio = await(() -> showing(CommandsReportDialog.class));
        List<List<String>> rows = rows(gpio.commandsTable.getModel());
        assertTrue(rows.stream().allMatch(r -> r.get(1).equals(MainWindow.language[362])));
        assertEquals("1(I): 0. 2(I): 1. 3(I): 0.", rows.get(rows.size() - 1).get(5));
        onEdt(gpio::dispose);
        report(5, WEEK_AGO, TODAY, A);
        CommandsReportDialog state = await(() -> showing(CommandsReportDialog.class));
        rows = rows(state.commandsTable.getModel());
        assertEquals(2, rows.size());
        assertEquals(List.of("USSD", "Balance 105.5"), List.of(rows.get(0).get(1), rows.get(0).get(3)));
        assertEquals(MainWindow.language[344], rows.get(1).get(1));
        assertTrue(rows.get(1).get(3), rows.get(1).get(3).endsWith("(20)"));
        onEdt(state::dispose);
        report(6, WEEK_AGO, TODAY, A);
        CommandsReportDialog settings = await(() -> showing(CommandsReportDialog.class));
        rows = rows(settings.commandsTable.getModel());
        assertEquals(List.of(MainWindow.language[332], "115200"), rows.get(0).subList(1, 3));
        onEdt(settings::dispose);
    }

    @Test
    public void f_remoteUpdateReportShowsTheServersResultsAndGoesToExcel() throws Exception {
        long now = System.currentTimeMillis();
        String ins = "INSERT INTO commands (com_date, imei, answer, ans_date, command_id) VALUES (?, ?, ?, ?, 24)";
        update(ins, now, A, "description:fw.binresult:2".getBytes(), now);
        update(ins, now, B, "description:fw.binresult:5".getBytes(), now);
        report(9, WEEK_AGO, TODAY, null);
        await(() -> MainWindow.remoteDialog.isShowing());
        assertEquals(MainWindow.language[441], MainWindow.remoteDialog.getTitle());
        List<List<String>> rows = rows(MainWindow.remoteReportTable.getModel());
        assertEquals(List.of(B, "fw.bin", MainWindow.language[201]), rows.get(0).subList(1, 4));
        assertEquals(List.of(A, "fw.bin", MainWindow.language[200]), rows.get(1).subList(1, 4));
        File f = new File(dir, "updates.xls");
        clickLater(button(MainWindow.remoteDialog, MainWindow.language[81]));
        saveAs(f);
        assertEquals(MainWindow.language[200], excel(f).getCell(3, 2).getContents());
        onEdt(() -> MainWindow.remoteDialog.setVisible(false));
    }

    @Test
    public void g_anExistingFileIsOverwrittenOnlyWhenConfirmed() throws Exception {
        report(0, WEEK_AGO, TODAY, null);
        await(() -> MainWindow.devicesReportDialog.isShowing());
        File f = new File(dir, "kept.xls");
        Files.writeString(f.toPath(), "kept");
        clickLater(button(MainWindow.devicesReportDialog, MainWindow.language[81]));
        await(() -> MainWindow.saveConfigFileChooser.isShowing());
        onEdt(() -> {
            MainWindow.saveConfigFileChooser.setSelectedFile(f);
            MainWindow.saveConfigFileChooser.approveSelection();
        });
        await(() -> gui.ConfDialog.confCancel.isShowing());
        onEdt(gui.ConfDialog.confCancel::doClick);
        await(() -> !MainWindow.saveConfigFileChooser.isShowing());
        assertEquals("kept", Files.readString(f.toPath()));
        clickLater(button(MainWindow.devicesReportDialog, MainWindow.language[81]));
        saveAs(f);
        assertEquals(A, excel(f).getCell(2, 1).getContents());
        onEdt(() -> MainWindow.devicesReportDialog.setVisible(false));
    }

    @Test
    public void h_anEmptyAndATooLargeResultEachGiveTheirMessage() throws Exception {
        report(0, new Date(TODAY.getTime() - 400 * DAY), new Date(TODAY.getTime() - 300 * DAY), null);
        assertEquals(MainWindow.language[89], takeMessage());
        String ins = "INSERT INTO commands (imei, queued, command_id, command) VALUES (?, ?, 14, ?)";
        for (int i = 0; i < 2; i++) {
            update(ins, B, System.currentTimeMillis(), new byte[]{'@', 1});
        }
        report(2, WEEK_AGO, TODAY, null);
        assertEquals(MainWindow.language[474], takeMessage());
    }

    @Test
    public void i_smsAnswersOfDevicesComeInOneWindow() throws Exception {
        String ins = "INSERT INTO commands (imei, com_date, ans_date, command_id, command, answer) VALUES (?, ?, ?, 21, 'ussd_sms', ?)";
        long now = MainWindow.serverSettings.currentServerTimeMillis();
        update(ins, A, now, now, "Баланс 105 р.".getBytes("Cp1251"));
        update(ins, B, now, now, "Пароль принят".getBytes("Cp1251"));
        CommandsReportDialog sms = await(() -> showing(CommandsReportDialog.class));
        assertEquals("SMS Information", sms.getTitle());
        List<List<String>> rows = rows(sms.commandsTable.getModel());
        assertEquals(List.of(List.of(A, "SMS", "Баланс 105 р."), List.of(B, "SMS", "Пароль принят")),
                rows.stream().map(r -> List.of(r.get(0), r.get(5), r.get(6).split("\n")[0])).toList());
        Thread.sleep(1000);
        assertEquals(1, java.util.Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof CommandsReportDialog).count());
        onEdt(sms::dispose);
    }

    @Test
    public void j_gpioChangesOfADeviceAppearWhileTheListenerIsOnAlsoAfterTheWindowWasClosed() throws Exception {
        onEdt(() -> MainWindow.enableGpioStateListener.doClick());
        assertTrue(MainWindow.gpios);
        a.gpioChange(2, 1);
        CommandsReportDialog events = await(() -> MainWindow.crdg != null && MainWindow.crdg.isShowing() ? MainWindow.crdg : null);
        assertEquals("GPIO Information", events.getTitle());
        List<String> row = rows(events.commandsTable.getModel()).get(0);
        assertEquals(List.of(A, MainWindow.language[364], "GPIO2 state = 1"), List.of(row.get(0), row.get(4), row.get(6)));
        // closed by the user, the window opens anew at the next change
        onEdt(() -> events.dispatchEvent(new java.awt.event.WindowEvent(events, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        a.gpioChange(2, 0);
        await(() -> MainWindow.crdg != events && MainWindow.crdg != null && MainWindow.crdg.isShowing());
        onEdt(() -> MainWindow.enableGpioStateListener.doClick());
    }

    @Test
    public void r1_reportDatesAreAskedAndShownInTheServersTime() throws Exception {
        ServerSettings real = MainWindow.serverSettings;
        // the server's clock three days ahead of the client's
        MainWindow.serverSettings = ServerSettings.parseSettings("serverTimeMillis###" + (System.currentTimeMillis() + 3 * DAY));
        try {
            long local = System.currentTimeMillis() / 1000 * 1000 - 10_000;
            update("INSERT INTO deviceHistory (date, action, imei, address, devtype) VALUES (?, 2, ?, '127.0.0.1:5000', 'ATM2')",
                    MainWindow.serverSettings.serverTimeMillis(local), A);
            report(0, new Date(local - DAY), TODAY, null);
            await(() -> MainWindow.devicesReportDialog.isShowing());
            List<List<String>> rows = rows(MainWindow.devicesReportTable.getModel());
            assertEquals(List.of(List.of(RemoteReportTableModel.df.format(new Date(local)), MainWindow.language[84], A)),
                    rows.stream().map(r -> r.subList(0, 3)).toList());
            onEdt(() -> MainWindow.devicesReportDialog.setVisible(false));
        } finally {
            MainWindow.serverSettings = real;
        }
    }

    @Test
    public void r2_resultLabelsFollowTheServersResultCodes() {
        String[] l = MainWindow.language;
        // calls: 0 reached (OK or BUSY), 1 NO CARRIER, 2 no reply; SMS: 0 delivered, 1 not
        assertEquals(List.of(l[195], l[197], l[197]), List.of(label(0, 0), label(0, 1), label(0, 2)));
        assertEquals(List.of(l[198], l[199], l[198]), List.of(label(1, 0), label(1, 1), label(-1, 0)));
        // firmware: 2 finished, 4 pages run out, 5 wrong password
        assertEquals(List.of(l[200], l[201], l[201]), List.of(label(2, 2), label(2, 4), label(2, 5)));
        // settings: 0 loaded, 1 and 2 failed on or off the device, 3 wrong password
        assertEquals(List.of(l[203], l[204], l[204]), List.of(label(3, 0), label(3, 1), label(3, 3)));
    }

    private static String label(int type, int result) {
        return reports.RemoteReportEntry.getResultLabel(type, result);
    }
}
