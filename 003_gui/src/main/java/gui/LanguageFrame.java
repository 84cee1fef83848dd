/*
 * Window for picking an interface language from ConfigurationFrame.langs and applying it to a
 * ConfigurationFrame. The constructor stores the target frame in a static field, then builds a
 * combo box of language names drawn with ConfigurationFrame.langpics and an OK button. Pressing OK
 * calls setLanguage on the stored frame and writes the chosen name to selected.ini in the lang
 * folder of the server app directory. It then hides the window. Closing the window also only hides
 * it, so the same instance can be shown again.
 */
package gui;

import ui.ComboboxRenderer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.BorderFactory;

import utils.Logger;
import utils.ParseFiles;

/**
 * This is the language selection window
 */
class LanguageFrame extends javax.swing.JFrame {

    /**
     * Static, so each new LanguageFrame replaces the target for every instance;
     * okButtonActionPerformed reads it when OK is pressed.
     */
    static ConfigurationFrame confFrame;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JComboBox<String> languageBox;
    private javax.swing.JButton okButton;
    static String selectedLang = null;

    /**
     * Creates new form LanguageFrame
     *
     * @param confFrame the frame whose language is changed
     */
    LanguageFrame(ConfigurationFrame confFrame) {
        LanguageFrame.confFrame = confFrame;

        // Set through UIManager, so the setting applies application-wide rather than only to this
        // frame.
        javax.swing.UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        initComponents();
        // Hiding instead of disposing keeps the components and the last selection for the next
        // time the window is shown.
        this.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        languageBox = new javax.swing.JComboBox<>();
        okButton = new GradientButton("OK", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        // Title, icons, list entries and their images all come from static fields of
        // ConfigurationFrame, which must be filled before this frame is built.
        setTitle(ConfigurationFrame.language[0]);
        setIconImages(ConfigurationFrame.windowIcons);
        setMaximumSize(new java.awt.Dimension(350, 165));
        setPreferredSize(new java.awt.Dimension(350, 150));
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setForeground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(250, 145));

        languageBox.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        languageBox.setForeground(new java.awt.Color(88, 99, 105));
        languageBox.setBackground(new java.awt.Color(255, 255, 255));
        // The model wraps the langs array, so the selected item is one of its strings; the
        // renderer receives both langs and langpics to draw each entry.
        languageBox.setModel(new javax.swing.DefaultComboBoxModel<>(ConfigurationFrame.langs));
        languageBox.setMinimumSize(new java.awt.Dimension(30, 20));
        languageBox.setPreferredSize(new java.awt.Dimension(128, 20));
        languageBox.setUI(ColorArrowUI.createUI());
        languageBox.setBorder(new RoundBorder());
        languageBox.setRenderer(new ComboboxRenderer(ConfigurationFrame.langpics, ConfigurationFrame.langs));
        languageBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
        });
        okButton.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        okButton.setForeground(new java.awt.Color(88, 99, 105));
        okButton.setPreferredSize(new java.awt.Dimension(80, 21));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            okButtonActionPerformed(evt);
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The combo box sits between two gaps of at least 61 pixels, and the OK button starts 82
        // pixels from the left edge.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap(61, Short.MAX_VALUE)
                                .addComponent(languageBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(61, Short.MAX_VALUE))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(82, 82, 82)
                                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(82, Short.MAX_VALUE))
        );
        // The combo box sits 27 pixels below the top, with 30 pixels between it and the OK button.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addGap(27, 27, 27)
                                .addComponent(languageBox, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(30, 30, 30)
                                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(87, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(50, 50, Short.MAX_VALUE)
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(50, 50))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 185, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 22, Short.MAX_VALUE))
        );

        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // requireNonNull throws NullPointerException when nothing is selected, before any file is
        // written. The language is switched in memory before the save, so it takes effect even if
        // writing fails.
        confFrame.setLanguage(Objects.requireNonNull(languageBox.getSelectedItem()).toString());
        try {
            //save the selected language to selected.ini file in order to store this selection
            String fileName = ParseFiles.getServerAppDir() + "lang\\selected.ini";

            // FileOutputStream replaces any earlier content, so the file holds just the latest
            // name and a line break. try-with-resources closes the writer, flushing the UTF-8
            // text, and then the stream.
            try (OutputStream os = new FileOutputStream(fileName);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                pw.println(languageBox.getSelectedItem().toString());
                Logger.log(languageBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        this.setVisible(false);
    }

}
