/*
 * Builds a Swing window that backs up, restores, checks and migrates the application's database by
 * running the external command-line tools whose paths are held in Tray, with connection settings
 * from Tray.dbParams. Three file choosers sit inside their own dialogs, and their approve or
 * cancel events go to listener fields that start the export, the SQL import or the file/directory
 * import. Each import first dumps the current database to a temporary file, then loads and checks
 * the new data through a generated batch script. Older dumps are migrated through a Migrator
 * chosen by the version header, and on failure the temporary dump is loaded back. The long steps
 * run on worker threads and report progress through jLabel1 and the wait cursor.
 */
package gui;

import com.DatabaseManager;
import com.mi.Migrator;

import gui.abstractframe.AbstractFrame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.Logger;
import utils.ParseFiles;
import utils.Visualiser;

public class DataBaseFrame extends AbstractFrame {

    /**
     * Dialog used to list the databases found by the migrate button; it is public and kept as a
     * field, unlike the one-off dialogs created elsewhere.
     */
    public RememberMessageDialog ad = new RememberMessageDialog(true);
    /**
     * Localised strings read by fixed index; every label, dialog title and message in this class
     * comes from it, so the array must be long enough for the highest index used.
     */
    String[] language;

    /**
     * Field initialisers run before the constructor body, so the three listener fields declared
     * further down already hold their objects when they are attached here.
     */
    DataBaseFrame(String[] language) {
        this.language = language;
        initComponents();
        jLabel1.setText(language[108]);
        FileNameExtensionFilter sqlFileFilter = new FileNameExtensionFilter(
                "SQL", "sql");
        exportDB.setFileFilter(sqlFileFilter);
        importDB.setFileFilter(sqlFileFilter);
        // Directories are allowed only for the device-import chooser; importDevice passes "-d" for
        // a directory and "-f" for a file.
        importFile.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Because the choosers are embedded in plain dialogs rather than opened through
        // showOpenDialog, their Approve and Cancel buttons reach the code only as ActionEvents
        // with the matching action command.
        exportDB.addActionListener(saveListener);
        importDB.addActionListener(openListener);
        importFile.addActionListener(fileListener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jDialog1 = new JDialog();
        exportDB = new JFileChooser();
        jDialog2 = new JDialog();
        importDB = new JFileChooser();
        jDialog3 = new JDialog();
        importFile = new JFileChooser();
        jPanel1 = new JPanel();
        checkLabel = new JButton();
        migrateLabel = new JButton();
        exportLabel = new JButton();
        importLabel = new JButton();
        importFileLabel = new JButton();
        jLabel1 = new JLabel();

        // The export chooser is set up as a save dialog; both import choosers keep the default
        // open type.
        initFileChooser(jDialog1, exportDB, false);
        initFileChooser(jDialog2, importDB, true);
        initFileChooser(jDialog3, importFile, true);

        // The window title comes from ConfigurationFrame's static array, while the other texts use
        // the array passed to the constructor; setLanguage later brings the title in line with
        // this.language.
        setTitle(ConfigurationFrame.language[105]);
        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(560, 200));
        // With a null layout the panel places each child by its setBounds call, so every button
        // needs explicit bounds or it stays invisible.
        jPanel1.setLayout(null);

        exportLabel.setText(language[107]);
        exportLabel.addActionListener(this::exportLabelActionPerformed);
        jPanel1.add(exportLabel);
        exportLabel.setBounds(20, 60, 160, 28);

        importLabel.setText(language[106]);
        importLabel.addActionListener(this::importLabelActionPerformed);
        jPanel1.add(importLabel);
        importLabel.setBounds(200, 60, 160, 28);

        importFileLabel.setText(language[156]);
        importFileLabel.addActionListener(this::importFileLabelActionPerformed);
        jPanel1.add(importFileLabel);
        importFileLabel.setBounds(380, 60, 160, 28);

        checkLabel.setText(language[151]);
        checkLabel.addActionListener(this::checkLabelActionPerformed);
        jPanel1.add(checkLabel);
        checkLabel.setBounds(100, 120, 160, 28);

        // Only the first word of language[124] is used as the button text; setLanguage splits it
        // the same way.
        migrateLabel.setText(language[124].split("\\s+")[0]);
        migrateLabel.addActionListener(this::migrateLabelActionPerformed);
        jPanel1.add(migrateLabel);
        migrateLabel.setBounds(300, 120, 160, 28);

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText(language[108]);
        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setMaximumSize(new java.awt.Dimension(120, 15));
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 15));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel1.add(jLabel1);
        jLabel1.setBounds(20, 20, 520, 15);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 560, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Places a file chooser inside its dialog and sets the dialog's window behaviour; isImport
     * picks between the open-style and save-style chooser settings.
     */
    private void initFileChooser(JDialog jDialog, JFileChooser fileChooser, boolean isImport) {
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jDialog.setTitle(language[106]);
        jDialog.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog.setResizable(false);
        jDialog.setType(java.awt.Window.Type.UTILITY);

        if (isImport) {
            fileChooser.setDialogTitle("");
            fileChooser.setDoubleBuffered(true);
            fileChooser.setInheritsPopupMenu(true);
            fileChooser.setRequestFocusEnabled(false);
            fileChooser.setVerifyInputWhenFocusTarget(false);
            // The listener added here does nothing; the real handlers are attached in the
            // constructor.
            fileChooser.addActionListener(evt -> {
            });
        } else {
            // The save type and the "Save" caption apply only to the export chooser.
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            fileChooser.setApproveButtonText("Save");
            fileChooser.setApproveButtonToolTipText("");
            fileChooser.setDialogTitle("");
        }

        // The chooser keeps its preferred size in both directions, and the trailing gaps absorb
        // any extra space in the dialog.
        GroupLayout jDialogLayout = new GroupLayout(jDialog.getContentPane());
        jDialog.getContentPane().setLayout(jDialogLayout);
        jDialogLayout.setHorizontalGroup(
                jDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jDialogLayout.createSequentialGroup()
                                .addComponent(fileChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialogLayout.setVerticalGroup(
                jDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jDialogLayout.createSequentialGroup()
                                .addComponent(fileChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
    }

    /**
     * The three button handlers follow the same pattern: set the title, fix the dialog to 510 by
     * 355, rescan the chooser's folder and show the dialog centred.
     */
    private void importFileLabelActionPerformed(ActionEvent evt) {
        jDialog3.setTitle(language[106]);
        jDialog3.setMaximumSize(new java.awt.Dimension(510, 355));
        jDialog3.setMinimumSize(new java.awt.Dimension(510, 355));
        // Rescanning makes files written since the dialog was last open, such as a fresh export,
        // appear in the list.
        importFile.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog3);
    }

    private void exportLabelActionPerformed(ActionEvent evt) {
        jDialog1.setTitle(language[107]);
        jDialog1.setMaximumSize(new java.awt.Dimension(510, 355));
        jDialog1.setMinimumSize(new java.awt.Dimension(510, 355));
        exportDB.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog1);
    }

    private void importLabelActionPerformed(ActionEvent evt) {
        jDialog2.setTitle(language[106]);
        jDialog2.setMaximumSize(new java.awt.Dimension(510, 355));
        jDialog2.setMinimumSize(new java.awt.Dimension(510, 355));
        importDB.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog2);
    }

    /**
     * Runs the check tool on the version-4 database on the calling thread, shows its output as
     * HTML, and offers a repair run when the output looks bad.
     */
    private void checkLabelActionPerformed(ActionEvent evt) {
        String args = getStandardArgs();
        getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        try {
            boolean needRepair = false;
            // The tool path is quoted so that a path containing spaces stays one argument; args
            // carries host, port, user and password.
            Process p = Runtime.getRuntime().exec("\"" + Tray.mysqlCheck + "\" " + args + " irzserver4");
            String result = "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each run of whitespace becomes three tabs and each line ends with a break
                    // tag, because the result is shown in an HTML dialog.
                    builder.append(line.replaceAll("[\\s]+", "\t\t\t"));
                    builder.append("<br>");
                    // One line containing WARNING or ERROR in any letter case is enough to offer a
                    // repair; the flag is ORed, so it never resets once set.
                    needRepair |= line.toUpperCase().contains("WARNING") || line.toUpperCase().contains("ERROR");

                }
                result = builder.toString();
            }
            getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));

            // Only an answer whose name equals "YES" starts the repair; any other answer leaves
            // the database untouched and shows nothing more.
            if (needRepair) {
                boolean res = new RememberConfDialog(this, true).showDialog("The database corrupted. List of problems:<br><br>"
                        + result + "<br><br><p style=\"color:Red\">Would you like to repair?</p>", "Check result").
                        name().equals("YES");
                if (res) {
                    getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                    // The same command with "-r" added runs the repair, and its output replaces
                    // the check output in the result dialog.
                    p = Runtime.getRuntime().exec("\"" + Tray.mysqlCheck + "\" " + args + " irzserver4 -r");
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line.replaceAll("[\\s]+", "\t\t\t"));
                            builder.append("<br>");
                        }
                        result = builder.toString();
                    }
                    new RememberMessageDialog(true).centerShow(result, "Repair result");
                }
            } else new RememberMessageDialog(true).centerShow(result, "Check result");

        } catch (IOException e) {
            Logger.log(e);
            return;

        } finally {
            // The finally block restores the normal cursor on every path, including the early
            // return after an IOException.
            getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Asks the server which of the two older databases exist and lists each one found as a
     * "migrate(...)" link in the ad dialog.
     */
    private void migrateLabelActionPerformed(ActionEvent evt) {
        String args = getStandardArgs();
        getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // The import tool runs one SHOW DATABASES query per name, and only the first line of
            // each output is read.
            Process p = Runtime.getRuntime().exec("\"" + Tray.mysqlImport + "\" " + args + " -e \"SHOW DATABASES LIKE 'irzserver'\"");
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                if ((line = reader.readLine()) != null) {
                    // Whitespace is removed from the line inside the link target, so a line such
                    // as "a b" becomes migrate(ab) while the visible text keeps "a b".
                    builder.append("<b>iRZ Collector 2.6 and earlier</b>: <a href=migrate(")
                            .append(line.replaceAll("[\\s]+", ""))
                            .append(")>").append(line).append("</a>").append("<br>");
                }
            }
            p = Runtime.getRuntime().exec("\"" + Tray.mysqlImport + "\" " + args + " -e \"SHOW DATABASES LIKE 'irzserver3'\"");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                if ((line = reader.readLine()) != null) {
                    builder.append("<b>iRZ Collector 3.X</b>: <a href=migrate(").append(line.replaceAll("[\\s]+", ""))
                            .append(")>").append(line).append("</a>")
                            .append("<br>");
                }
            }
            // An empty builder means neither query produced a line, and an IOException leads to
            // the same message.
            if (builder.toString().isEmpty()) {
                new ErrorDialog().show("No available databases", "Result");
            } else {
                String result = "Available databases:<br><br>" + builder.toString();
                ad.centerShow(result, "Available databases");
            }
        } catch (IOException e) {
            Logger.log(e);
            new ErrorDialog().show("No available databases", "Result");

        } finally {
            getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Reapplies every localised text after a language change; the indices match the ones used at
     * construction, except that the device-import dialog title uses language[156] here.
     */
    public void setLanguage(String[] language) {
        this.language = language;
        setTitle(language[105]);
        jLabel1.setText(language[108]);
        jDialog1.setTitle(language[107]);
        jDialog2.setTitle(language[106]);
        jDialog3.setTitle(language[156]);
        checkLabel.setText(language[151]);
        migrateLabel.setText(language[124].split("\\s+")[0]);
        exportLabel.setText(language[107]);
        importLabel.setText(language[106]);
        importFileLabel.setText(language[156]);
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton checkLabel;
    private javax.swing.JButton migrateLabel;
    private javax.swing.JFileChooser exportDB;
    private javax.swing.JButton exportLabel;
    private javax.swing.JFileChooser importDB;
    private javax.swing.JButton importLabel;
    private javax.swing.JFileChooser importFile;
    private javax.swing.JButton importFileLabel;
    private javax.swing.JDialog jDialog1;
    private javax.swing.JDialog jDialog2;
    private javax.swing.JDialog jDialog3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables

    private final ActionListener fileListener = new ActionListener() {
        // The three listener fields only forward the chooser's event to the matching method, which
        // then checks the action command.
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            importDevice(actionEvent);
        }
    };

    /**
     * Imports data from the selected file or directory.
     */
    private void importDevice(ActionEvent actionEvent) {
        // Any command other than approve or cancel is ignored.
        String command = actionEvent.getActionCommand();
        if (command.equals(JFileChooser.APPROVE_SELECTION)) {

            File file = importFile.getSelectedFile();
            // A missing selection stops here on the event thread, before any backup is taken.
            if (!file.exists()) {
                jLabel1.setText(language[83]);
                new ErrorDialog().show(language[135], language[22], jPanel1);
                Logger.log(language[83]);
                return;
            }
            String fileName = file.getAbsolutePath();
            jDialog3.setVisible(false);
            // The worker thread keeps the event thread free while the dump and the device import
            // run; jLabel1 shows each stage.
            new Thread(() -> {
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                // The backup goes to a name derived from the temp file's name with "-dump.sql"
                // appended; the same name is later passed to revertDB.
                String tempDumpFileName = ParseFiles.getTempFile().getName() + "-dump.sql";
                ParseFiles.removeTempFile(tempDumpFileName);
                jLabel1.setText(language[110].split(" ")[0] + "...");
                try {
                    // An empty sqlPath makes runMysqlWithProgress export, so this writes a backup
                    // of the current database before anything is changed.
                    runMysqlWithProgress(getStandardArgs() + " --result-file=\"" + tempDumpFileName + "\"", "");
                    jLabel1.setText(language[109].split(" ")[0] + "...");
                    try {
                        // The argument array gives the mode "f", "-f" or "-d" for a file or
                        // directory, the path, a language (falling back to "en" when selectedLang
                        // is null or empty), and host, port, user and password from Tray.dbParams
                        // indices 0 to 3.
                        String[] args = new String[]{
                                "f", file.isFile() ? "-f" : "-d", fileName, "-l", LanguageFrame.selectedLang != null
                                && !LanguageFrame.selectedLang.isEmpty() ?
                                LanguageFrame.selectedLang : "en", "-H", Tray.dbParams[0], "-P", Tray.dbParams[1],
                                "-u", Tray.dbParams[2], "-p", Tray.dbParams[3]
                        };
                        // Only IOException, ClassNotFoundException and NoClassDefFoundError from
                        // this call trigger the restore; any other exception, including a failed
                        // backup, reaches the outer catch without restoring.
                        DatabaseManager.main(args);
                        jLabel1.setText(language[109]);
                    } catch (IOException | ClassNotFoundException | NoClassDefFoundError ex) {
                        Logger.log(ex);
                        // revertDB can throw InterruptedException, which the outer catch for
                        // Exception then handles.
                        revertDB(tempDumpFileName);
                        jLabel1.setText(language[83]);
                    }
                } catch (Exception ex) {
                    Logger.log(ex);
                    jLabel1.setText(language[83]);
                }
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }).start();
        } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
            jDialog3.setVisible(false);
        }
    }

    private final ActionListener saveListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            exportDatabase(actionEvent);
        }
    };

    /**
     * Source Code for exporting the database.
     */
    private void exportDatabase(ActionEvent actionEvent) {
        // Writes a dump of the current database to the chosen path on a worker thread.
        String command = actionEvent.getActionCommand();
        if (command.equals(JFileChooser.APPROVE_SELECTION)) {
            File file = exportDB.getSelectedFile();
            // ".sql" is always appended, so a selection of C:\dumps\backup gives
            // C:\dumps\backup.sql.
            String fileName = file.getAbsolutePath() + ".sql";
            jDialog1.setVisible(false);
            // The whole path must contain only Latin letters, digits, underscore, whitespace,
            // slashes, colon, dot, hyphen and parentheses; otherwise an error is shown and nothing
            // is written.
            if (!fileName.matches("([a-zA-Z0-9_\\s\\\\/:\\.\\-\\(\\)])+(.sql)")) {
                jLabel1.setText(language[84]);
                new ErrorDialog().show(language[119].concat(": ").concat(language[120]), language[22], jPanel1);
                Logger.log(language[84]);
                return;
            }
            new Thread(() -> {
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                try {
                    // The --result-file option passes the target path to the export tool; the
                    // empty sqlPath selects export mode.
                    runMysqlWithProgress(getStandardArgs() + " --result-file=\"" + fileName + "\"", "");
                    jLabel1.setText(language[110]);
                } catch (IOException | InterruptedException ex) {
                    Logger.log(ex);
                    jLabel1.setText(language[84]);
                }
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }).start();
        } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
            jDialog1.setVisible(false);
        }
    }

    private final ActionListener openListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            importDatabase(actionEvent);
        }
    };

    /**
     * Source Code for importing the database.
     */
    private void importDatabase(ActionEvent actionEvent) {
        // The action command is logged on each chooser event, including cancel.
        String command = actionEvent.getActionCommand();
        Logger.log(command);
        if (command.equals(JFileChooser.APPROVE_SELECTION)) {

            // The dialog closes before validation, so a refused file needs a new click on the
            // import button.
            File file = importDB.getSelectedFile();
            jDialog2.setVisible(false);
            // The whole absolute path may contain only Latin letters, digits, underscore,
            // whitespace, backslash or slash, colon, dot, hyphen and parentheses, and must end in
            // sql. A path with non-Latin folder names is refused.
            if (!file.getAbsolutePath().matches("([a-zA-Z0-9_\\s\\\\/:\\.\\-\\(\\)])+(.sql)")) {
                jLabel1.setText(language[83]);
                new ErrorDialog().show(language[119].concat(": ").concat(language[120]), language[22], jPanel1);
                Logger.log(language[83]);
                return;
            }
            if (!file.exists()) {
                jLabel1.setText(language[83]);
                new ErrorDialog().show(language[135], language[22], jPanel1);
                Logger.log(language[83]);
                return;
            }
            // The worker first backs up the current database, then loads the chosen dump, and
            // restores the backup if the load or the migration fails.
            new Thread(() -> {
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                // Same backup naming as importDevice.
                String tempDumpFileName = ParseFiles.getTempFile().getName() + "-dump.sql";
                ParseFiles.removeTempFile(tempDumpFileName);
                jLabel1.setText(language[110].split(" ")[0] + "...");
                try {
                    // If the backup itself fails, the outer catch only logs and sets the failure
                    // text; no restore is tried, since there is no dump to restore.
                    runMysqlWithProgress(getStandardArgs() + " --result-file=\"" + tempDumpFileName + "\"", "");
                    try {
                        jLabel1.setText(language[109].split(" ")[0] + "...");
                        // A non-empty sqlPath makes runMysqlWithProgress read the dump's version
                        // and load, check and, if needed, migrate it.
                        runMysqlWithProgress(getStandardArgs(), file.getAbsolutePath());
                        jLabel1.setText(language[109]);
                    } catch (IOException | InterruptedException | RuntimeException e) {
                        // Restores the pre-import dump, also when the user aborts a migration
                        // that reported errors; an InterruptedException from revertDB reaches the
                        // outer handler.
                        Logger.log(e);
                        revertDB(tempDumpFileName);
                        jLabel1.setText(language[83]);
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.log(ex);
                    jLabel1.setText(language[83]);
                }
                getContentPane().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            }).start();
        } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
            jDialog2.setVisible(false);
        }
    }

    /**
     * Shows a modal message that the previous data is being restored, then loads the backup dump
     * through the normal import path.
     */
    public void revertDB(String tempDumpFileName) throws InterruptedException {
        try {
            // Modal and always on top, so the restore starts only after the user closes the
            // notice.
            RememberMessageDialog dialog = new RememberMessageDialog();
            dialog.setModal(true);
            dialog.setAlwaysOnTop(true);
            dialog.centerShow(language[162], language[102]);
            jLabel1.setText(language[109].split(" ")[0] + "...");
            // The backup is loaded through runMysqlWithProgress, so its version header is read and
            // it passes through the same load-and-check script as any other dump.
            runMysqlWithProgress(getStandardArgs(), tempDumpFileName);
            jLabel1.setText(language[109]);
        } catch (IOException exx) {
            Logger.log(exx);
            // The error text links to the dump file name so the user can find the backup that
            // could not be loaded.
            new ErrorDialog().show(language[126] + exx.getMessage() + ". <a href=\"" + tempDumpFileName + "\">LOG.</a>", language[22], jPanel1);
            jLabel1.setText(language[83]);
        }

    }

    /**
     * Encodes the text to Cp866 and decodes it back, so any character that Cp866 cannot hold comes
     * back as '?' before it is written to the Cp866 batch file.
     */
    private String getCp866(String s) {
        try {
            // If the runtime has no Cp866 support, the exception is logged and the input string is
            // returned unchanged.
            s = new String(s.getBytes("Cp866"), "Cp866");
        } catch (UnsupportedEncodingException e) {
            Logger.log(e);
        }
        return s;
    }

    /**
     * For dbParams {"db", "3306", "u", "x"} this returns "-hdb --port=3306 -uu -px"; the values
     * are joined without quoting.
     */
    protected String getStandardArgs() {
        return "-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1]
                + " -u" + Tray.dbParams[2] + " -p" + Tray.dbParams[3];
    }

    /**
     * With an empty sqlPath this runs the export tool using args; otherwise it loads the dump at
     * sqlPath through a batch script and migrates it when its version is not 4.
     */
    protected void runMysqlWithProgress(String args, String sqlPath) throws IOException, InterruptedException {
        // The two modes are chosen only by whether sqlPath is empty.
        if (!sqlPath.isEmpty()) {
            jLabel1.setText(language[109].split(" ")[0] + "...");
            String version = versionDump(sqlPath);
            // A null version means the dump could not be read, and it becomes an IOException so
            // callers take their failure path.
            if (version == null) throw new IOException("Unknown dump: " + sqlPath);
            // Only a version of exactly "4" loads into the version-4 database; every other value,
            // including an empty one, loads into the temp database for migration.
            String ver = version.trim().equals("4") ? "4" : "temp";
            Logger.log("Dump accepted. Version: " + (version.isEmpty() ? "temp" : version));
            // The script is written to a fixed name in the server app folder, so each call
            // overwrites the previous one.
            File file = new File(ParseFiles.getServerAppDir() + "import_db.bat");
            try (FileWriter fw = new FileWriter(file, Charset.forName("Cp866"))) {
                // The first command switches the console code page before any tool runs.
                fw.write("chcp 65001\n");
                fw.write(getCp866("\"" + Tray.mysqlImport + "\" " + args + " -e \"CREATE DATABASE IF NOT EXISTS irzservertemp\";\n"));
                // The check runs only after a successful load, so the script's exit code tells
                // whether the load failed.
                fw.write(getCp866("\"" + Tray.mysqlImport + "\" " + args + " irzserver" + ver + " < \"" + sqlPath + "\" && "));
                fw.write(getCp866("\"" + Tray.mysqlCheck + "\" " + args + " irzserver" + ver));
            }
            System.out.println("Waiting");
            // waitFor blocks until the whole script ends, so the migration below reads fully
            // imported data; a failed load or check fails the import.
            if (new ProcessBuilder("cmd", "/C", "\"" + ParseFiles.getServerAppDir() + "import_db.bat\"")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor() != 0) {
                throw new IOException("Import failed: " + sqlPath);
            }
            System.out.println("Done");
            // Dumps of version 4 are finished at this point; older ones need the user's consent
            // and the Migrator.
            if (!ver.equals("4")) {
                checkNeed(new RememberConfDialog(this, true)
                        .showDialog(language[121], language[102]).name().endsWith("YES"));
                jLabel1.setText(language[122] + " 0% " + language[123] + ": 0");
                // The log name includes the current time in milliseconds, so each migration writes
                // a separate file.
                File fileLog = new File(Logger.getLogFilePath("Migration-" + System.currentTimeMillis()));
                try {
                    migrate("irzservertemp", version, fileLog);
                    // The log is removed only when migrate returns without an exception; on
                    // failure it stays so the dialog can link to it.
                    ParseFiles.removeTempFile(fileLog.getAbsolutePath());
                } catch (IOException e) {
                    // The dialog links to the kept log, and the exception is rethrown so the
                    // caller's restore runs.
                    new ErrorDialog().show(e.getMessage() + ". " + language[127]
                            + " <html><a href=\"file:///" + fileLog.getAbsolutePath() + "\">"
                            + fileLog.getName() + ".</a></html>", language[22]);
                    throw e;
                }
            }
        } else {
            jLabel1.setText(language[110].split(" ")[0] + "...");
            // In export mode args already holds --result-file, so the dump goes to that file and
            // stdout carries only the tool's messages.
            Process p = Runtime.getRuntime().exec("\"" + Tray.mysqlExport + "\" " + args + " irzserver4");
            StringBuilder builder = new StringBuilder();
            // Stdout is read to the end before waitFor, so a process that writes a lot does not
            // stall on a full pipe.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append(System.getProperty("line.separator"));
                }
            }
            String result = builder.toString();
            Logger.log("runCmdWithProgress result: " + result);
            // A non-zero exit code turns into an IOException, which aborts the import path when
            // this is the backup step.
            if (p.waitFor() != 0) {
                throw new IOException("Export failed");
            }
        }
    }

    /**
     * Turns a declined confirmation into an IOException with the "Migration cancelled" message.
     */
    private void checkNeed(boolean check) throws IOException {
        if (!check) {
            throw new IOException("Migration cancelled");
        }
    }

    /**
     * Picks a Migrator from the dump version, moves the data out of the given database while
     * polling its progress, loads the generated create script, and asks about errors.
     */
    protected void migrate(String database, String version, File fileLog) throws IOException, InterruptedException {
        // The connection values come from ParseFiles rather than Tray.dbParams, and a null result
        // stops here with a NullPointerException carrying the message.
        String[] params = Objects.requireNonNull(ParseFiles.getDbParams(), "Migration failure: Database parameters undefined");
        // The Migrator writes to a create script with this name, and it is loaded after a
        // successful migration.
        String createDBFile = ParseFiles.getTempFile().getName() + "-create.sql";
        Migrator migrator;
        // An empty version, meaning the header had no digits after the database name, needs a
        // second confirmation and uses com.mi2.Migrator; "3" uses com.mi3.Migrator.
        if (version.isEmpty()) {
            checkNeed(new RememberConfDialog(this, true)
                    .showDialog(language[161], language[102]).name().endsWith("YES"));
            migrator = new com.mi2.Migrator(params[0], params[1], params[2], params[3], createDBFile, fileLog, database);
        } else if (version.trim().equals("3")) {
            migrator = new com.mi3.Migrator(params[0], params[1], params[2], params[3], createDBFile, fileLog, database);
        } else if (version.trim().equals("4")) {
            // Version 4 needs no migration, so nothing is run and no create script is loaded.
            return;
        } else {
            // An unknown version is written to the migration log before the exception, so the link
            // in runMysqlWithProgress's error dialog shows the cause.
            try (PrintWriter pw = new PrintWriter(new FileOutputStream(fileLog))) {
                pw.println("Unsupported database version: '" + version + "'");
                pw.flush();
            }
            jLabel1.setText(language[83]);
            throw new IOException("Migration failed. " + language[122] + " 0% " + language[123] + " 1");
        }
        // The watcher polls every 50 ms while getExitCode returns -1 and writes percent and error
        // count to jLabel1.
        Thread t = new Thread(() -> {
            try {
                while (migrator.getExitCode() == -1) {
                    TimeUnit.MILLISECONDS.sleep(50);
                    jLabel1.setText(language[122] + " " + migrator.getProgress() + "% " + language[123] + " " + migrator.getErrors());
                }
            } catch (InterruptedException ignored) {
            }
        });
        t.start();
        // The watcher is interrupted after this call returns, which ends its sleep loop if it is
        // still running.
        migrator.migrate();
        t.interrupt();
        // Any exit code other than 0 fails the migration with the last progress and error count in
        // the message.
        if (migrator.getExitCode() != 0) {
            jLabel1.setText(language[83]);
            throw new IOException("Migration failed. " + language[122] + " " + migrator.getProgress() +
                    "% " + language[123] + " " + migrator.getErrors());
        }
        jLabel1.setText(language[109].split(" ")[0] + "...");
        // Loading the create script goes back through runMysqlWithProgress, which reads that
        // file's own version header, so it migrates again only if that header is not 4.
        runMysqlWithProgress(getStandardArgs(), createDBFile);
        // When the Migrator counted errors the user gets the log link, and answering YES aborts
        // with a RuntimeException; with no errors the success text language[124] is shown.
        if (migrator.getErrors() > 0) {
            boolean result = new RememberConfDialog(this, true)
                    .showDialog(language[123] + " " + migrator.getErrors() + ".<br>" + language[127]
                            + " <a href=\"file:///" + fileLog.getAbsolutePath() + "\">" + fileLog.getName() +
                            "</a>.<br>" + language[125], language[102]).name().endsWith("YES");
            if (result) {
                jLabel1.setText(language[83]);
                // This exception is unchecked; the import and the migration link catch it too and
                // run revertDB.
                throw new RuntimeException("Database was corrupted");
            }
        } else jLabel1.setText(language[124]);
    }

    /**
     * Reads the version digits following "Database: irzserver" in the first five lines of the dump.
     */
    private String versionDump(String sqlPath) {
        // Stays null when the file cannot be opened or read, and also when no line matches.
        String answer = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sqlPath)))) {
            String line;
            // At most the first five lines are read; a header further down is not found.
            for (int numLine = 0; ((line = reader.readLine()) != null) && numLine < 5; ++numLine) {
                int i;
                if ((i = line.indexOf("Database: irzserver")) != -1) {
                    // 19 is the length of "Database: irzserver", so i now points just past the
                    // name.
                    i += 19;
                    int version = i;
                    while (line.length() != i && Character.isDigit(line.charAt(i))) {
                        ++i;
                    }
                    // For a line ending in "Database: irzserver3" this returns "3"; if no digit
                    // follows the name it returns "", which migrate treats as the oldest format.
                    answer = line.substring(version, i);
                    return answer;
                }
            }
        } catch (IOException e) {
            Logger.log(e);
            // A read error after a match cannot happen, since the method returns at the first
            // match, so this also stays null.
            answer = null;
        }
        return answer;
    }
}
