package clientapp;

import device.DeviceStub;

import gui.ConfDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;

import ui.DateField;

import utils.ServerFixture;

/**
 * One client per JVM (the client lives in statics), as a user runs it against the real channel
 * server: the server and device stand-ins are started here, the user's client folder is set aside
 * for the run, the client is started by its main and driven through its windows; with the report
 * and export steps the report and settings tests share.
 */
final class ClientSession {
    static ServerFixture server;
    static final List<DeviceStub> devices = new ArrayList<>();
    private static Path appDir;
    private static Path saved;

    private ClientSession() {
    }

    /**
     * Takes the started server and starts the client up to its licence dialog.
     */
    static void start(ServerFixture fixture) throws Exception {
        server = fixture;
        appDir = Paths.get(Writables.getDispatcherAppDirPath());
        saved = appDir.resolveSibling(appDir.getFileName() + ".before-test");
        if (Files.exists(appDir)) {
            Files.move(appDir, saved);
        }
        Thread main = new Thread(() -> MainWindow.main(new String[0]), "client-main");
        main.setDaemon(true);
        main.start();
    }

    /**
     * Starts a server of its own (warnings: its warning.ini, or null) and the client, and accepts
     * the licence: the client is left at its login panel.
     */
    static void startAccepted(String warnings) throws Exception {
        start(new ServerFixture(0, false, "", warnings == null ? Map.of() : Map.of("warning.ini", warnings)));
        acceptLicence();
    }

    static void stop() throws Exception {
        devices.forEach(DeviceStub::close);
        server.stop();
        FileUtils.deleteQuietly(appDir.toFile());
        if (Files.exists(saved)) {
            Files.move(saved, appDir);
        }
    }

    /**
     * Accepts the licence through its dialog and waits for the main window.
     */
    static void acceptLicence() throws Exception {
        Window licence = await(() -> showing(LicenseDialog.class));
        onEdt(() -> {
            button(licence, MainWindow.language[234]).doClick();
            button(licence, MainWindow.language[235]).doClick();
        });
        await(() -> MainWindow.mw != null && MainWindow.mw.isShowing());
    }

    /**
     * A device stand-in that keeps itself connected, once the server answered it.
     */
    static DeviceStub device(String imei, boolean enc, String type) throws Exception {
        DeviceStub d = new DeviceStub("127.0.0.1", server.devicePort, imei, "1234", enc, type);
        devices.add(d);
        Thread t = new Thread(d, "device " + imei);
        t.setDaemon(true);
        t.start();
        await(() -> d.events.stream().anyMatch(e -> e.startsWith("reply ")));
        return d;
    }

    /**
     * A device stand-in as device() gives it, once the server took it in data mode (online).
     */
    static DeviceStub online(String imei, boolean enc, String type) throws Exception {
        DeviceStub d = device(imei, enc, type);
        await(() -> d.events.stream().anyMatch(e -> e.contains("MOD=DAT")));
        return d;
    }

    /**
     * Fills the login panel and presses "connect"; returns once the login has a result.
     */
    static void login(int port, String user, String pass) throws Exception {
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
        await(() -> HostConnection.loginResult != HostConnection.NOTREADY);
    }

    /**
     * Logs in to the server's client port and waits for the main panel with the given number of
     * devices.
     */
    static void login(String user, String pass, int devices) throws Exception {
        login(server.clientPort, user, pass);
        await(() -> !MainWindow.isLoginShowing() && MainWindow.devicesTable.getRowCount() == devices);
    }

    /**
     * The model row of a device in the devices table, or -1.
     */
    static int row(String imei) {
        for (int i = 0; i < MainWindow.devicesTable.getModel().getRowCount(); i++) {
            if (imei.equals(MainWindow.devicesTable.getModel().getValueAt(i, DeviceTableModel.IMEIcolumn))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the devices' rows in the devices table.
     */
    static void select(String... imeis) throws Exception {
        onEdt(() -> selectRows(imeis));
    }

    /** On the event thread: the devices' rows become the selection of the devices table. */
    private static void selectRows(String... imeis) {
        MainWindow.devicesTable.clearSelection();
        for (String imei : imeis) {
            int view = MainWindow.devicesTable.convertRowIndexToView(row(imei));
            MainWindow.devicesTable.addRowSelectionInterval(view, view);
        }
    }

    static String read(String name) throws IOException {
        return Files.readAllLines(Paths.get(Writables.getDispatcherAppDirPath(), name), StandardCharsets.UTF_8).get(0).trim();
    }

    /**
     * Runs report number index of the reports tab (the order of its choices) for the dates given,
     * with the device selected in the devices table (or none).
     */
    static void report(int index, Date from, Date till, String imei) throws Exception {
        onEdt(() -> {
            Container tab = (Container) MainWindow.jTabbedPane1.getComponentAt(1);
            List<Component> dates = find(tab, DateField.class);
            ((DateField) dates.get(0)).setDate(from);
            ((DateField) dates.get(1)).setDate(till);
            selectRows(imei == null ? new String[0] : new String[]{imei});
            ((JRadioButton) find(tab, JRadioButton.class).get(index)).setSelected(true);
            button(tab, MainWindow.language[55]).doClick();
        });
    }

    /**
     * Cell texts of a table model, row by row.
     */
    static List<List<String>> rows(TableModel m) {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < m.getRowCount(); r++) {
            List<String> row = new ArrayList<>();
            for (int c = 0; c < m.getColumnCount(); c++) {
                row.add(String.valueOf(m.getValueAt(r, c)));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Answers the open save dialog with the file; an existing file is overwritten when asked.
     */
    static void saveAs(File file) throws Exception {
        JFileChooser chooser = MainWindow.saveConfigFileChooser;
        await(() -> chooser.isShowing());
        boolean existed = file.exists();
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        if (existed) {
            await(() -> ConfDialog.confOk.isShowing());
            onEdt(ConfDialog.confOk::doClick);
        }
        await(() -> !chooser.isShowing());
        // the export goes on in the same event once the chooser is closed
        onEdt(() -> {
        });
    }

    /**
     * The message of the next message box, which is then closed.
     */
    static String takeMessage() throws Exception {
        JDialog box = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        String message = String.valueOf(((JOptionPane) find(box, JOptionPane.class).get(0)).getMessage());
        onEdt(box::dispose);
        return message;
    }

    /**
     * A showing window of the type, or null.
     */
    static <W extends Window> W showing(Class<W> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        for (Component c : find(root, AbstractButton.class)) {
            if (text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The components of the type below root, depth first in the order of the children.
     */
    static List<Component> find(Container root, Class<?> type) {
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

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Clicks a button later on the event thread, for a button whose action waits in a modal
     * dialog.
     */
    static void clickLater(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Polls for up to 30 s until the probe gives true or a value (not null, not false).
     */
    static <T> T await(Callable<T> probe) throws Exception {
        return ServerFixture.waitFor(probe, 30_000);
    }
}
