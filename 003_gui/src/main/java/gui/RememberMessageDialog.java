/*
 * A non-resizable information dialog that shows an HTML message in a vertically scrolling pane,
 * with one OK button that disposes it and an optional shared "remember" checkbox. show wraps the
 * message, resets the checkbox and makes the window visible. It returns true when remembering is
 * enabled or the box is ticked. Most links in the message open in a browser. An href starting with
 * "migrate" instead takes a database backup, runs a migration and restores the backup if the
 * migration fails, reporting errors with a link to a per-run log file. Layout and centring are
 * fixed once in initComponents.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;

import utils.BareBonesBrowserLaunch;
import utils.Logger;
import utils.ParseFiles;

public class RememberMessageDialog extends javax.swing.JDialog {

    /**
     * When true, the dialog shows the checkbox, and show reports true whatever its state.
     */
    private boolean remember = false;

    public RememberMessageDialog(boolean remember) {
        this.remember = remember;
        initComponents();
    }

    public RememberMessageDialog() {
        initComponents();
    }

    /**
     * Adds a centred block inside the left-aligned 550-pixel div that show wraps around every
     * message.
     */
    public boolean centerShow(String message, String title) {
        return show("<div style=\"vertical-align: middle;\"><center>"
                + "<p style=\"font-family: 'Times New Roman' Times, serif;\">"
                + message + "</p></center></div>", title);
    }

    public boolean show(String message, String title) {

        messOk.setText(ConfigurationFrame.language[5]);
        // The fixed div width keeps lines short enough to fit the scroll pane, which never scrolls
        // horizontally.
        messageText.setText("<html><div align=\"left\" width=550>" + message + "</div></html>");

        rememberBox.setText(ConfigurationFrame.language[7]);
        rememberBox.setVisible(remember);
        // Clears any tick left on the shared static checkbox by a previous dialog.
        rememberBox.setSelected(false);

        setTitle(title);
        setVisible(true);
        // Runs after the text is set so the editor's view starts at the top of the message.
        messageText.setCaretPosition(0);
        // With remember set this is always true; otherwise it reflects the checkbox at the moment
        // setVisible returns.
        return remember || rememberBox.isSelected();
    }

    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        JPanel jPanel12 = new JPanel();
        messOk = new GradientButton(ConfigurationFrame.language[5],
                null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        messageText = new JEditorPane("text/html", "");

        setIconImages(ConfigurationFrame.windowIcons);
        setMaximumSize(new Dimension(680, 530));
        setPreferredSize(new Dimension(680, 530));
        setResizable(false);

        jPanel12.setBackground(new Color(242, 245, 236));
        jPanel12.setPreferredSize(new Dimension(680, 530));

        messOk.setText(ConfigurationFrame.language[5]);
        messOk.setFont(new Font("Arial", 1, 13));
        messOk.setForeground(new Color(88, 99, 105));
        messOk.setPreferredSize(new Dimension(100, 21));
        messOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        messOk.addActionListener(evt -> messOkActionPerformed());

        messageText.setFont(new Font("Arial", 1, 13));
        messageText.setForeground(new Color(88, 99, 105));
        messageText.setEditable(false);
        messageText.setOpaque(false);
        messageText.setText("");
        messageText.setSize(600, -1);

        messageText.addHyperlinkListener((HyperlinkEvent e) -> {
            // Accepts the event either by constant equality or by the type's name being
            // "ACTIVATED".
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()) ||
                    (e.getEventType() != null && e.getEventType().toString().equals("ACTIVATED"))) {

                // The raw href text is used because a "migrate..." href is not a normal URL, and
                // the parsing below needs its exact characters.
                String uri = e.getDescription();
                Logger.log("uri: " + uri);

                // The href must contain "irzserver" followed later by ")". For
                // "migrate(irzserver4)", index = 8 and indexVer = 18, giving db = "irzserver4" and
                // ver = "4", the text after the 9-letter prefix.
                if (uri.startsWith("migrate")) {
                    int index = uri.indexOf("irzserver");
                    int indexVer = uri.indexOf(")", index);
                    String db = uri.substring(index, indexVer);
                    String ver = uri.substring(index + 9, indexVer);
                    // A timestamp in the name gives each migration run its own log file; it is
                    // deleted on success and linked in the error dialog on failure.
                    File fileLog = new File(Logger.getLogFilePath("Migration-" + System.currentTimeMillis()));
                    // Only the temp file's name is kept, with "-dump" and ".sql" appended, so the
                    // dump path is relative.
                    String tempDumpFileName = ParseFiles.getTempFile().getName() + "-" + "dump" + ".sql";
                    // Guards the restore, so the database is only reverted once the backup has
                    // finished.
                    boolean dumped = false;
                    try {
                        Tray.tray.dbFrame.ad.dispose();
                        // Writes the dump through the --result-file option appended to the
                        // standard arguments, before the migration touches the database.
                        Tray.tray.dbFrame.runMysqlWithProgress(
                                Tray.tray.dbFrame.getStandardArgs() + " " +
                                        "--result-file=\"" + tempDumpFileName + "\"", "");
                        dumped = true;
                        Tray.tray.dbFrame.migrate(db, ver, fileLog);
                        fileLog.delete();
                    } catch (RuntimeException ex) {
                        Logger.log(ex);
                        new ErrorDialog().show(ex.getMessage() + ". " +
                                        ConfigurationFrame.language[127] +
                                        " <html><a href=\"file:///" + fileLog.getAbsolutePath() + "\">" +
                                        fileLog.getName() + ".</a></html>",
                                ConfigurationFrame.language[22]);
                        if (dumped) try {
                            Tray.tray.dbFrame.revertDB(tempDumpFileName);
                        } catch (InterruptedException ie) {
                            Logger.log(ie);
                            new ErrorDialog().show(ConfigurationFrame.language[126] + ": " + ie.getMessage(),
                                    ConfigurationFrame.language[22]);
                        }
                    } catch (Exception ex) {
                        Logger.log(ex);
                        new ErrorDialog().show(ex.getMessage() + ". " +
                                        ConfigurationFrame.language[127] +
                                        " <html><a href=\"file:///" + fileLog.getAbsolutePath() + "\">" +
                                        fileLog.getName() + ".</a></html>",
                                ConfigurationFrame.language[22]);
                        // Once the backup is taken, the migration may have rebuilt irzserver4, so the backup goes back.
                        if (dumped) try {
                            Tray.tray.dbFrame.revertDB(tempDumpFileName);
                        } catch (InterruptedException ie) {
                            Logger.log(ie);
                        }
                    }
                } else {
                    // Any other activated link opens in the system browser.
                    BareBonesBrowserLaunch.openURL(e.getURL().toString());
                }
            }
        });

        // Wrapping the editor in a panel lets the scroll pane scroll the panel, whose height
        // follows the rendered HTML.
        JPanel temp = new JPanel();
        temp.add(messageText);
        temp.setSize(600, -1);
        temp.setBackground(new Color(242, 245, 236));

        JScrollPane central = new JScrollPane(temp,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        central.setSize(600, -1);
        // Scrolls 16 pixels per arrow click or wheel step instead of the default single pixel.
        central.getVerticalScrollBar().setUnitIncrement(16);

        GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        // The value -2 is GroupLayout.PREFERRED_SIZE and -1 is DEFAULT_SIZE. The OK button sits
        // 290 pixels from the left, and the scroll pane sits 20 pixels in at a fixed 624-pixel
        // width.
        jPanel12Layout.setHorizontalGroup(
                jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        jPanel12Layout.createSequentialGroup().
                                addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING).
                                        addGroup(jPanel12Layout.createSequentialGroup().
                                                addGap(290, 290, 290).addComponent(messOk, -2, -1, -2)).
                                        addGroup(jPanel12Layout.createSequentialGroup().
                                                addGap(20, 20, 20).addComponent(central, -2, 624, -2))).
                                addContainerGap(20, Short.MAX_VALUE)));

        // The scroll pane prefers 520 pixels but may grow to fill the height, and the button stays
        // 10 pixels below it.
        jPanel12Layout.setVerticalGroup(
                jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        jPanel12Layout.createSequentialGroup().
                                addContainerGap().addComponent(central, -1, 520, Short.MAX_VALUE).
                                addGap(10, 10, 10).addComponent(messOk, -2, -1, -2).
                                addContainerGap(10, Short.MAX_VALUE)));

        getContentPane().add(jPanel12);
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        setSize(window);
        // Centres before pack, which resizes to the preferred size and keeps the location; for
        // example, a 1366x768 screen and a 680x530 window give x = 343 and y = 119.
        setBounds(((scr.width - window.width) / 2), ((scr.height - window.height) / 2), window.width, window.height);
        pack();
    }

    private void messOkActionPerformed() {
        dispose();
    }

    /**
     * Public so that a subclass can relabel it and replace its listener.
     */
    public JButton messOk;
    private JEditorPane messageText;

    /**
     * Static, so all message dialogs share one checkbox and its ticked state.
     */
    public static JCheckBox rememberBox = new JCheckBox();
}
