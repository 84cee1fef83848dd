package clientapp;

import static clientapp.ClientSession.await;
import static clientapp.ClientSession.button;
import static clientapp.ClientSession.find;
import static clientapp.ClientSession.login;
import static clientapp.ClientSession.onEdt;
import static clientapp.ClientSession.read;
import static clientapp.ClientSession.row;
import static clientapp.ClientSession.select;
import static clientapp.ClientSession.server;
import static clientapp.ClientSession.showing;
import static clientapp.ClientSession.takeMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;

import device.DeviceStub;

import gui.ChangeDialog;
import gui.ConfDialog;
import gui.ShowColumnsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.PasswordUtils;
import utils.ServerFixture;

/**
 * The client's jobs, in this order in one client against the real channel server
 * (new devices wait for the operator) and device stand-ins: first start, login, new devices,
 * the devices tab, options, logout and a lost connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {
    private static final String A = "350000000000501";
    private static final String B = "350000000000502";
    private static final String C = "350000000000503";
    private static final String D = "350000000000504";
    private static DeviceStub b;
    private static DeviceStub c;
    private static DeviceStub d;

    @BeforeClass
    public static void start() throws Exception {
        ClientSession.start(new ServerFixture(1, false));
    }

    @AfterClass
    public static void stop() throws Exception {
        ClientSession.stop();
    }

    // ------------------------------------------------------------------ first start and login

    @Test
    public void a1LicenceIsAcceptedInItsDialogAndRecorded() throws Exception {
        assertTrue(ParseFiles.askLicense());
        ClientSession.acceptLicence();
        assertFalse(ParseFiles.askLicense());
        assertEquals("русский", read("lang/selected.ini"));
    }

    @Test
    public void b1ServerDownGivesNoConnection() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        login(closed, "admin", "5492");
        assertEquals(HostConnection.NOCONN, HostConnection.loginResult);
        assertTrue(await(() -> MainWindow.noConnLabel.isShowing() ? true : null));
        assertEquals(MainWindow.language[3], MainWindow.noConnLabel.getText());
    }

    @Test
    public void b2WrongPasswordIsRefused() throws Exception {
        login(server.clientPort, "admin", "wrong");
        assertEquals(MainWindow.language[251], takeMessage());
        assertEquals(2, HostConnection.loginResult);
    }

    @Test
    public void c1LoginShowsTheDevicesAndRemembersTheAccount() throws Exception {
        ClientSession.device(A, true, "ATM");
        login(server.clientPort, "admin", "5492");
        assertEquals(HostConnection.OK, HostConnection.loginResult);
        await(() -> !MainWindow.isLoginShowing() && MainWindow.serverSettings.getPortFirst() == server.appFirst ? true : null);
        String[] account = ParseFiles.getClients().get(0);
        assertEquals(String.valueOf(server.clientPort), account[2]);
        assertEquals("5492", PasswordUtils.decrypt(account[4]));
    }

    // ------------------------------------------------------------------ new devices

    @Test
    public void d1ApprovalChecksTheAddress() throws Exception {
        await(() -> MainWindow.jTabbedPane1.isEnabledAt(2) && newRow(A) >= 0 ? true : null);
        approve(A, "127.0.0.1:" + (server.appFirst + 100));
        assertEquals(MainWindow.language[452], takeMessage());
        await(() -> newRow(A) >= 0 && MainWindow.newDevsTable.isCellEditable(newRow(A), NewDevsTableModel.DESCRIPTION_COLUMN) ? true : null);
        approve(A, "127.0.0.1:" + (server.appFirst + 100) + "x");
        assertEquals(MainWindow.language[263] + " '127.0.0.1:" + (server.appFirst + 100) + "x'", takeMessage());
        assertNull(one("SELECT imei FROM devices WHERE imei=?", A));
    }

    @Test
    public void d2NewDeviceIsApprovedOnAFreePortOfTheServer() throws Exception {
        await(() -> newRow(A) >= 0 && MainWindow.newDevsTable.isCellEditable(newRow(A), NewDevsTableModel.DESCRIPTION_COLUMN) ? true : null);
        onEdt(() -> MainWindow.newDevsTable.setValueAt("Насос 1", newRow(A), NewDevsTableModel.DESCRIPTION_COLUMN));
        approve(A, "127.0.0.1:" + (server.appFirst + 5));
        await(() -> row(A) >= 0 && newRow(A) < 0 ? true : null);
        assertEquals(String.valueOf(server.appFirst + 5), one("SELECT port FROM devices WHERE imei=?", A));
        assertEquals("Насос 1", one("SELECT description FROM devices WHERE imei=?", A));
    }

    @Test
    public void d3NewDeviceIsRejected() throws Exception {
        b = ClientSession.device(B, true, "ATM");
        await(() -> newRow(B) >= 0 ? true : null);
        b.close();
        onEdt(() -> HostConnection.rejAction.actionPerformed(new ActionEvent(this, 0, String.valueOf(newRow(B)))));
        await(() -> one("SELECT imei FROM devices WHERE imei=?", B) == null ? true : null);
        await(() -> newRow(B) < 0 && !MainWindow.jTabbedPane1.isEnabledAt(2) ? true : null);
    }

    @Test
    public void d4AllNewDevicesAreApproved() throws Exception {
        c = ClientSession.device(C, false, "TC65");
        await(() -> newRow(C) >= 0 ? true : null);
        onEdt(() -> button(MainWindow.newDevsPanel, MainWindow.language[48]).doClick());
        await(() -> row(C) >= 0 && !MainWindow.jTabbedPane1.isEnabledAt(2) ? true : null);
        assertEquals("0", one("SELECT COUNT(*) FROM devices WHERE state<0"));
    }

    @Test
    public void d5AllNewDevicesAreRejected() throws Exception {
        d = ClientSession.device(D, true, "ATM");
        await(() -> newRow(D) >= 0 ? true : null);
        d.close();
        SwingUtilities.invokeLater(() -> button(MainWindow.newDevsPanel, MainWindow.language[49]).doClick());
        await(() -> showing(ui.ConfirmDialog.class));
        onEdt(() -> ConfDialog.confOk.doClick());
        await(() -> one("SELECT imei FROM devices WHERE imei=?", D) == null ? true : null);
        await(() -> !MainWindow.jTabbedPane1.isEnabledAt(2) ? true : null);
    }

    // ------------------------------------------------------------------ devices tab

    @Test
    public void e1ChangedDevicesArriveAsDelta() throws Exception {
        assertTrue(icon(C).endsWith("on.png"));
        c.close();
        await(() -> icon(C).endsWith("off.png") ? true : null);
        assertTrue(MainWindow.curLabel.getText().contains(MainWindow.language[28] + ": 2"));
    }

    @Test
    public void e2OldStateIsMarkedAfterTheChosenDays() throws Exception {
        Window options = openOptions();
        onEdt(() -> {
            AbstractButton old = button(options, MainWindow.language[64]);
            old.setSelected(true);
            find(old.getParent(), JTextField.class).stream().filter(f -> f.getY() == old.getY())
                    .forEach(f -> ((JTextField) f).setText("0"));
            button(old.getParent(), MainWindow.language[114]).doClick();
        });
        await(() -> icon(C).endsWith("old.png") ? true : null);
        assertEquals("1", read("serv/actualset.ini"));
        assertEquals("0", read("serv/extraset.ini"));
    }

    @Test
    public void e3SearchLooksOnlyInTheChosenFields() throws Exception {
        ParseFiles.rememberSearchSettings(false, true, false, false, false, false, false, false, false, false, false, false);
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedIndex(0));
        JTextField search = (JTextField) find(MainWindow.mw, JTextField.class).stream()
                .filter(f -> f.isShowing() && !(f instanceof JPasswordField)).findFirst().get();
        onEdt(() -> {
            search.setText("насос");
            button(MainWindow.mw, MainWindow.language[5]).doClick();
        });
        assertEquals(1, MainWindow.devicesTable.getSelectedRowCount());
        assertEquals(A, MainWindow.devicesTable.getValueAt(MainWindow.devicesTable.getSelectedRow(), 0));
        onEdt(() -> {
            search.setText(A);
            MainWindow.devicesTable.clearSelection();
            button(MainWindow.mw, MainWindow.language[5]).doClick();
        });
        assertEquals(0, MainWindow.devicesTable.getSelectedRowCount());
    }

    @Test
    public void e4ColumnChooserKeepsTheChoice() throws Exception {
        SwingUtilities.invokeLater(() -> button(MainWindow.mw, MainWindow.language[30]).doClick());
        Window dialog = await(() -> showing(ShowColumnsDialog.class));
        onEdt(() -> {
            List<java.awt.Component> boxes = find(dialog, JCheckBox.class);
            boxes.forEach(x -> ((AbstractButton) x).setSelected(true));
            ((AbstractButton) boxes.get(2)).setSelected(false);
            ((ShowColumnsDialog) dialog).accept();
        });
        await(() -> MainWindow.devicesTable.getColumnCount() == 18 ? true : null);
        List<String> saved = ParseFiles.getColumnsShown();
        assertFalse(saved.contains(DeviceTableModel.locAdrC));
        assertTrue(saved.contains(DeviceTableModel.csqC));
    }

    @Test
    public void e5ServicePasswordIsKeptPerDevice() throws Exception {
        select(A);
        SwingUtilities.invokeLater(() -> button(MainWindow.mw, MainWindow.language[218]).doClick());
        Window dialog = await(() -> showing(gui.SavePassDialog.class));
        onEdt(() -> {
            ((JTextField) find(dialog, JPasswordField.class).get(0)).setText("abc123");
            button(dialog, MainWindow.language[114]).doClick();
        });
        assertEquals("abc123", ParseFiles.getServicePass(new String[]{A, C})[0]);
        assertNull(ParseFiles.getServicePass(new String[]{A, C})[1]);
    }

    @Test
    public void e6DeviceIsEditedInTheChangeDialog() throws Exception {
        select(A);
        onEdt(() -> button(MainWindow.mw, MainWindow.language[40]).doClick());
        ChangeDialog dialog = (ChangeDialog) await(() -> showing(ChangeDialog.class));
        await(() -> "E".equals(MainWindow.devicesTable.getModel().getValueAt(row(A), DeviceTableModel.blockColumn)) ? true : null);
        onEdt(() -> {
            ((JTextField) find(dialog, JTextField.class).get(0)).setText("Насос 1 (новый)");
            dialog.accept();
        });
        await(() -> "Насос 1 (новый)".equals(one("SELECT description FROM devices WHERE imei=?", A)) ? true : null);
        await(() -> !dialog.isDisplayable() ? true : null);
        await(() -> "O".equals(MainWindow.devicesTable.getModel().getValueAt(row(A), DeviceTableModel.blockColumn)) ? true : null);
    }

    @Test
    public void e7DeviceEditedByAnotherUserIsNotOpened() throws Exception {
        ServerFixture.update("INSERT INTO users (name, password) VALUES ('operator', MD5('op'))");
        try (ServerFixture.Client operator = server.client()) {
            operator.login("operator", "op");
            operator.ask(new service.ServiceMessage(enums.ServiceMessageType.BLOCKEDMODEM, (C + ":by:operator").getBytes()));
            await(() -> "B".equals(MainWindow.devicesTable.getModel().getValueAt(row(C), DeviceTableModel.blockColumn)) ? true : null);
            select(C);
            onEdt(() -> button(MainWindow.mw, MainWindow.language[40]).doClick());
            assertEquals(MainWindow.language[11] + " " + MainWindow.language[319], takeMessage());
            assertNull(showing(ChangeDialog.class));
        }
    }

    @Test
    public void e8RemovedDevicesAreUnregistered() throws Exception {
        select(C);
        SwingUtilities.invokeLater(() -> button(MainWindow.mw, MainWindow.language[41]).doClick());
        await(() -> showing(ui.ConfirmDialog.class));
        onEdt(() -> ConfDialog.confOk.doClick());
        await(() -> row(C) < 0 ? true : null);
        assertNull(one("SELECT imei FROM devices WHERE imei=?", C));
    }

    // ------------------------------------------------------------------ options, language, session

    @Test
    public void f1LoggingIsSwitchedInTheOptions() throws Exception {
        String before = read("serv/loggers.ini");
        Window options = openOptions();
        onEdt(() -> button(options, MainWindow.language[62]).doClick());
        assertEquals(before.equals("1") ? "0" : "1", read("serv/loggers.ini"));
    }

    @Test
    public void f2LanguageChangeReachesTabsAndHeaders() throws Exception {
        File test = new File("lang/test.ini");
        List<String> lines = Files.readAllLines(new File("lang/русский.ini").toPath(), StandardCharsets.UTF_8);
        lines.set(22, "22 Serial");
        lines.set(33, "33 Devices");
        Files.write(test.toPath(), lines, StandardCharsets.UTF_8);
        try {
            JComboBox<String> box = languageBox();
            onEdt(() -> {
                MainWindow.fillLangs();
                box.setModel(new DefaultComboBoxModel<>(MainWindow.languages));
                box.setSelectedItem("test");
            });
            assertEquals("Devices", MainWindow.jTabbedPane1.getTitleAt(0));
            assertEquals("Serial", MainWindow.devicesTable.getColumnName(0));
            assertEquals("test", read("lang/selected.ini"));
        } finally {
            Files.delete(test.toPath());
            onEdt(() -> languageBox().setSelectedItem("русский"));
        }
    }

    @Test
    public void g1LogoutShowsTheLoginAndTheUserLogsInAgain() throws Exception {
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedIndex(0));
        onEdt(() -> button(MainWindow.mw, MainWindow.language[42]).doClick());
        await(() -> MainWindow.isLoginShowing() && HostConnection.sender == null ? true : null);
        // the server frees the login once it has seen the old session's socket closed
        Thread.sleep(2000);
        login("admin", "5492", 1);
    }

    @Test
    public void g2ConnectionLostShowsTheLoginAndComesBack() throws Exception {
        ServerFixture first = server;
        first.stop();
        await(() -> MainWindow.isLoginShowing() && MainWindow.noIrzConnLabel.isVisible() ? true : null);
        server = new ServerFixture(1, false, first);
        login("admin", "5492", 1);
        assertFalse(MainWindow.noIrzConnLabel.isVisible());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void r1AddressMustBeFreeAndInTheServerRange() throws Exception {
        int first = MainWindow.serverSettings.getPortFirst();
        assertTrue(SetAddress.checkAvailable("127.0.0.1", first + 1, "1", MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.1", first + 5, "1", MainWindow.serverSettings));
        assertTrue(SetAddress.checkAvailable("127.0.0.1", first + 5, A, MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.1", first + 100, "1", MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.2", first + 1, "1", MainWindow.serverSettings));
    }

    // ------------------------------------------------------------------ helpers

    private static int newRow(String imei) {
        for (int i = 0; i < MainWindow.newDevsTable.getModel().getRowCount(); i++) {
            if (imei.equals(MainWindow.newDevsTable.getModel().getValueAt(i, NewDevsTableModel.IMEI_COLUMN))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Types the address into the new device's row and presses its approve button.
     */
    private void approve(String imei, String address) throws Exception {
        onEdt(() -> {
            int r = newRow(imei);
            MainWindow.newDevsTable.setValueAt(address, r, NewDevsTableModel.ADDRESS_COLUMN);
            HostConnection.addAction.actionPerformed(new ActionEvent(this, 0, String.valueOf(r)));
        });
    }

    private static Window openOptions() throws Exception {
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedIndex(4));
        return MainWindow.mw;
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<String> languageBox() {
        return (JComboBox<String>) find(MainWindow.mw, JComboBox.class).stream()
                .filter(x -> "русский".equals(((JComboBox<?>) x).getItemAt(((JComboBox<?>) x).getItemCount() - 1)))
                .findFirst().get();
    }

    private static String icon(String imei) {
        Object icon = MainWindow.devicesTable.getModel().getValueAt(row(imei), DeviceTableModel.stateColumn);
        return icon == null ? "" : ((ImageIcon) icon).getDescription();
    }
}
