/*
 * Shows the license as HTML in a scrolling pane inside a modal dialog that cannot be closed from
 * the title bar. The accept button becomes usable only while the acceptance box is ticked;
 * accepting calls ParseFiles.licenseAsked, hides the dialog and centres the configuration frame,
 * while cancelling ends the process. The language box switches the configuration frame's language
 * and writes the choice to lang\selected.ini. Every widget is held in a static field, so
 * showDialog and the static getLicenseText act on whichever instance was built last.
 */
package gui;

import ui.ComboboxRenderer;

import ui.MyScrollBarUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.Logger;
import utils.ParseFiles;
import utils.Visualiser;

@SuppressWarnings("serial")
class LicenseDialog extends JDialog {
    /**
     * Shared by every instance; ImageIcon with a file name loads from the file system relative to
     * the working directory, not from the classpath.
     */
    private static final ImageIcon unchecked = new ImageIcon("pic\\uncheck.png");
    private static final ImageIcon checked = new ImageIcon("pic\\check.png");

    /**
     * Static, so each new dialog overwrites these references; a dialog must be constructed before
     * getLicenseText is called, or licenseLangBox is still null.
     */
    private static JScrollPane jScrollPane9;
    public static JCheckBox licenseBox;
    public static JButton licenseCancel;
    public static JComboBox<String> licenseLangBox;
    public static JButton licenseOk;
    public static JTextPane licensePane;

    /**
     * The modal argument goes to the superclass, but initComponents later calls setModal(true), so
     * the dialog ends up modal whatever is passed.
     */
    LicenseDialog(Frame parent, boolean modal){
        super(parent, modal);
        initComponents();
    }
    private void initComponents() {

        JPanel licensePanel = new JPanel();
        licenseBox = new JCheckBox();
        licenseOk = new GradientButton(ConfigurationFrame.language[53], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        licenseCancel = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        jScrollPane9 = new JScrollPane();
        licensePane = new JTextPane();
        licenseLangBox = new JComboBox<>();

        // The title-bar close does nothing, which leaves accept or cancel (which exits) as the
        // only ways out.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ConfigurationFrame.language[54]);
        setMaximumSize(new Dimension(600, 710));
        setModal(true);
        // APPLICATION_EXCLUDE keeps this dialog usable even when another application-modal dialog
        // is open.
        setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
        setPreferredSize(new Dimension(600, 695));

        licensePanel.setBackground(new Color(242, 245, 236));
        licensePanel.setLayout(new AbsoluteLayout());

        licenseBox.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        licenseBox.setForeground(new Color(88, 99, 105));
        licenseBox.setText(ConfigurationFrame.language[52]);
        licenseBox.setOpaque(false);
        licenseBox.setIcon(unchecked);
        licenseBox.setSelectedIcon(checked);
        licenseBox.addActionListener(evt -> licenseBoxActionPerformed());
        // A width and height of -1 in AbsoluteConstraints mean the component keeps its preferred
        // size.
        licensePanel.add(licenseBox, new AbsoluteConstraints(10, 570, -1, -1));

        renderLicenseButton(licenseOk);
        // Starts disabled; only licenseBoxActionPerformed turns it on, so acceptance always needs
        // the box ticked first.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(evt -> licenseOkActionPerformed());
        licensePanel.add(licenseOk, new AbsoluteConstraints(130, 615, -1, -1));

        renderLicenseButton(licenseCancel);
        licenseCancel.addActionListener(evt -> licenseCancelActionPerformed());
        licensePanel.add(licenseCancel, new AbsoluteConstraints(310, 615, -1, -1));

        jScrollPane9.setBorder(BorderFactory.createLineBorder(new Color(88, 99, 105)));
        jScrollPane9.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        licensePane.setEditable(false);
        licensePane.setContentType("text/html"); // NOI18N
        licensePane.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        jScrollPane9.setViewportView(licensePane);
        jScrollPane9.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Only the width changes to 23; the height is the scroll bar's current preferred height.
        Dimension scrollBarDim9 = new Dimension(23, jScrollPane9.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane9.getVerticalScrollBar().setPreferredSize(scrollBarDim9);
        licensePanel.add(jScrollPane9, new AbsoluteConstraints(10, 40, 570, 500));

        licenseLangBox.setFont(new Font("Arial", Font.BOLD, 13));
        licenseLangBox.setForeground(new Color(88, 99, 105));
        licenseLangBox.setModel(new DefaultComboBoxModel<>(ConfigurationFrame.langs));
        licenseLangBox.setMinimumSize(new Dimension(30, 20));
        licenseLangBox.setPreferredSize(new Dimension(127, 20));
        licenseLangBox.setUI(ColorArrowUI.createUI());
        licenseLangBox.setBorder(new RoundBorder());
        licenseLangBox.setRenderer(new ComboboxRenderer(ConfigurationFrame.langpics, ConfigurationFrame.langs));
        // The listener is attached after the model is set, so filling the model does not run it
        // and does not write the language file.
        licenseLangBox.addActionListener(evt -> licenseLangBoxActionPerformed());
        licensePanel.add(licenseLangBox, new AbsoluteConstraints(453, 10, -1, -1));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The zero-minimum gaps that can grow to Short.MAX_VALUE on both sides centre the fixed
        // 590 by 700 panel in the content pane.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 590, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(licensePanel, GroupLayout.PREFERRED_SIZE, 590, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 700, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(licensePanel, GroupLayout.PREFERRED_SIZE, 700, GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)))
        );
        // pack uses the preferred size of 600 by 695 set above.
        pack();
    }

    private void renderLicenseButton(final JButton button) {
        button.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        button.setFont(new Font("Arial", Font.BOLD, 12));
        button.setForeground(new Color(70, 68, 68));
        button.setPreferredSize(new Dimension(120, 21));
    }

    private void licenseBoxActionPerformed() {
        // Unticking the box disables the button again, so the button always matches the box.
        licenseOk.setEnabled(licenseBox.isSelected());
    }

    private void licenseOkActionPerformed() {
        // The dialog is modal, so hiding it returns control to the caller blocked in showDialog,
        // and only then does the configuration frame appear.
        ParseFiles.licenseAsked();
        setVisible(false);
        Visualiser.visibleAtScreenCenter(Tray.confFrame);
    }

    private void licenseCancelActionPerformed() {
        System.exit(0);
    }

    private void licenseLangBoxActionPerformed() {
        // requireNonNull throws if nothing is selected. The frame's language is applied before the
        // choice is saved, so a failed write still leaves the new language active for this run.
        LanguageFrame.confFrame.setLanguage(Objects.requireNonNull(licenseLangBox.getSelectedItem()).toString());
        try {
            // The directory string is used as returned, with no separator added, and the file is
            // truncated and rewritten with one line.
            final String fileName = ParseFiles.getServerAppDir() + "lang\\selected.ini";
            try (
                OutputStream os = new FileOutputStream(fileName);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))
            ) {
                pw.println(licenseLangBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            // Only opening or closing the streams can raise IOException here, since PrintWriter
            // reports write errors through checkError instead of throwing.
            Logger.log(ex);
        }
    }

    protected void showDialog() {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = this.getPreferredSize();
        // Centres on the primary screen. With a 1920 by 1080 screen and a 600 by 695 window, x =
        // 1320 / 2 = 660 and y = 385 / 2 = 192 after integer division.
        this.setBounds((int) (scr.getWidth() - window.width) / 2, (int) (scr.getHeight() - window.height) / 2, window.width, window.height);
        // The scroll position and text are reset on every show, so the text always matches the
        // language selected at that moment.
        jScrollPane9.getVerticalScrollBar().setValue(0);
        licensePane.setText(getLicenseText());
        // Moving the caret to the start keeps the view at the top after setText; setVisible then
        // blocks until the dialog is hidden, because it is modal.
        licensePane.setCaretPosition(0);
        setVisible(true);
    }


    protected static String getLicenseText() {
        // Reads the static combo box, so it uses the selection of the last built dialog and throws
        // if that box has no selection.
        return ParseFiles.getLicenseText(Objects.requireNonNull(licenseLangBox.getSelectedItem()).toString());
    }
}
