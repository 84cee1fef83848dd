package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import channelserver.Device;

import gui.ChangeDialog;
import gui.ConfDialog;
import gui.ShowColumnsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.PasswordUtils;
import utils.ServerPeer;

/**
 * The client as a user meets it: started by its main, with the licence dialog on the first start,
 * then logged in to a peer that answers as the channel server does. The jobs run in this order
 * in one client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {
    private static final String A = "350000000000001";
    private static final String B = "350000000000002";
    private static final String NEW = "350000000000003";
    private static ServerPeer server;
    private static Path appDir;
    private static Path saved;

    @BeforeClass
    public static void start() throws Exception {
        appDir = Paths.get(Writables.getDispatcherAppDirPath());
        saved = appDir.resolveSibling(appDir.getFileName() + ".before-test");
        if (Files.exists(appDir)) {
            Files.move(appDir, saved);
        }
        server = new ServerPeer("admin", "5492");
        server.put(device(A, "Насос 1", 1, 5101));
        server.put(device(B, "Котельная", 0, 5102));
        Thread main = new Thread(() -> MainWindow.main(new String[0]), "client-main");
        main.setDaemon(true);
        main.start();
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
        FileUtils.deleteQuietly(appDir.toFile());
        if (Files.exists(saved)) {
            Files.move(saved, appDir);
        }
    }

    static Device device(String imei, String description, int status, int port) {
        return new Device(imei, "127.0.0.1", description, status, port, (byte) 1, 3, 1, "+79110000001", "", "", "20",
                "", "1234", "127.0.0.1", false, 7, "RS232", "-", "-", "1.0", "", false,
                String.valueOf(System.currentTimeMillis()), 0, new ArrayList<>());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void a1LicenceIsAcceptedInItsDialogAndRecorded() throws Exception {
        Window licence = await(() -> window(LicenseDialog.class));
        assertTrue(ParseFiles.askLicense());
        onEdt(() -> {
            button(licence, MainWindow.language[234]).doClick();
            button(licence, MainWindow.language[235]).doClick();
        });
        await(() -> MainWindow.mw != null && MainWindow.mw.isShowing() ? true : null);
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
        login(server.getPort(), "admin", "wrong");
        assertEquals(MainWindow.language[251], takeMessage());
        assertEquals(2, HostConnection.loginResult);
    }

    @Test
    public void b3VersionErrorIsShown() throws Exception {
        server.versionError = true;
        login(server.getPort(), "admin", "5492");
        server.versionError = false;
        assertEquals(MainWindow.language[269], takeMessage());
        assertEquals(1, HostConnection.loginResult);
    }

    @Test
    public void c1LoginFillsTheDeviceListAndRemembersTheAccount() throws Exception {
        login(server.getPort(), "admin", "5492");
        assertEquals(HostConnection.OK, HostConnection.loginResult);
        await(() -> MainWindow.devicesTable.getRowCount() == 2 && !MainWindow.isLoginShowing() ? true : null);
        assertEquals(A, MainWindow.devicesTable.getValueAt(0, DeviceTableModel.IMEIcolumn));
        assertTrue(MainWindow.curLabel.getText().contains(MainWindow.language[28] + ": 2"));
        assertEquals(5100, MainWindow.serverSettings.getPortFirst());
        String[] account = ParseFiles.getClients().get(0);
        assertEquals(String.valueOf(server.getPort()), account[2]);
        assertEquals("5492", PasswordUtils.decrypt(account[4]));
    }

    @Test
    public void c2ChangedDevicesArriveAsDelta() throws Exception {
        server.put(device(B, "Котельная", 1, 5102));
        await(() -> icon(1).endsWith("on.png") ? true : null);
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("DEVICELIST") && !r.startsWith("DEVICELIST 0~~")));
    }

    @Test
    public void d1NewDeviceIsApprovedOnAFreePortOfTheServer() throws Exception {
        Device fresh = device(NEW, "Новый", Device.NEW, 5103);
        server.put(fresh);
        await(() -> MainWindow.jTabbedPane1.isEnabledAt(2) && MainWindow.newDevsTable.getRowCount() == 1 ? true : null);
        onEdt(() -> {
            MainWindow.newDevsTable.setValueAt("127.0.0.1:5199", 0, NewDevsTableModel.ADDRESS_COLUMN);
            HostConnection.addAction.actionPerformed(new ActionEvent(this, 0, "0"));
        });
        await(() -> server.hasReceived("UNBLOCKEDMODEM " + NEW) ? true : null);
        assertEquals(5199, server.devices.get(NEW).getPort());
        await(() -> MainWindow.devicesTable.getRowCount() == 3 && !MainWindow.jTabbedPane1.isEnabledAt(2) ? true : null);
    }

    @Test
    public void d2ApprovalOutsideTheServerRangeIsRefused() throws Exception {
        server.put(device("350000000000004", "Ещё один", Device.NEW, 5104));
        await(() -> MainWindow.newDevsTable.getRowCount() == 1 ? true : null);
        onEdt(() -> {
            MainWindow.newDevsTable.setValueAt("127.0.0.1:6000", 0, NewDevsTableModel.ADDRESS_COLUMN);
            HostConnection.addAction.actionPerformed(new ActionEvent(this, 0, "0"));
        });
        assertEquals(MainWindow.language[452], takeMessage());
        await(() -> "Ещё один".equals(MainWindow.newDevsTable.getValueAt(0, NewDevsTableModel.DESCRIPTION_COLUMN)) ? true : null);
        assertEquals("127.0.0.1:5104", MainWindow.newDevsTable.getValueAt(0, NewDevsTableModel.ADDRESS_COLUMN));
        assertFalse(server.hasReceived("DEVICEINFO WHERE devices.imei=(350000000000004)"));
    }

    @Test
    public void d3NewDeviceIsRejected() throws Exception {
        await(() -> MainWindow.newDevsTable.getRowCount() == 1 && MainWindow.newDevsTable.isCellEditable(0, 2) ? true : null);
        onEdt(() -> HostConnection.rejAction.actionPerformed(new ActionEvent(this, 0, "0")));
        await(() -> server.hasReceived("REJECTNEW 350000000000004") ? true : null);
        await(() -> !MainWindow.jTabbedPane1.isEnabledAt(2) ? true : null);
    }

    @Test
    public void e1DeviceIsEditedInTheChangeDialog() throws Exception {
        select(0);
        onEdt(() -> button(MainWindow.mw, MainWindow.language[40]).doClick());
        ChangeDialog dialog = (ChangeDialog) await(() -> window(ChangeDialog.class));
        await(() -> server.hasReceived("BLOCKEDMODEM " + A + ":by:admin") ? true : null);
        onEdt(() -> {
            ((JTextField) find(dialog, JTextField.class).get(0)).setText("Насос 1 (новый)");
            dialog.accept();
        });
        await(() -> server.hasReceived("UNBLOCKEDMODEM " + A) ? true : null);
        assertEquals("Насос 1 (новый)", server.devices.get(A).getDescription());
        await(() -> !dialog.isDisplayable() ? true : null);
    }

    @Test
    public void e2DeviceBlockedByAnotherUserIsNotOpened() throws Exception {
        Device blocked = server.devices.get(B);
        blocked.setBlocked("operator".hashCode());
        server.put(blocked);
        await(() -> "B".equals(MainWindow.devicesTable.getModel().getValueAt(1, DeviceTableModel.blockColumn)) ? true : null);
        select(1);
        onEdt(() -> button(MainWindow.mw, MainWindow.language[40]).doClick());
        assertEquals(MainWindow.language[11] + " " + MainWindow.language[319], takeMessage());
        assertTrue(window(ChangeDialog.class) == null);
    }

    @Test
    public void f1SearchLooksOnlyInTheSavedFields() throws Exception {
        ParseFiles.rememberSearchSettings(false, true, false, false, false, false, false, false, false, false, false, false);
        DeviceTableModel model = (DeviceTableModel) MainWindow.devicesTable.getModel();
        assertEquals(List.of(1), model.search("котельная"));
        assertTrue(model.search(B).isEmpty());
    }

    @Test
    public void f2ColumnChooserKeepsTheChoice() throws Exception {
        onEdt(() -> {
            ShowColumnsDialog.warnCheck.setSelected(false);
            ShowColumnsDialog dialog = new ShowColumnsDialog(MainWindow.mw, false);
            find(dialog, javax.swing.JCheckBox.class).forEach(c -> ((AbstractButton) c).setSelected(true));
            ((AbstractButton) find(dialog, javax.swing.JCheckBox.class).get(2)).setSelected(false);
            dialog.accept();
        });
        await(() -> MainWindow.devicesTable.getColumnCount() == 18 ? true : null);
        List<String> saved = ParseFiles.getColumnsShown();
        assertFalse(saved.contains(DeviceTableModel.locAdrC));
        assertTrue(saved.contains(DeviceTableModel.warnC));
    }

    @Test
    public void f3ServicePasswordIsKeptPerDevice() throws Exception {
        select(0);
        SwingUtilities.invokeLater(() -> button(MainWindow.mw, MainWindow.language[218]).doClick());
        Window dialog = await(() -> window(gui.SavePassDialog.class));
        onEdt(() -> {
            ((JTextField) find(dialog, JPasswordField.class).get(0)).setText("abc123");
            button(dialog, MainWindow.language[114]).doClick();
        });
        assertEquals("abc123", ParseFiles.getServicePass(new String[]{A, B})[0]);
        assertNull(ParseFiles.getServicePass(new String[]{A, B})[1]);
    }

    @Test
    public void f4LoggingIsSwitchedInTheOptions() throws Exception {
        String before = read("serv/loggers.ini");
        onEdt(() -> button(MainWindow.mw, MainWindow.language[62]).doClick());
        assertEquals(before.equals("1") ? "0" : "1", read("serv/loggers.ini"));
    }

    @Test
    public void g1RemovedDevicesAreUnregistered() throws Exception {
        select(0);
        SwingUtilities.invokeLater(() -> button(MainWindow.mw, MainWindow.language[41]).doClick());
        await(() -> window(ui.ConfirmDialog.class));
        onEdt(() -> ConfDialog.confOk.doClick());
        await(() -> server.hasReceived("UNREGISTERDEVICE " + A) ? true : null);
    }

    @Test
    public void h1LanguageChangeReachesTabsAndHeaders() throws Exception {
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
    public void i1ConnectionLostShowsTheLoginAndComesBack() throws Exception {
        server.terminal = true;
        server.dropClients();
        await(() -> MainWindow.isLoginShowing() ? true : null);
        await(() -> MainWindow.noIrzConnLabel.isVisible() && HostConnection.sender == null ? true : null);
        login(server.getPort(), "admin", "5492");
        await(() -> !MainWindow.isLoginShowing() ? true : null);
    }

    @Test
    public void j1MonitoringSettingsAreShownAndSavedInTheServersOrder() throws Exception {
        await(() -> MainWindow.jTabbedPane1.indexOfComponent(MainWindow.mw.servDelTab) >= 0 ? true : null);
        String stored = "Насос;Дверь;;1=1;2=0;3=3;30;10;+79110000001;+;08:30-17:00;a@b.ru;+;09:00-18:00;";
        server.warnSet = stored;
        onEdt(() -> ((gui.DeliveryPanel) MainWindow.mw.servDelTab).reject());
        Container smsClock = await(() -> button(MainWindow.mw.servDelTab, MainWindow.language[265]).isSelected()
                ? button(MainWindow.mw.servDelTab, MainWindow.language[265]).getParent() : null);
        assertEquals("08", ((JTextField) find(smsClock, JTextField.class).get(0)).getText());
        assertEquals("17", ((JTextField) find(smsClock, JTextField.class).get(2)).getText());
        server.warnSet = null;
        onEdt(() -> ((gui.DeliveryPanel) MainWindow.mw.servDelTab).accept());
        assertEquals(stored, await(() -> server.warnSet));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void r1AddressMustBeFreeAndInTheServerRange() throws Exception {
        assertTrue(SetAddress.checkAvailable("127.0.0.1", 5150, "1", MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.1", 5102, "1", MainWindow.serverSettings));
        assertTrue(SetAddress.checkAvailable("127.0.0.1", 5102, B, MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.1", 5200, "1", MainWindow.serverSettings));
        assertFalse(SetAddress.checkAvailable("127.0.0.2", 5150, "1", MainWindow.serverSettings));
    }

    // ------------------------------------------------------------------ helpers

    private static void login(int port, String user, String pass) throws Exception {
        onEdt(() -> {
            List<Component> fields = find(MainWindow.loginPanel, JTextField.class);
            ((JTextField) fields.get(0)).setText("test server");
            ((JTextField) fields.get(1)).setText("127.0.0.1");
            ((JTextField) fields.get(2)).setText(String.valueOf(port));
            ((JTextField) fields.get(3)).setText(user);
            ((JTextField) fields.get(4)).setText(pass);
            button(MainWindow.loginPanel, MainWindow.language[23]).doClick();
        });
        TimeUnit.MILLISECONDS.sleep(200);
        await(() -> HostConnection.loginResult != HostConnection.NOTREADY ? true : null);
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<String> languageBox() {
        return (JComboBox<String>) find(MainWindow.mw, JComboBox.class).stream()
                .filter(c -> "русский".equals(((JComboBox<?>) c).getItemAt(((JComboBox<?>) c).getItemCount() - 1)))
                .findFirst().get();
    }

    private static void select(int row) throws Exception {
        onEdt(() -> MainWindow.devicesTable.setRowSelectionInterval(row, row));
    }

    private static String icon(int row) {
        Object icon = MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.stateColumn);
        return icon == null ? "" : ((javax.swing.ImageIcon) icon).getDescription();
    }

    private static String read(String name) throws IOException {
        return Files.readAllLines(Paths.get(Writables.getDispatcherAppDirPath(), name), StandardCharsets.UTF_8).get(0).trim();
    }

    /**
     * The message of the next message box, which is then closed.
     */
    private static String takeMessage() throws Exception {
        JDialog box = (JDialog) await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    return w;
                }
            }
            return null;
        });
        String message = String.valueOf(((JOptionPane) find(box, JOptionPane.class).get(0)).getMessage());
        onEdt(box::dispose);
        return message;
    }

    private static Window window(Class<?> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    private static AbstractButton button(Container root, String text) {
        return (AbstractButton) find(root, AbstractButton.class).stream()
                .filter(b -> text.equals(((AbstractButton) b).getText())).findFirst().orElseThrow();
    }

    private static List<Component> find(Container root, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls for up to 20 s until the probe gives a value.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
