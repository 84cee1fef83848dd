package clientapp;

import static clientapp.ClientSession.await;
import static clientapp.ClientSession.find;
import static clientapp.ClientSession.onEdt;
import static clientapp.ClientSession.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;

import device.DeviceStub;

import enums.ServiceMessageType;

import gui.CommandsReportDialog;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import reports.CommandReportEntry;

import service.ModemHosts;
import service.ServiceMessage;

import utils.ServerFixture;

/**
 * The client's command jobs, each started from the devices' popup menu of one client against the real
 * channel server with its modem stand-in and two device stand-ins (an ATM and a TC65), then the
 * rules those jobs rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest {
    private static final String ATM = "350000000000601";
    private static final String TC65 = "350000000000602";
    private static ModemHosts hosts;
    private static DeviceStub atm;
    private static DeviceStub tc65;
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new ModemHosts("OK");
        ClientSession.start(hosts.server(Map.of()));
        dir = Files.createTempDirectory("client6");
        atm = ClientSession.online(ATM, true, "ATM");
        tc65 = ClientSession.online(TC65, true, "TC65");
        ServerFixture.update("INSERT INTO users (name, password) VALUES ('operator', MD5('op'))");
        try (ServerFixture.Client operator = ClientSession.server.client()) {
            operator.login("operator", "op");
            ModemHosts.edit(operator, ATM, "+79110000001", false, false);
            ModemHosts.edit(operator, TC65, "+79110000002", false, false);
            operator.ask(new ServiceMessage(ServiceMessageType.CLOSECONNECTION, null));
        }
        ClientSession.acceptLicence();
        ClientSession.login("admin", "5492", 2);
        await(() -> !DeviceTableModel.getDeviceNotNull(TC65).getPhone1().isEmpty() ? true : null);
    }

    @AfterClass
    public static void stop() throws Exception {
        ClientSession.stop();
        hosts.close();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void a1CommandsAreSentAndTheirAnswersShownDecoded() throws Exception {
        ParseFiles.rememberServicePass(new String[]{ATM}, "1234");
        select(ATM);
        click(MainWindow.language[403]);
        answer("$gpio=2,1");
        await(() -> atm.gpio[1] == 1 ? true : null);
        click(MainWindow.language[344]);
        TableModel sent = await(() -> MainWindow.crd == null ? null : model(MainWindow.crd));
        await(() -> sent.getRowCount() == 2 && (MainWindow.language[290] + " (20)").equals(sent.getValueAt(1, 6)) ? true : null);
        assertEquals("1234$gpio=2,1\r", one("SELECT command FROM commands WHERE imei=? AND command_id=0", ATM));
        assertEquals("OK", sent.getValueAt(0, 6));
        assertEquals(MainWindow.language[344], sent.getValueAt(1, 4));
        // a command with an apostrophe is queued as typed
        click(MainWindow.language[403]);
        answer("$note='1'");
        assertEquals("1234$note='1'\r", await(() -> one("SELECT command FROM commands WHERE imei=? AND command LIKE ?", ATM, "%note%")));
    }

    @Test
    public void a2SignalOfAllOnlineDevicesIsUpdated() throws Exception {
        int before = (int) tc65.events.stream().filter(e -> e.equals("command @1")).count();
        click(MainWindow.language[45]);
        await(() -> tc65.events.stream().filter(e -> e.equals("command @1")).count() > before ? true : null);
    }

    @Test
    public void a3DevicesAreCalledAndTheCallReportShown() throws Exception {
        select(ATM, TC65);
        click(MainWindow.language[47]);
        await(() -> hosts.modem().contains("CALL +79110000002") ? true : null);
        await(() -> MainWindow.remoteDialog.isShowing() && MainWindow.remoteReportTable.getRowCount() == 2 ? true : null);
        assertEquals(MainWindow.language[442], MainWindow.remoteDialog.getTitle());
    }

    @Test
    public void a4AtmSmsCommandIsSentWithItsProgressAndRawReport() throws Exception {
        onEdt(() -> MainWindow.remoteDialog.setVisible(false));
        select(ATM, TC65);
        click(MainWindow.language[413]);
        JOptionPane pane = pane();
        onEdt(() -> {
            ((JComboBox<?>) find(pane, JComboBox.class).get(0)).setSelectedIndex(1);
            ((JTextField) find(pane, JTextField.class).get(0)).setText("m2m");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        await(() -> hosts.modem().contains("SMS +79110000002 $apn=m2m") ? true : null);
        await(() -> MainWindow.language[283].equals(MainWindow.smsProgrLabel.getText()) ? true : null);
        await(() -> MainWindow.remoteDialog.isShowing() && MainWindow.remoteReportTable.getRowCount() == 2 ? true : null);
    }

    @Test
    public void a5Tc65OtapSettingsGoAsPduSms() throws Exception {
        select(TC65);
        click(MainWindow.language[415]);
        JOptionPane pane = pane();
        onEdt(() -> {
            ((JTextField) find(pane, JTextField.class).get(1)).setText("http://10.0.0.1/a.jad");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        String pdu = comport.PDU.encodePDU(comport.PDU.makeOTAPMessages("", "http://10.0.0.1/a.jad", "", "", "", "", "")[0], "79110000002");
        await(() -> hosts.modem().contains(pdu.toUpperCase()) ? true : null);
    }

    @Test
    public void a6AtmFirmwareIsUpdatedFromAFile() throws Exception {
        byte[] image = new byte[1500];
        new java.util.Random(6).nextBytes(image);
        File bin = dir.resolve("fw.bin").toFile();
        Files.write(bin.toPath(), image);
        select(ATM);
        click(MainWindow.language[416]);
        choose(bin);
        await(() -> atm.firmware != null && atm.firmware.length == image.length ? true : null);
        assertArrayEquals(image, atm.firmware);
        await(() -> MainWindow.language[441].equals(MainWindow.remoteDialog.getTitle()) && MainWindow.remoteDialog.isShowing() ? true : null);
    }

    @Test
    public void a7SettingsAreUploadedFromAnAtm2File() throws Exception {
        File atm2 = dir.resolve("m2m.atm2").toFile();
        Files.writeString(atm2.toPath(), "AT+CGDCONT=1,\"IP\",\"m2m\"%%%OK^^^AT&W%%%OK");
        select(ATM);
        click(MainWindow.language[419]);
        choose(atm2);
        await(() -> "1,\"IP\",\"m2m\"".equals(atm.settings.get("AT+CGDCONT")) ? true : null);
        await(() -> MainWindow.language[436].equals(MainWindow.remoteDialog.getTitle()) && MainWindow.remoteDialog.isShowing() ? true : null);
    }

    @Test
    public void a8SettingsAreReadIntoOneFilePerDevice() throws Exception {
        select(ATM);
        click(MainWindow.language[420]);
        choose(dir.toFile());
        File read = dir.resolve(ATM + ".atm2").toFile();
        await(() -> read.exists() ? true : null);
        assertTrue(Files.readString(read.toPath(), StandardCharsets.UTF_8).contains("AT+CGDCONT=1,\"IP\",\"m2m\""));
        Window progress = await(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w.isShowing()
                && w instanceof javax.swing.JDialog && MainWindow.language[66].equals(((javax.swing.JDialog) w).getTitle()))
                .findFirst().orElse(null));
        javax.swing.JTable table = (javax.swing.JTable) find(progress, javax.swing.JTable.class).get(0);
        await(() -> MainWindow.language[327].equals(table.getValueAt(0, 2)) ? true : null);
        assertEquals(read.getAbsolutePath(), table.getValueAt(0, 3));
    }

    @Test
    public void a9DeviceListIsExportedToExcel() throws Exception {
        File xls = dir.resolve("devices.xls").toFile();
        SwingUtilities.invokeLater(() -> ClientSession.button(MainWindow.mw, MainWindow.language[81]).doClick());
        choose(xls);
        await(() -> xls.length() > 0 ? true : null);
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(xls).getSheet(0);
        assertTrue(sheet.findCell(ATM) != null && sheet.findCell(TC65) != null);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void r1CommandParametersMustFit() {
        assertEquals("$io2=1\r", text(1, "2=1"));
        assertNull(MainWindow.commandText(1, "2=5"));
        assertEquals("$dsr1=0\r", text(2, "DSR1=0"));
        assertEquals(3, MainWindow.lineCommandId("DSR1=0"));
        assertNull(MainWindow.commandText(2, "DTR1=0"));
        assertEquals("@\u0001", text(14, ""));
        assertEquals("$ussd=*100#\r", text(21, "*100#"));
        assertNull(MainWindow.commandText(0, " "));
    }

    @Test
    public void r2AnswersAreDecodedAndErrorsNamed() throws Exception {
        ArrayList<CommandReportEntry> entries = new ArrayList<>(List.of(
                entry(1, 6, new byte[]{'@', 2}, new byte[]{(byte) 0x80, (byte) 0x82, (byte) 0xC0}, false, 0),
                entry(2, 1, "$io2=1\r".getBytes(), "OK".getBytes(), false, 0),
                entry(3, 14, new byte[]{'@', 1}, new byte[]{'%', '$', 4}, true, 0),
                entry(4, 16, "$temp?\r".getBytes(), new byte[0], false, 3)));
        CommandsReportDialog d = new CommandsReportDialog(-1, entries);
        TableModel m = model(d);
        assertEquals("1(I): 0. 2(I): 1. 3(O): 0.", m.getValueAt(0, 6));
        assertEquals(MainWindow.language[370] + " 2, " + MainWindow.language[385] + " 1", m.getValueAt(1, 5));
        assertEquals(MainWindow.language[376], m.getValueAt(2, 6));
        assertEquals(MainWindow.language[382], m.getValueAt(3, 6));
        d.dispose();
    }

    @Test
    public void r3PduCarriesTheSwappedNumberAndTheText() {
        assertEquals("0011000B919711000000F27D15AA024f4b", comport.PDU.encodePDU("OK", "79110000002"));
        String[] parts = comport.PDU.makeOTAPMessages("pw", "http://x/" + "a".repeat(80) + ".jad", "u", "", "apn", "", "");
        assertEquals(2, parts.length);
        assertTrue(parts[1].startsWith("OTAP_IMPNG\nPWD:pw\n") && parts[1].contains("APNORNUM:apn\n"));
    }

    @Test
    public void r4ProgressRowsFollowTheirDevice() {
        SetComProgressTableModel m = new SetComProgressTableModel(new ArrayList<>());
        m.addData(new ArrayList<>(List.of(new String[]{"1", "a", "", ""}, new String[]{"2", "b", "", ""})));
        m.updState("2", "done", "/x/2.atm2", true);
        assertEquals("", m.getValueAt(0, 2));
        assertEquals("done", m.getValueAt(1, 2));
        assertEquals(1, m.complete);
    }

    // ------------------------------------------------------------------ helpers

    private static TableModel model(Window w) {
        return ((javax.swing.JTable) find(w, javax.swing.JTable.class).get(0)).getModel();
    }

    private static String text(int comId, String param) {
        return new String(MainWindow.commandText(comId, param), StandardCharsets.ISO_8859_1);
    }

    private static CommandReportEntry entry(long id, int comId, byte[] com, byte[] ans, boolean error, int attempts) {
        return new CommandReportEntry(1, comId, com, ans.length > 0 ? 2 : 0, ans, error, id, attempts, 1, ATM, "", "1.0");
    }

    /**
     * Clicks the item of the devices' popup menu (or of its commands submenu) with this text.
     */
    private static void click(String text) throws Exception {
        List<Component> items = new ArrayList<>(List.of(MainWindow.deviceActionsPopup.getComponents()));
        for (Component c : MainWindow.deviceActionsPopup.getComponents()) {
            if (c instanceof JMenu) {
                items.addAll(List.of(((JMenu) c).getMenuComponents()));
            }
        }
        AbstractButton item = (AbstractButton) items.stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(item::doClick);
    }

    private static JOptionPane pane() throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    return (JOptionPane) find(w, JOptionPane.class).get(0);
                }
            }
            return null;
        });
    }

    /**
     * Types the value into the input box that is open and presses OK.
     */
    private static void answer(String value) throws Exception {
        JOptionPane pane = pane();
        onEdt(() -> {
            pane.setInputValue(value);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /**
     * Picks the file (or folder) in the file chooser that is open.
     */
    private static void choose(File f) throws Exception {
        JFileChooser chooser = await(() -> MainWindow.saveConfigFileChooser.isShowing() ? MainWindow.saveConfigFileChooser : null);
        onEdt(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }
}
