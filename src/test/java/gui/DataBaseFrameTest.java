package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.TestDb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.Logger;
import utils.ParseFiles;

/**
 * The tray's database jobs as a user starts them in DataBaseFrame: files are chosen in its
 * choosers, its buttons are pressed, every question is answered yes and every message closed.
 * Needs a display (Xvfb), the stand-ins of stubs/windows on PATH and 003_gui as working folder.
 */
public class DataBaseFrameTest {
    private static final File DB_INI = new File(ParseFiles.getServerAppDir() + "config\\db.ini");
    private static byte[] dbIniBefore;
    private static final List<String> shown = new ArrayList<>();
    private static Thread answerer;
    private static File dir;
    private DataBaseFrame frame;
    private List<Window> before;

    @BeforeClass
    public static void tray() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Logger.setProgram(Logger.Program.TRAY);
        for (int i = 0; i < ConfigurationFrame.language.length; i++) {
            ConfigurationFrame.language[i] = "t" + i + " text";
        }
        TestDb.testAccount();
        Tray.dbParams = new String[]{TestDb.HOST, TestDb.PORT, TestDb.USER, TestDb.PASSWORD};
        Tray.mysqlImport = "mysql";
        Tray.mysqlExport = "mysqldump";
        Tray.mysqlCheck = "mysqlcheck";
        dbIniBefore = DB_INI.exists() ? Files.readAllBytes(DB_INI.toPath()) : null;
        ParseFiles.rememberDbParams(TestDb.HOST, TestDb.PORT, TestDb.USER, TestDb.PASSWORD);
        dir = Files.createTempDirectory("dbframe").toFile();
        answerer = new Thread(DataBaseFrameTest::answerDialogs);
        answerer.setDaemon(true);
        answerer.start();
    }

    @AfterClass
    public static void restore() throws Exception {
        if (answerer == null) {
            return;
        }
        answerer.interrupt();
        if (dbIniBefore == null) {
            DB_INI.delete();
        } else {
            Files.write(DB_INI.toPath(), dbIniBefore);
        }
        for (String name : List.of("import_db.bat", ParseFiles.getTempFile().getName() + "-dump.sql",
                ParseFiles.getTempFile().getName() + "-create.sql")) {
            new File(ParseFiles.getServerAppDir() + name).delete();
        }
    }

    /** Says yes to each question, closes each message, and keeps their titles and texts. */
    private static void answerDialogs() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing() && !find(w, JFileChooser.class::isInstance).isPresent()) {
                            synchronized (shown) {
                                shown.add(((Dialog) w).getTitle() + ": " + find(w, JEditorPane.class::isInstance)
                                        .map(c -> ((JEditorPane) c).getText()).orElse(""));
                            }
                            if (w instanceof RememberConfDialog) {
                                RememberConfDialog.confOk.doClick();
                            } else {
                                w.dispose();
                            }
                        }
                    }
                });
                Thread.sleep(100);
            } catch (Exception e) {
                return;
            }
        }
    }

    private static java.util.Optional<Component> find(Container root, Predicate<Component> what) {
        for (Component c : root.getComponents()) {
            if (what.test(c)) {
                return java.util.Optional.of(c);
            }
            if (c instanceof Container) {
                java.util.Optional<Component> inner = find((Container) c, what);
                if (inner.isPresent()) {
                    return inner;
                }
            }
        }
        return java.util.Optional.empty();
    }

    @Before
    public void frame() throws Exception {
        TestDb.freshV4();
        try (var cn = TestDb.root()) {
            cn.createStatement().execute("INSERT INTO irzserver4.devices (imei, IP, port) VALUES (351234567890999, '10.9.9.9', 5009)");
        }
        synchronized (shown) {
            shown.clear();
        }
        before = Arrays.asList(Window.getWindows());
        frame = new DataBaseFrame(ConfigurationFrame.language);
    }

    private String label() {
        return ((JLabel) find(frame.getContentPane(), JLabel.class::isInstance).get()).getText();
    }

    /** Waits until the frame's label shows one of the texts of these indices. */
    private void waitForLabel(int... indices) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (int index : indices) {
                if (label().equals(ConfigurationFrame.language[index])) {
                    Thread.sleep(200);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("label stays '" + label() + "', wanted " + Arrays.toString(indices));
    }

    /** Chooses a file in the chooser of this frame's dialogs that the predicate names. */
    private void choose(Predicate<JFileChooser> which, File file) {
        for (Window w : Window.getWindows()) {
            java.util.Optional<Component> c = find(w, x -> x instanceof JFileChooser && which.test((JFileChooser) x));
            if (!before.contains(w) && c.isPresent()) {
                ((JFileChooser) c.get()).setSelectedFile(file);
                ((JFileChooser) c.get()).approveSelection();
                return;
            }
        }
        throw new AssertionError("no such chooser");
    }

    private void dump(String database, File to) throws Exception {
        Process p = new ProcessBuilder("mysqldump", "-h" + TestDb.HOST, "--port=" + TestDb.PORT, "-uroot",
                "--result-file=" + to.getPath(), database).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private void importDump(File dump) throws InterruptedException {
        choose(c -> c.getFileSelectionMode() == JFileChooser.FILES_ONLY && c.getDialogType() == JFileChooser.OPEN_DIALOG, dump);
        waitForLabel(109, 83);
    }

    @Test
    public void exportWritesIrzserver4ToTheChosenFile() throws Exception {
        choose(c -> c.getDialogType() == JFileChooser.SAVE_DIALOG, new File(dir, "export"));
        waitForLabel(110, 84);
        assertEquals(ConfigurationFrame.language[110], label());
        String dump = Files.readString(new File(dir, "export.sql").toPath(), StandardCharsets.UTF_8);
        assertTrue(dump.contains("Database: irzserver4"));
        assertTrue(dump.contains("351234567890999"));
    }

    @Test
    public void importOfAV4DumpLoadsItIntoIrzserver4() throws Exception {
        File dump = new File(dir, "v4.sql");
        dump("irzserver4", dump);
        try (var cn = TestDb.root()) {
            cn.createStatement().execute("DELETE FROM irzserver4.devices");
        }
        importDump(dump);
        assertEquals(ConfigurationFrame.language[109], label());
        assertEquals(List.of("10.9.9.9"), TestDb.column("SELECT IP FROM irzserver4.devices"));
    }

    @Test
    public void importOfAV2DumpIsConfirmedAndMigrated() throws Exception {
        TestDb.load("v2.sql");
        File dump = new File(dir, "v2.sql");
        dump("irzserver", dump);
        importDump(dump);
        assertEquals(ConfigurationFrame.language[109], label());
        assertTrue(shown.get(0).startsWith("t102 text: ") && shown.get(0).contains("t121 text"));
        assertTrue(shown.get(1).contains("t161 text"));
        assertEquals(List.of("351234567890123", "351234567890124"), TestDb.column("SELECT imei FROM irzserver4.devices ORDER BY imei"));
        assertEquals(8, TestDb.count("irzserver4.commands"));
        assertTrue(TestDb.column("SHOW DATABASES LIKE 'irzservertemp'").isEmpty());
    }

    @Test
    public void aFailedImportRestoresTheBackup() throws Exception {
        File dump = new File(dir, "broken.sql");
        Files.writeString(dump.toPath(), "-- Host: 127.0.0.1    Database: irzserver4\nDROP TABLE devices;\nNOT SQL;\n");
        importDump(dump);
        assertTrue(shown.get(0).contains("t162 text"));
        assertEquals(List.of("10.9.9.9"), TestDb.column("SELECT IP FROM irzserver4.devices"));
    }

    @Test
    public void checkOffersARepairWhenItReportsErrors() throws Exception {
        try (var cn = TestDb.root()) {
            // a MERGE table whose part is gone: the check reports it corrupt
            cn.createStatement().execute("CREATE TABLE irzserver4.part (a INT) ENGINE=MyISAM");
            cn.createStatement().execute("CREATE TABLE irzserver4.broken (a INT) ENGINE=MERGE UNION=(irzserver4.part)");
            cn.createStatement().execute("DROP TABLE irzserver4.part");
        }
        SwingUtilities.invokeAndWait(() -> button(ConfigurationFrame.language[151]).doClick());
        waitForShown("Repair result");
        assertTrue(shown.get(0).startsWith("Check result: ") && shown.get(0).contains("Would you like to repair?"));
    }

    @Test
    public void databasesFoundOnTheServerAreOfferedAndMigrated() throws Exception {
        TestDb.load("v3.sql");
        try (var cn = TestDb.root()) {
            cn.createStatement().execute("DROP DATABASE IF EXISTS irzserver");
        }
        SwingUtilities.invokeAndWait(() -> button("t124").doClick());
        waitForShown("Available databases");
        assertTrue(shown.get(0).contains("migrate(Database(irzserver3))"));
        // what the link runs
        frame.migrate("irzserver3", "3", new File(dir, "migration.log"));
        assertEquals(ConfigurationFrame.language[124], label());
        assertEquals(List.of("Gate", "Tank"), TestDb.column("SELECT description FROM irzserver4.devices ORDER BY imei"));
    }

    @Test
    public void devicesComeFromAFolderOfSettingsFiles() throws Exception {
        File folder = new File(dir, "devices");
        folder.mkdir();
        Files.writeString(new File(folder, "351234567890200.ini").toPath(), "IP=10.1.1.1\nport=5005\nphone1=79001234567\n");
        Files.writeString(new File(folder, "351234567890201.ini").toPath(), "IP=10.1.1.2\nport=5006\n");
        choose(c -> c.getFileSelectionMode() == JFileChooser.FILES_AND_DIRECTORIES, folder);
        waitForLabel(109, 83);
        assertEquals(ConfigurationFrame.language[109], label());
        assertEquals(List.of("10.9.9.9", "10.1.1.2", "10.1.1.1"), TestDb.column("SELECT IP FROM irzserver4.devices ORDER BY imei DESC"));
        assertEquals(List.of("+79001234567"), TestDb.column("SELECT phone1 FROM irzserver4.deviceHistory WHERE imei = 351234567890200"));
    }

    private AbstractButton button(String text) {
        return (AbstractButton) find(frame.getContentPane(), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).get();
    }

    private void waitForShown(String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            synchronized (shown) {
                if (shown.stream().anyMatch(t -> t.startsWith(title + ": "))) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown: " + title + " in " + shown);
    }
}
