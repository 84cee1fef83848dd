/*
 * Shows the license text in a fixed-layout modal dialog and keeps the application going only once
 * the user accepts it. The OK button stays disabled until the checkbox is ticked. Accepting marks
 * the license as asked, saves the chosen language to a settings file and disposes the dialog.
 * Cancel, the window close button and reject all go through one handler, which ends the process
 * when ParseFiles.askLicense() returns true. Picking a language reloads the shared
 * MainWindow.language strings and relabels the dialog while keeping the license scroll position.
 */
package clientapp;

import clientapp.MainWindow;
import clientapp.ParseFiles;
import clientapp.Writables;

import enums.StandardError;
import gui.AbstractDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import ui.ComboboxRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.Logger;

/**
 * Its labels come from the global MainWindow.language array, so any screen that reloads that array
 * must also call setLanguage here to stay in step.
 */
public class LicenseDialog extends AbstractDialog {

    private JCheckBox licenseBox;
    private JComboBox<String> licenseLangBox;
    private JButton licenseOk;
    private JButton licenseCancel;
    private JTextPane licensePane;
    private JScrollPane scrollPane;

    /**
     * Creates new license dialog.
     *
     * @param parent - parent frame.
     * @param modal - whether the dialog is modal.
     */
    public LicenseDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        // The window is not closed automatically, so the close button only runs the cancel
        // handler; if askLicense() returns false the dialog stays open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                super.windowClosing(evt);
                licenseCancelActionPerformed();
            }
        });
        // Indices 236, 234, 235 and 1 are repeated in setLanguage, so changing one label index
        // means changing it in both places.
        setTitle(MainWindow.language[236]);
        setMinimumSize(new Dimension(600, 670));
        setModal(true);
        setResizable(false);
        setSize(getPreferredSize());
        setIconImage(MainWindow.logo);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());


        final JPanel licensePanel = new JPanel();
        licensePanel.setBackground(new Color(242, 245, 236));
        licensePanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        licenseBox = new JCheckBox();
        initCheck(licenseBox, MainWindow.language[234]);
        licenseBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                licenseBoxActionPerformed();
            }
        });
        licensePanel.add(licenseBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 550, -1, -1));


        licenseOk = new GradientButton(MainWindow.language[235], null,
                MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(licenseOk);
        // Starts disabled because the checkbox starts unticked; licenseBoxActionPerformed keeps
        // the two in step from then on.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(e -> licenseOkActionPerformed());
        licensePanel.add(licenseOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 600, -1, -1));

        licenseCancel = new GradientButton(MainWindow.language[1], null,
                MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(licenseCancel);
        licenseCancel.setPreferredSize(new Dimension(120, 21));
        licenseCancel.addActionListener(e -> licenseCancelActionPerformed());
        licensePanel.add(licenseCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 600, -1, -1));

        scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(88, 99, 105)));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        licensePane = new JTextPane();
        licensePane.setEditable(false);
        licensePane.setContentType("text/html");
        licensePane.setFont(new Font("Arial", Font.PLAIN, 12));
        licensePane.setText(ParseFiles.getLicenseText());
        // Puts the caret back at the start after setText so the pane opens at the top of the
        // license.
        licensePane.setCaretPosition(0);
        scrollPane.setViewportView(licensePane);
        scrollPane.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom scrollbar to 23 pixels and keeps the height it already prefers.
        final Dimension scrollBarDim = new Dimension(23, scrollPane.getVerticalScrollBar().getPreferredSize().height);
        scrollPane.getVerticalScrollBar().setPreferredSize(scrollBarDim);
        scrollPane.getVerticalScrollBar().setValue(0);
        licensePanel.add(scrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 570, 500));

        licenseLangBox = new JComboBox<>();
        initStringCombo(licenseLangBox, MainWindow.languages);
        licenseLangBox.setMinimumSize(new java.awt.Dimension(26, 20));
        licenseLangBox.setPreferredSize(new java.awt.Dimension(26, 20));
        licenseLangBox.setRenderer(new ComboboxRenderer(MainWindow.languagePics, MainWindow.languages));
        licenseLangBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                licenseLangBoxActionPerformed();
            }
        });
        licensePanel.add(licenseLangBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 10, 100, -1));

        getContentPane().add(licensePanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 600, 680));


        pack();
    }

    private void licenseBoxActionPerformed() {
        // Copies the checkbox state straight to OK, so unticking disables acceptance again.
        licenseOk.setEnabled(licenseBox.isSelected());
    }

    private void licenseCancelActionPerformed() {
        // When askLicense() returns false, nothing happens and the dialog stays up.
        if (ParseFiles.askLicense()) {
            System.exit(0);
        }
    }

    private void licenseOkActionPerformed() {
        // Runs before the file write, so the license counts as asked even if saving the language
        // fails; the failure is only logged and the dialog still closes.
        ParseFiles.licenseAsked();
        try {
            final String fileName = Writables.getDispatcherAppDirPath()
                    + "lang" + File.separatorChar
                    + "selected.ini";
            // FileOutputStream replaces any existing selected.ini, and try-with-resources closes
            // the writer, and so flushes it, before dispose.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                // Writes one line with the combo's current item, which later startups can read as
                // the saved choice.
                pw.println(licenseLangBox.getSelectedItem());
            }
        } catch (IOException ex) {
            Logger.log(StandardError.FILE, ex);
        }
        dispose();
    }

    private void licenseLangBoxActionPerformed() {
        // The null check guards only the reparse and relabel; the language list and model are
        // rebuilt in every case.
        if (licenseLangBox.getSelectedItem() != null) {
            final String lang = licenseLangBox.getSelectedItem().toString();
            MainWindow.parseLanguage(lang);
            setLanguage(MainWindow.language);
        }
        MainWindow.fillLangs();
        licenseLangBox.setModel(new DefaultComboBoxModel<>(MainWindow.languages));
        // Swaps in the shared MainWindow.rend in place of the ComboboxRenderer built in
        // initComponents.
        licenseLangBox.setRenderer(MainWindow.rend);
    }

    @Override
    public void accept() {
        // Keyboard or programmatic accept is ignored until the checkbox has enabled OK.
        if (licenseOk.isEnabled()) {
            licenseOkActionPerformed();
        }
    }

    @Override
    public void reject() {
        // Rejecting follows the same path as Cancel, including the possible process exit.
        licenseCancelActionPerformed();
    }

    @Override
    public void setLanguage(String[] language) {
        setTitle(language[236]);
        licenseBox.setText(language[234]);
        licenseOk.setText(language[235]);
        licenseCancel.setText(language[1]);
        // setText replaces the whole document, which moves the view; the scrollbar value and caret
        // are saved first and restored after, so switching language does not jump back to the top.
        final int value = scrollPane.getVerticalScrollBar().getValue();
        final int pos = licensePane.getCaretPosition();
        licensePane.setText(ParseFiles.getLicenseText());
        licensePane.setCaretPosition(pos);
        scrollPane.getVerticalScrollBar().setValue(value);
    }
}
