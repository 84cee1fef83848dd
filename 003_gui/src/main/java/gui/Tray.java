/*
 * Runs a system-tray front end for a service and its MySQL database. main sets up logging and the
 * tray menu through the constructor, then searches in the background for the MySQL client tools.
 * It then blocks until database parameters can be read and a connection succeeds, and finally
 * applies the history and session retention days. The constructor builds the popup menu and wires
 * each item to a frame, a dialog or a service start/stop action; the DB and users items are gated
 * by the password dialog. The static checkingNow flag is set while the start checks run, and the
 * tray mouse listener reads it to show a busy label and disable the start item.
 */
package gui;


import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import utils.Auth;
import utils.Com0Com;
import utils.LaunchController;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Visualiser;

public class Tray {

    protected static final String build = "20230120";
    /**
     * Created only in the constructor, after the tray-support check; stays null when the system
     * tray is unsupported.
     */
    public static ConfigurationFrame confFrame;
    protected LanguageFrame langFrame;
    protected UsersFrame usersFrame;
    protected DataBaseFrame dbFrame;
    protected MailFrame mailFrame;
    protected ComDialog comDialog;
    protected InputDialog passDialog;
    protected ErrorDialog authErrorDialog;
    static PopupMenu popup = new PopupMenu();
    /**
     * Null until ParseFiles returns parameters; main polls until it holds a value and then reads
     * indices 0 to 3 for the connection.
     */
    static String[] dbParams = null;
    public static boolean logToFile = false;
    public static Tray tray = null;
    public static TrayIcon trayIcon = null;
    public StatusDialog statusDialog;
    public static RememberMessageDialog helpDialog = new RememberMessageDialog();
    public static boolean serv64;
    /**
     * Filled from settings in main and read later by the task that main queues with invokeLater;
     * zero in both fields means the scheduler is not touched.
     */
    protected static int newHistDaysVal = 0;
    protected static int newSessDaysVal = 0;
    public static String mysqlExport;
    /**
     * True from the moment a start request begins its checks until it either starts the service or
     * gives up; every return path in the start listener resets it.
     */
    private static boolean checkingNow = false;
    public static String mysqlImport;
    public static String mysqlCheck;
    /**
     * Root of the tree searched for the MySQL executables, taken from the SystemDrive environment
     * variable.
     */
    private final static String SystemDrivePath = System.getenv("SystemDrive");

    public static void main(String[] args) {
        // Set before the first log call so every entry is attributed to the tray program.
        Logger.setProgram(Logger.Program.TRAY);
        tray = new Tray();
        Logger.log("Launched version build: " + build);
        // main does not wait for this search; until it finishes, the three tool paths may still be
        // null. Afterwards any tool not found falls back to its bare program name.
        new Thread(() -> {
            long start = System.currentTimeMillis();
            searchMysqlDump(SystemDrivePath + "\\Program Files\\", 0);
            mysqlImport = mysqlImport == null ? "mysql" : mysqlImport;
            mysqlExport = mysqlExport == null ? "mysqldump" : mysqlExport;
            mysqlCheck = mysqlCheck == null ? "mysqlcheck" : mysqlCheck;
            // Whole seconds by integer division, so a 2500 ms search logs "2s".
            Logger.log((System.currentTimeMillis() - start) / 1000 + "s");
        }).start();

        // A failed import is only logged, and startup carries on with whatever settings exist.
        if (ParseFiles.needImportWritables()) {
            try {
                ParseFiles.importWritables();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        serv64 = ParseFiles.isServ64();
        if (ParseFiles.needAskLicense()) {
            new LicenseDialog(null, true).showDialog();
        }

//connect
        while (dbParams == null) {
            // Polls once a second with no limit, so startup waits here until ParseFiles can supply
            // the parameters.
            dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }
        // Passed to the connect call and also decides whether a failure shows the error dialog. It
        // is cleared after the first attempt, so that dialog appears at most once.
        boolean firstConnect = true;
        while (true) {
            try {
                dbParams = ParseFiles.getDbParams();
                // The assert throws only when assertions are enabled, and the catch below handles
                // it. Otherwise the continue still runs the finally block, so retries are paced by
                // the 5-second sleep.
                assert dbParams != null;
                if (dbParams == null) {
                    continue;
                }
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3], firstConnect);
                firstConnect = false;
                if (DBHelper.isConnected()) {
                    break;
                }
            } catch (AssertionError | IOException | SQLException e) {
                Logger.log(e);
                // A connect that throws on the first attempt gets here with the flag still set.
                // The message adds text 134 for an IOException and text 133 for any other failure.
                if (firstConnect) {
                    firstConnect = false;
                    new ErrorDialog().show(ConfigurationFrame.language[50] + ". "
                            + ConfigurationFrame.language[e instanceof IOException ? 134 : 133], ConfigurationFrame.language[102]);
                }
            } finally {
                // pause between attempts, and once more after a successful connect
                try {
                    TimeUnit.SECONDS.sleep(5L);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }

//db sched days
        DBHelper.getUsers();
        // A missing or empty setting falls back to the default, and a non-numeric one such as
        // "abc" is caught below and also gets the default; "30" yields 30.
        String histDays = ParseFiles.getSetting("histDays");
        try {
            if (histDays == null || histDays.isEmpty()) {
                histDays = String.valueOf(DBHelper.defHistDays);
            }
            newHistDaysVal = Integer.parseInt(histDays);
        } catch (NumberFormatException ex) {
            newHistDaysVal = DBHelper.defHistDays;
        }
        String sessDays = ParseFiles.getSetting("sessDays");
        try {
            if (sessDays == null || sessDays.isEmpty()) {
                sessDays = String.valueOf(DBHelper.defSessDays);
            }
            newSessDaysVal = Integer.parseInt(sessDays);
        } catch (NumberFormatException ex) {
            newSessDaysVal = DBHelper.defSessDays;
        }

        // With both values at zero the scheduler is left alone; with hist 0 and sess 7, both
        // update calls still run.
        if (newHistDaysVal != 0 || newSessDaysVal != 0) {
            // The scheduler and retention updates run on the Swing event thread. An SQLException
            // there is only logged.
            SwingUtilities.invokeLater(() -> {
                try {
                    // When this returns true, a notice dialog is shown after both updates.
                    boolean sched = DBHelper.turnOnSchedulerIfOff();
                    DBHelper.updHistDays(newHistDaysVal);
                    DBHelper.updSessDays(newSessDaysVal);
                    if (sched) {
                        new RememberMessageDialog().centerShow(ConfigurationFrame.language[51], ConfigurationFrame.language[22]);
                    }
                } catch (SQLException e) {
                    Logger.log(e);
                }
            });
        }
    }

    /**
     * Walks the tree depth first and records the first path found for each of mysql.exe,
     * mysqldump.exe and mysqlcheck.exe. act counts how many of the three have been recorded. A
     * second copy of an already found name leaves the path and the count unchanged. A directory
     * that cannot be listed returns the count untouched.
     */
    private static int searchMysqlDump(String path, int act) {
        File root = new File(path);
        File[] list = root.listFiles();

        if (list == null) {
            return act;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                act = searchMysqlDump(f.getAbsolutePath(), act);
            } else {
                boolean actIncrement = false;
                switch (f.getName()) {
                    case "mysql.exe":
                        actIncrement = mysqlImport == null;
                        mysqlImport = actIncrement ? f.getAbsoluteFile().toString() : mysqlImport;
                        break;
                    case "mysqldump.exe":
                        actIncrement = mysqlExport == null;
                        mysqlExport = actIncrement ? f.getAbsoluteFile().toString() : mysqlExport;
                        break;
                    case "mysqlcheck.exe":
                        actIncrement = mysqlCheck == null;
                        mysqlCheck = actIncrement ? f.getAbsoluteFile().toString() : mysqlCheck;
                        break;
                    default:
                        break;
                }
                act += (actIncrement ? 1 : 0);
            }
            // Checked after every entry, including after a recursive call returns, so reaching 3
            // in a deep folder ends every enclosing loop at once.
            if (act == 3) {
                return act;
            }
        }
        return act;
    }

    /**
     * Styling is registered in UIManager before any frame is built, so components created
     * afterwards take these colours and borders. The tooltip dismiss delay of 60000 ms keeps
     * tooltips up for one minute.
     */
    public Tray() {
        ParseFiles.initLogging();
        LaunchController.control(ParseFiles::getPid, ParseFiles::setPid);
        ToolTipManager.sharedInstance().setDismissDelay(60000);
        UIManager.put("ToolTip.foreground", new Color(122, 121, 121));
        UIManager.put("ToolTip.background", new Color(242, 242, 242));
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 2, 1, 2)));
        UIManager.put("PopupMenu.background", new Color(241, 241, 241));
        UIManager.put("Separator.foreground", new Color(172, 168, 153));

        // On an unsupported platform every frame, dialog and the tray icon stay null, and main
        // still goes on to the database loop.
        if (!SystemTray.isSupported()) {
            Logger.log("no tray supported");
            return;
        }

        confFrame = new ConfigurationFrame();
        langFrame = new LanguageFrame(confFrame);
        passDialog = new InputDialog(confFrame, ConfigurationFrame.language[58], true);
        usersFrame = new UsersFrame(ConfigurationFrame.language);
        dbFrame = new DataBaseFrame(ConfigurationFrame.language);
        mailFrame = new MailFrame();
        authErrorDialog = new ErrorDialog();
        statusDialog = new StatusDialog();

        final Image image;

        // The relative path is resolved against the working directory.
        image = Toolkit.getDefaultToolkit().getImage("pic\\icon15.png");
        trayIcon = new TrayIcon(image);
        
        final SystemTray st = SystemTray.getSystemTray();

        // Shows the server version; clicking it opens the help dialog.
        MenuItem labelItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[160] + " "
                + ParseFiles.getServerVersion()));
        labelItem.setFont(new Font("SansSerif", Font.BOLD, 14));
        MenuItem configureItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[2]));
        MenuItem mailItem = new MenuItem("Email " + ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[2]));
        MenuItem languageItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[0]));
        MenuItem exitItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[1]));
        MenuItem usersItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[57]));
        MenuItem comItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[98]));
        MenuItem dataBaseItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[104]));
        MenuItem startService = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[90]));
        MenuItem statusItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[12]));

        popup.add(labelItem);
        popup.addSeparator();
        popup.add(configureItem);
        popup.addSeparator();
        popup.add(mailItem);
        popup.addSeparator();
        popup.add(languageItem);
        popup.addSeparator();
        popup.add(usersItem);
        popup.addSeparator();
        popup.add(dataBaseItem);
        popup.addSeparator();
        popup.add(comItem);
        popup.addSeparator();
        popup.add(startService);
        popup.addSeparator();
        popup.add(statusItem);
        popup.addSeparator();
        popup.add(exitItem);

        trayIcon.setPopupMenu(popup);

        // A single press refreshes the menu state from ServiceControl before the popup appears.
        // While checks run, the start item shows the busy text and is disabled, and the other
        // items are left as they were. When the service is running, DB and COM editing are
        // disabled. When it is stopped, DB editing depends on the live connection. If the status
        // query fails, start and status stay enabled.
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    try {
                        startService.setEnabled(true);
                        if (checkingNow) {
                            startService.setLabel(ConfigurationFrame.language[141] +" "
                                    + ConfigurationFrame.language[144]);
                            startService.setEnabled(false);
                            return;
                        }
                        if (ServiceControl.isRunning()) {
                            startService.setLabel(ConfigurationFrame.language[89]);
                            statusItem.setEnabled(true);
                            dataBaseItem.setEnabled(false);
                            comItem.setEnabled(false);
                        } else {
                            startService.setLabel(ConfigurationFrame.language[90]);
                            dataBaseItem.setEnabled(DBHelper.isConnected());
                            comItem.setEnabled(true);
                        }
                    } catch (IOException ex) {
                        startService.setEnabled(true);
                        statusItem.setEnabled(true);
                        Logger.log(ex);
                    }
                }
            }

        });

        // Applies a previously chosen language to the configuration frame before the icon becomes
        // visible.
        if (LanguageFrame.selectedLang != null) {
            confFrame.setLanguage(LanguageFrame.selectedLang);
        }
        try {
            // If the icon cannot be added, the program exits, because the menu is its only
            // interface.
            st.add(trayIcon);
        } catch (AWTException e) {
            Logger.log(e);
            System.exit(0);
        }

        // This item and the others that open windows ignore clicks while the password dialog is
        // open.
        mailItem.addActionListener(event -> {
            if (!passDialog.isVisible()) {
                Visualiser.visibleAtScreenCenter(mailFrame);
            }
        });

        // Because && binds tighter than ||, this reads: password dialog open, or (frame not yet
        // ready and (auth error shown or authorization failed)). Once authorization succeeds,
        // setReady(true) lets later clicks skip the password.
        dataBaseItem.addActionListener(event -> {
            if (passDialog.isVisible() || !dbFrame.isReady() && (authErrorDialog.isVisible()
                    || !processAuthorization())) {
                return;
            }
            dbFrame.setLanguage(dbFrame.language);
            dbFrame.setSize(dbFrame.getPreferredSize());
            dbFrame.setReady(true);
            Visualiser.visibleAtScreenCenter(dbFrame);
        });

        // "@1" takes the server version, "@2" the build, and "@3" the version with dots replaced
        // by underscores, so "2.5.1" becomes "2_5_1". Any exception shows its message, prefixed by
        // text 126, in the same dialog.
        labelItem.addActionListener(event -> {

            if (!helpDialog.isVisible()) {
                try {
                    helpDialog.show(ConfigurationFrame.language[158].replaceAll("@1",
                            ParseFiles.getServerVersion()).replace("@2", build).
                            replace("@3", ParseFiles.getServerVersion().replace(".", "_")),
                            ConfigurationFrame.language[159]
                    );
                } catch (Exception executionException) {
                    Logger.log(executionException);
                    helpDialog.centerShow(ConfigurationFrame.language[126] + executionException.getMessage(),
                            ConfigurationFrame.language[12]);
                }
            }
            helpDialog.setVisible(true);
        });

        configureItem.addActionListener(event -> {
            if (!passDialog.isVisible()) {
                Visualiser.visibleAtScreenCenter(confFrame);
            }
        });

        languageItem.addActionListener(event -> {
            if (!passDialog.isVisible()) {
                Visualiser.visibleAtScreenCenter(langFrame);
            }
        });

        // Same gate as the database item: authorization is needed only until the users frame has
        // been marked ready.
        usersItem.addActionListener(event -> {
            if (passDialog.isVisible() || !usersFrame.isReady() && (authErrorDialog.isVisible()
                    || !processAuthorization())) {
                return;
            }
            usersFrame.setSize(usersFrame.getPreferredSize());
            usersFrame.setReady(true);
            Visualiser.visibleAtScreenCenter(usersFrame);
        });

        exitItem.addActionListener(event -> System.exit(0));

        statusItem.addActionListener((ActionEvent event) -> {
            // Rebuilds the status dialog if it was cleared, so this item always has an instance to
            // refresh.
            if (statusDialog == null) {
                statusDialog = new StatusDialog();
            }
            statusDialog.updateAndShow();
        });

        // If the service is running, this item asks for confirmation and stops it. Otherwise it
        // runs the pre-start checks in order: system ports, database, port range, then local
        // modem. The DB and modem checks start first as futures, so they run while the port checks
        // proceed. Declining any confirmation, or any failed check, returns without starting the
        // service.
        startService.addActionListener(event -> {
            try {
                boolean res;
                if (ServiceControl.isRunning()) {
                    // The confirmation counts as accepted when the returned constant's name ends
                    // with "YES".
                    res = new RememberConfDialog(confFrame, true).showDialog(
                            ConfigurationFrame.language[9], ConfigurationFrame.language[10])
                            .name().endsWith("YES");
                    if (res) {
                        try {
                            ServiceControl.stop();
                        } catch (IOException ex) {
                            Logger.log(ex);
                            new ErrorDialog().show(ConfigurationFrame.language[88],
                                    ConfigurationFrame.language[22]);
                        }
                    }
                    return;
                }

                dbFrame.setVisible(false);
                if (comDialog != null) {
                    comDialog.setVisible(false);
                }

                checkingNow = true;
                final Future<Boolean> dbFuture = statusDialog.futureTask(statusDialog::isDBConnected);
                final Future<String> comFuture = statusDialog.futureTask(statusDialog::isLocalModemConnected);

                List<String> systemPorts;

                if ((systemPorts = confFrame.checkSystemPorts()) != null && !systemPorts.isEmpty()) {
                    // Keeps the text after the first whitespace of message 136 and appends it to
                    // each busy port. The entries are joined with ". ", for example "COM3 <rest>.
                    // COM4 <rest>".
                    String notAv = ConfigurationFrame.language[136].split("\\s", 2)[1];
                    new ErrorDialog().show(systemPorts.stream().map(x -> x.concat(" ").concat(notAv))
                            .collect(Collectors.joining(". ")), ConfigurationFrame.language[22]);
                    checkingNow = false;
                    return;
                }

                // get() waits for the background database check. Both its result and the current
                // connection state must be true.
                if (!dbFuture.get() || !DBHelper.isConnected()) {
                    new ErrorDialog().show(ConfigurationFrame.language[50],
                            ConfigurationFrame.language[102]);
                    checkingNow = false;
                    return;
                }
                List<String> rangePorts;
                // The prompt lists the count and at most three ports, with ".." when more exist:
                // five ports COM1 to COM5 give "(5): COM1, COM2, COM3..".
                if ((rangePorts = confFrame.checkRangePorts()) != null && !rangePorts.isEmpty()
                        && !new RememberConfDialog(confFrame, true).showDialog(
                                ConfigurationFrame.language[25] + " (" + rangePorts.size() + "): "
                                + String.join(", ", rangePorts.subList(0, Math.min(rangePorts.size(), 3)))
                                + (rangePorts.size() > 3 ? ".." : "") + ". " + ConfigurationFrame.language[138],
                                ConfigurationFrame.language[102]).name().endsWith("YES")) {
                    checkingNow = false;
                    return;
                }

                // Asks for confirmation only when the modem check returned exactly the text of
                // message 22.
                if (ConfigurationFrame.language[22].equals(comFuture.get())
                        && !new RememberConfDialog(confFrame, true).showDialog(
                                ConfigurationFrame.language[137] + " "
                                + ConfigurationFrame.language[136].split(" ", 2)[1]
                                + " " + ConfigurationFrame.language[145]
                                + ". " + ConfigurationFrame.language[138],
                                ConfigurationFrame.language[10]).name().endsWith("YES")) {
                    checkingNow = false;
                    return;
                }
                // Cleared before the start call, so a start that throws is handled by the catch,
                // which clears it as well.
                checkingNow = false;
                ServiceControl.start();
            } catch (IOException | ExecutionException | InterruptedException ex) {
                checkingNow = false;
                Logger.log(ex);
                // The current label chooses the message: text 87 when the item reads as message
                // 90, otherwise text 88.
                new ErrorDialog().show(ConfigurationFrame.language[startService.getLabel()
                        .equals(ConfigurationFrame.language[90]) ? 87 : 88],
                        ConfigurationFrame.language[22]);
            }
        });

        // A new ComDialog is built on every click, so each opening shows freshly loaded port data.
        // The saved COM start number is reapplied before updateComs runs.
        comItem.addActionListener(event -> {
            if (comDialog != null && comDialog.isVisible() || passDialog.isVisible()) {
                return;
            }
            try {
                comDialog = new ComDialog(confFrame, true, ConfigurationFrame.language);
                setComStart();
                comDialog.updateComs(true);
                comDialog.setSize(comDialog.getPreferredSize());
                Visualiser.visibleAtScreenCenter(comDialog);

            } catch (IOException | SQLException ex) {
                Logger.log(ex);
                new ErrorDialog().show(ex.toString(), ConfigurationFrame.language[35]);
            }
        });

        trayIcon.setToolTip(ConfigurationFrame.language[160] + " " + ParseFiles.getServerVersion());
        new RememberMessageDialog();
        new ErrorDialog();
        // Applies the saved COM start number once at startup; the COM item applies it again each
        // time it opens.
        setComStart();
    }

    /**
     * Lets other classes see whether a start check is in progress.
     */
    public static boolean isCheckingNow() {
        return checkingNow;
    }

    /**
     * A missing or empty setting is ignored. A non-numeric value is logged and Com0Com keeps its
     * current start number.
     */
    private void setComStart() {
        String comStart;

        if ((comStart = ParseFiles.getComStart()) != null && !comStart.isEmpty()) {
            try {
                Com0Com.setComStart(Integer.parseInt(comStart));
            } catch (NumberFormatException ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Delegates to Auth with this tray's password dialog and the shared error dialog. The menu
     * gates open a frame only when this returns true.
     */
    public boolean processAuthorization() {
        return Auth.processAuthorization(passDialog, authErrorDialog);
    }
}
