package clientapp;

import device.DeviceStub;

import gui.ConfDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
 * The client as an operator runs it against the real channel server: started by its main, the
 * licence accepted in its dialog, logged in through the login panel; with the window lookups the
 * report and settings tests share. One client per JVM (the client lives in statics).
 */
final class ClientRun {
    static ServerFixture server;
    private static Path appDir;
    private static Path saved;
    private static final List<DeviceStub> devices = new ArrayList<>();

    private ClientRun() {
    }

    /**
     * Starts the server (warnings: its warning.ini, or null), moves the user's client folder aside
     * and starts the client up to its login panel.
     */
    static void start(String warnings) throws Exception {
        server = new ServerFixture(0, false, "", warnings == null ? Map.of() : Map.of("warning.ini", warnings));
        appDir = Paths.get(Writables.getDispatcherAppDirPath());
        saved = appDir.resolveSibling(appDir.getFileName() + ".before-test");
        if (Files.exists(appDir)) {
            Files.move(appDir, saved);
        }
        Thread main = new Thread(() -> MainWindow.main(new String[0]), "client-main");
        main.setDaemon(true);
        main.start();
        Window licence = await(() -> showing(LicenseDialog.class));
        edt(() -> {
            button(licence, MainWindow.language[234]).doClick();
            button(licence, MainWindow.language[235]).doClick();
        });
        await(() -> MainWindow.mw != null && MainWindow.mw.isShowing());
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
     * A device stand-in that keeps itself connected; returned once the server took it and it is
     * online.
     */
    static DeviceStub device(String imei, boolean enc) throws Exception {
        DeviceStub d = new DeviceStub("127.0.0.1", server.devicePort, imei, "1234", enc, "ATM");
        devices.add(d);
        new Thread(d).start();
        await(() -> d.events.stream().anyMatch(e -> e.contains("MOD=DAT")));
        return d;
    }

    /**
     * Logs in through the login panel and waits for the devices list.
     */
    static void login(String user, String pass, int deviceCount) throws Exception {
        edt(() -> {
            List<Component> fields = find(MainWindow.loginPanel, JTextField.class);
            String[] values = {"test server", "127.0.0.1", String.valueOf(server.clientPort), user, pass};
            for (int i = 0; i < values.length; i++) {
                ((JTextField) fields.get(i)).setText(values[i]);
            }
            button(MainWindow.loginPanel, MainWindow.language[23]).doClick();
        });
        await(() -> !MainWindow.isLoginShowing() && MainWindow.devicesTable.getRowCount() == deviceCount);
    }

    /**
     * Polls for up to 30 s until the probe gives true or a value.
     */
    static <T> T await(Callable<T> probe) throws Exception {
        return ServerFixture.waitFor(probe, 30_000);
    }

    static void edt(Runnable r) throws Exception {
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
     * The components of the type below root, level by level.
     */
    static List<Component> find(Container root, Class<?> type) {
        List<Component> found = new ArrayList<>();
        Deque<Component> todo = new ArrayDeque<>(List.of(root.getComponents()));
        while (!todo.isEmpty()) {
            Component c = todo.poll();
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                todo.addAll(List.of(((Container) c).getComponents()));
            }
        }
        return found;
    }

    /**
     * The text of the next message box, which is then closed.
     */
    static String message() throws Exception {
        JDialog box = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        String text = String.valueOf(((JOptionPane) find(box, JOptionPane.class).get(0)).getMessage());
        edt(box::dispose);
        return text;
    }

    /**
     * Answers the open save dialog with the file; an existing file is overwritten when asked.
     */
    static void saveAs(File file) throws Exception {
        JFileChooser chooser = MainWindow.saveConfigFileChooser;
        await(() -> chooser.isShowing());
        boolean existed = file.exists();
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        if (existed) {
            await(() -> ConfDialog.confOk.isShowing());
            edt(ConfDialog.confOk::doClick);
        }
        await(() -> !chooser.isShowing());
        // the export goes on in the same event once the chooser is closed
        edt(() -> {
        });
    }

    /**
     * Runs report number index of the reports tab (the order of its choices) for the dates given,
     * with the device selected in the devices table (or none).
     */
    static void report(int index, Date from, Date till, String imei) throws Exception {
        edt(() -> {
            Container tab = (Container) MainWindow.jTabbedPane1.getComponentAt(1);
            List<Component> dates = find(tab, DateField.class);
            ((DateField) dates.get(0)).setDate(from);
            ((DateField) dates.get(1)).setDate(till);
            MainWindow.devicesTable.clearSelection();
            for (int row = 0; row < MainWindow.devicesTable.getRowCount(); row++) {
                if (MainWindow.devicesTable.getValueAt(row, DeviceTableModel.IMEIcolumn).equals(imei)) {
                    MainWindow.devicesTable.setRowSelectionInterval(row, row);
                }
            }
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
}
