package clientapp;

import device.DeviceStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import utils.ServerFixture;

/**
 * One client per JVM, as a user runs it against the real channel server: the server and device
 * stand-ins are started here, the user's client folder is set aside for the run, the client is
 * started by its main and driven through its windows.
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
        Window licence = await(() -> window(LicenseDialog.class));
        onEdt(() -> {
            button(licence, MainWindow.language[234]).doClick();
            button(licence, MainWindow.language[235]).doClick();
        });
        await(() -> MainWindow.mw != null && MainWindow.mw.isShowing() ? true : null);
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
        await(() -> d.events.stream().anyMatch(e -> e.startsWith("reply ")) ? true : null);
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
        await(() -> HostConnection.loginResult != HostConnection.NOTREADY ? true : null);
    }

    /**
     * Logs in as admin and waits for the main panel with the given number of devices.
     */
    static void loginAdmin(int devices) throws Exception {
        login(server.clientPort, "admin", "5492");
        await(() -> !MainWindow.isLoginShowing() && MainWindow.devicesTable.getRowCount() == devices ? true : null);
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
        onEdt(() -> {
            MainWindow.devicesTable.clearSelection();
            for (String imei : imeis) {
                int view = MainWindow.devicesTable.convertRowIndexToView(row(imei));
                MainWindow.devicesTable.addRowSelectionInterval(view, view);
            }
        });
    }

    static String read(String name) throws IOException {
        return Files.readAllLines(Paths.get(Writables.getDispatcherAppDirPath(), name), StandardCharsets.UTF_8).get(0).trim();
    }

    /**
     * The message of the next message box, which is then closed.
     */
    static String takeMessage() throws Exception {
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

    static Window window(Class<?> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        return (AbstractButton) find(root, AbstractButton.class).stream()
                .filter(b -> text.equals(((AbstractButton) b).getText())).findFirst().orElseThrow();
    }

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
     * Polls for up to 30 s until the probe gives a value.
     */
    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
