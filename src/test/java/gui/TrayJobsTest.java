package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.ServiceControl;

/**
 * The tray's menu jobs, from Tray.main on: the licence is accepted in its dialog, then each menu
 * item is fired and its windows are driven through their own controls. Runs in the tray's working
 * folder (target/tray-run/003_gui) with the stand-ins of stubs/windows on PATH, a display with a
 * system tray, and MariaDB on 127.0.0.1:${db.port} (root, empty password).
 */
public class TrayJobsTest {
    private static final String DB_PORT = System.getProperty("db.port", "3306");
    private static final File DATA = new File("/etc/iRZ_Server_4");
    private static String[] lang;

    @BeforeClass
    public static void startTray() throws Exception {
        File repo = new File(System.getProperty("user.dir")).getParentFile().getParentFile().getParentFile();
        // A second language for the language job: the Russian file with three other texts.
        List<String> lines = Files.readAllLines(new File(repo, "003_gui/lang/русский.ini").toPath());
        lines.set(0, "0 Language");
        lines.set(2, "2 Settings");
        lines.set(57, "57 Users");
        Files.createDirectories(Path.of("lang"));
        Files.write(Path.of("lang", "english.ini"), lines);
        assertEquals(0, new ProcessBuilder(repo + "/stubs/windows/layout", System.getProperty("user.dir"))
                .inheritIO().start().waitFor());
        for (String name : new String[]{"config\\license.ini", "lang/selected.ini", "temp/pid",
                "config/mail.properties"}) {
            Files.deleteIfExists(new File(DATA, name).toPath());
        }
        Files.write(new File(DATA, "config/db.ini").toPath(), List.of("127.0.0.1", DB_PORT, "root", ""));
        Files.write(new File(DATA, "config/mainConfig.properties").toPath(),
                List.of("LOCAL_PORT=" + freePort(), "CLIENT_PORT=" + freePort()));
        if (ServiceControl.isRunning()) {
            ServiceControl.stop();
        }

        Thread main = new Thread(() -> Tray.main(new String[0]));
        main.start();
        LicenseDialog licence = showing(LicenseDialog.class);
        lang = ConfigurationFrame.language;
        click(licence, lang[52]);
        click(licence, lang[53]);
        main.join(60000);
        assertFalse("Tray.main has not connected to the database", main.isAlive());
        assertTrue(new File(DATA, "config\\license.ini").exists());
        onEdt(() -> Tray.confFrame.setVisible(false));
    }

    @AfterClass
    public static void stopServer() throws IOException {
        if (ServiceControl.isRunning()) {
            ServiceControl.stop();
        }
    }

    /**
     * Hides the dialogs a test left open; a modal one lets its caller go on.
     */
    @After
    public void closeDialogs() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ErrorDialog || w instanceof RememberConfDialog || w instanceof RememberMessageDialog
                        || w instanceof InputDialog || w instanceof ComDialog) {
                    w.setVisible(false);
                }
            }
        });
    }

    @Test
    public void iconMenuAndVersionDialog() throws Exception {
        assertTrue(List.of(SystemTray.getSystemTray().getTrayIcons()).contains(Tray.trayIcon));
        assertEquals(19, Tray.popup.getItemCount());
        assertEquals(lang[2], Tray.popup.getItem(2).getLabel());
        fire(Tray.popup.getItem(0));
        waitFor(() -> Tray.helpDialog.isShowing());
        assertTrue(text(Tray.helpDialog).contains("20230120"));
    }

    @Test
    public void settingsAreSavedAndTheServerRunsWithThem() throws Exception {
        ConfigurationFrame frame = Tray.confFrame;
        open(Tray.popup.getItem(2), frame);
        String devices = String.valueOf(freePort());
        String clients = String.valueOf(freePort());
        onEdt(() -> {
            this.<JTextField>field(frame, "devicesAddressField").setText(devices);
            this.<JTextField>field(frame, "clientAddressField").setText(clients);
            this.<JTextField>field(frame, "dbPortField").setText(DB_PORT);
            this.<JTextField>field(frame, "histDaysField").setText("5");
            this.<AbstractButton>field(frame, "autoRadio").setSelected(true);
        });
        click(frame, lang[5]);
        // Yes to the save and, if ports of the device range are busy here, to going on.
        answerYesUntil(() -> listening(Integer.parseInt(devices)));

        Properties main = load(new File(DATA, "config/mainConfig.properties"));
        assertEquals(clients, main.getProperty("CLIENT_PORT"));
        assertEquals("0", main.getProperty("NEW_DEVICES_BEHAVIOUR"));
        assertEquals("5", load(new File(DATA, "config/config.properties")).getProperty("histDays"));
        assertTrue(ServiceControl.isRunning());
        waitFor(() -> listening(Integer.parseInt(clients)));
        ServiceControl.stop();
        assertFalse(ServiceControl.isRunning());
    }

    @Test
    public void aBusyListeningPortIsRefusedAndMarked() throws Exception {
        ConfigurationFrame frame = Tray.confFrame;
        open(Tray.popup.getItem(2), frame);
        try (ServerSocket busy = new ServerSocket(0)) {
            JTextField devices = field(frame, "devicesAddressField");
            onEdt(() -> devices.setText(String.valueOf(busy.getLocalPort())));
            click(frame, lang[5]);
            click(showing(RememberConfDialog.class), lang[7]);
            assertEquals(lang[136] + ": " + busy.getLocalPort(), text(showing(ErrorDialog.class)));
            assertTrue(((CompoundBorder) devices.getBorder()).getOutsideBorder() instanceof InvalidBorder);
        }
        onEdt(() -> frame.setVisible(false));
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSaved() throws Exception {
        ServiceControl.start();
        waitFor(TrayJobsTest::serverRunning);
        ConfigurationFrame frame = Tray.confFrame;
        open(Tray.popup.getItem(2), frame);
        JTextField host = field(frame, "dbHostField");
        onEdt(() -> host.setText("300.1.1.1"));
        click(frame, lang[5]);
        click(showing(RememberConfDialog.class), lang[7]);
        ErrorDialog error = showing(ErrorDialog.class);
        assertEquals(lang[119], text(error));
        assertTrue(((CompoundBorder) host.getBorder()).getOutsideBorder() instanceof InvalidBorder);
        assertEquals("127.0.0.1", utils.ParseFiles.getDbParams()[0]);
        // the server, stopped for the checks, runs again once the message is closed
        assertFalse(serverRunning());
        onEdt(() -> error.setVisible(false));
        waitFor(TrayJobsTest::serverRunning);
        ServiceControl.stop();
        onEdt(() -> frame.setVisible(false));
    }

    @Test
    public void mailSettingsAreSavedAndATestMailIsSent() throws Exception {
        Process smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.93:25")
                .redirectErrorStream(true).start();
        StringBuffer received = new StringBuffer();
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(smtp.getInputStream()))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    received.append(line).append('\n');
                }
            } catch (IOException ignored) {
            }
        }).start();
        try {
            waitFor(() -> listening("127.0.0.93", 25));
            MailFrame frame = Tray.tray.mailFrame;
            open(Tray.popup.getItem(4), frame);
            onEdt(() -> {
                this.<JTextField>field(frame, "hostField").setText("127.0.0.93");
                this.<JTextField>field(frame, "loginField").setText("server@example.org");
                this.<JTextField>field(frame, "passField").setText("secret");
                this.<AbstractButton>field(frame, "tls").setSelected(false);
                this.<AbstractButton>field(frame, "ssl").setSelected(false);
                this.<JTextField>field(frame, "loginField2").setText("operator@example.org");
            });
            click(frame, lang[151]);
            click(showing(RememberConfDialog.class), lang[8]);
            waitFor(() -> !frame.isShowing());
            waitFor(() -> received.indexOf("Subject: Test") >= 0);
            assertTrue(received.toString().contains("operator@example.org"));
            assertEquals("127.0.0.93", load(new File(DATA, "config/mail.properties")).getProperty("mail.smtp.host"));
        } finally {
            smtp.destroy();
        }
    }

    @Test
    public void languageSwitchesEveryWindowAndTheMenu() throws Exception {
        LanguageFrame frame = Tray.tray.langFrame;
        open(Tray.popup.getItem(6), frame);
        JComboBox<?> box = field(frame, "languageBox");
        onEdt(() -> box.setSelectedItem("english"));
        click(frame, "OK");
        waitFor(() -> !frame.isShowing());
        try {
            assertEquals("Settings", Tray.popup.getItem(2).getLabel());
            assertEquals("Email Settings", Tray.popup.getItem(4).getLabel());
            assertEquals("Users", Tray.tray.usersFrame.getTitle());
            assertEquals("Settings", Tray.confFrame.getTitle());
            assertEquals("Language", frame.getTitle());
            assertEquals(List.of("english"), Files.readAllLines(new File(DATA, "lang/selected.ini").toPath()));
        } finally {
            onEdt(() -> Tray.confFrame.setLanguage("русский"));
        }
    }

    @Test
    public void aWrongAdminPasswordIsRefused() throws Exception {
        boolean[] granted = {true};
        Thread asking = new Thread(() -> granted[0] = Tray.tray.processAuthorization());
        asking.start();
        InputDialog pass = showing(InputDialog.class);
        onEdt(() -> pass.superPassField.setText("wrong"));
        click(pass, lang[5]);
        assertEquals(lang[59], text(showing(ErrorDialog.class)));
        asking.join(10000);
        assertFalse(granted[0]);
    }

    @Test
    public void usersAreAddedEditedAndDeletedWithTheirRights() throws Exception {
        UsersFrame frame = openUsers();
        JComboBox<String> users = field(frame, "userBox");
        newUser(frame, "oper1", "pass1", 1);
        onEdt(() -> this.<AbstractButton>field(frame, "firmwareUpgrade").setSelected(true));
        click(frame, lang[33]);
        waitFor(() -> row("oper1") != null);
        assertEquals(List.of("oper1", "1", "0", "0", "0", "0", "1", "0"), rights(row("oper1")));

        waitFor(() -> indexOf(users, "oper1") > 1);
        onEdt(() -> users.setSelectedIndex(indexOf(users, "oper1")));
        onEdt(() -> this.<AbstractButton>field(frame, "encCommands").setSelected(true));
        click(frame, lang[64]);
        waitFor(() -> "1".equals(row("oper1")[3]));

        waitFor(() -> indexOf(users, "oper1") > 1);
        onEdt(() -> users.setSelectedIndex(indexOf(users, "oper1")));
        click(frame, lang[34]);
        waitFor(() -> row("oper1") == null);
    }

    @Test
    public void anAdministratorGetsEveryRight() throws Exception {
        UsersFrame frame = openUsers();
        newUser(frame, "chief", "chief1", 0);
        click(frame, lang[33]);
        waitFor(() -> row("chief") != null);
        assertEquals(List.of("chief", "0", "1", "1", "1", "1", "1", "1"), rights(row("chief")));
        DBHelper.deleteUser("chief");
    }

    @Test
    public void aNameTakenInOtherCaseIsRefused() throws Exception {
        UsersFrame frame = openUsers();
        newUser(frame, "Admin", "other1", 1);
        click(frame, lang[33]);
        assertEquals(lang[71], text(showing(ErrorDialog.class)));
    }

    @Test
    public void comPortsListsThePairsAndOffersTheFirstFreeOne() throws Exception {
        fire(Tray.popup.getItem(12));
        ComDialog dialog = showing(ComDialog.class);
        assertEquals(0, this.<JList<?>>field(dialog, "comList").getModel().getSize());
        assertEquals(utils.ParseFiles.getComStart(), this.<JTextField>field(dialog, "com0Field").getText());
    }

    @Test
    public void startAndStopTheServer() throws Exception {
        MenuItem start = Tray.popup.getItem(14);
        fire(start);
        answerYesUntil(TrayJobsTest::serverRunning);
        fire(start);
        answerYesUntil(() -> !serverRunning());
    }

    @Test
    public void theServerDoesNotStartOnABusyPort() throws Exception {
        Path settings = new File(DATA, "config/mainConfig.properties").toPath();
        List<String> saved = Files.readAllLines(settings);
        try (ServerSocket busy = new ServerSocket(0)) {
            Files.write(settings, List.of("LOCAL_PORT=" + busy.getLocalPort(), "CLIENT_PORT=" + freePort()));
            fire(Tray.popup.getItem(14));
            assertEquals(lang[3] + " " + lang[136].split(" ", 2)[1], text(showing(ErrorDialog.class)));
            assertFalse(ServiceControl.isRunning());
        } finally {
            Files.write(settings, saved);
        }
    }

    @Test
    public void statusShowsDatabaseModemPortsAndService() throws Exception {
        fire(Tray.popup.getItem(16));
        waitFor(() -> Tray.tray.statusDialog.isShowing());
        String status = text(Tray.tray.statusDialog);
        assertTrue(status, status.contains(lang[175] + ": " + lang[5]));
        assertTrue(status, status.contains(lang[137] + ": " + lang[176]));
        assertTrue(status, status.contains(lang[141] + " " + lang[143]));
    }

    private UsersFrame openUsers() throws Exception {
        UsersFrame frame = Tray.tray.usersFrame;
        if (!frame.isReady()) {
            fire(Tray.popup.getItem(8));
            InputDialog pass = showing(InputDialog.class);
            onEdt(() -> pass.superPassField.setText("5492"));
            click(pass, lang[5]);
        } else {
            fire(Tray.popup.getItem(8));
        }
        open(null, frame);
        return frame;
    }

    /**
     * Fills the form of a new account (the "+" entry of the list).
     */
    private void newUser(UsersFrame frame, String name, String password, int access) throws Exception {
        onEdt(() -> {
            this.<JComboBox<?>>field(frame, "userBox").setSelectedIndex(1);
            this.<JTextField>field(frame, "nameField").setText(name);
            this.<JTextField>field(frame, "passField1").setText(password);
            this.<JTextField>field(frame, "passField2").setText(password);
            this.<JComboBox<?>>field(frame, "accessBox").setSelectedIndex(access);
        });
    }

    /**
     * The user's row, or null: name, access and the seven rights.
     */
    private static String[] row(String name) {
        return DBHelper.getUsers().stream().filter(u -> u[0].equals(name)).findFirst().orElse(null);
    }

    /**
     * Name, access and the rights the users window shows (columns 3, 4, 5, 6, 8 and 9).
     */
    private static List<String> rights(String[] row) {
        return List.of(row[0], row[2], row[3], row[4], row[5], row[6], row[8], row[9]);
    }

    private static int indexOf(JComboBox<String> box, String item) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (item.equals(box.getItemAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean serverRunning() {
        try {
            return ServiceControl.isRunning();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        return listening("127.0.0.1", port);
    }

    private static boolean listening(String host, int port) {
        try (Socket ignored = new Socket(host, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Clicks "yes" in each confirmation until done; an error dialog fails the test.
     */
    private static void answerYesUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof ErrorDialog && w.isShowing()) {
                    throw new AssertionError(text(w));
                }
                if (w instanceof RememberConfDialog && w.isShowing()) {
                    click(w, lang[7]);
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Clicks the button or box with this text; later, on the event thread, as a user would.
     */
    private static void click(Container c, String text) throws Exception {
        AbstractButton button = find(c, AbstractButton.class, b -> text.equals(b.getText()));
        assertNotNull(text, button);
        SwingUtilities.invokeLater(button::doClick);
        TimeUnit.MILLISECONDS.sleep(300);
    }

    /**
     * Fires the menu item and waits until its window is shown and has loaded its fields.
     */
    private static void open(MenuItem item, Window window) throws Exception {
        if (item != null) {
            fire(item);
        }
        waitFor(window::isShowing);
        onEdt(() -> { });
        onEdt(() -> { });
    }

    private static void fire(MenuItem item) {
        SwingUtilities.invokeLater(() -> {
            for (java.awt.event.ActionListener l : item.getActionListeners()) {
                l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            }
        });
    }

    /**
     * The message of a dialog: its text pane without the markup.
     */
    private static String text(Container c) throws Exception {
        JTextComponent pane = find(c, JTextComponent.class, t -> !t.isEditable());
        return pane.getDocument().getText(0, pane.getDocument().getLength()).replaceAll("\\s+", " ").trim();
    }

    private static <T> T find(Component c, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
