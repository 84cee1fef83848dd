/*
 * Modal password prompt whose result the caller reads from the public superPassField once the
 * dialog hides; the text "-1" marks a cancelled prompt. Pressing Enter in the field or clicking
 * the enter button hides the dialog and leaves the typed text in place. The cancel button and
 * closing the window both go through formWindowClosed, which hides the dialog and writes "-1".
 * Button labels come from ConfigurationFrame.language when the dialog is built and can be replaced
 * later through setLanguage.
 */
package gui;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPasswordField;

/**
 * This is the InputDialog class. It asks the user for a password.
 */
public class InputDialog extends javax.swing.JDialog {

    private JButton cancelPassButton;
    private JButton enterPassButton;
    public JPasswordField superPassField;

    /**
     * The modal flag goes to JDialog; initComponents then builds and packs the content before the
     * title is applied.
     */
    protected InputDialog(Frame parent, String title, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle(title);
    }

    /**
     * This method switches the language of this frame to the desired one
     *
     * @param language the texts of the selected language
     * @param title the new window title
     */
    public void setLanguage(String[] language, String title) {
        // Indexes 5 and 6 match those used in initComponents, so the array needs at least seven
        // entries.
        enterPassButton.setText(language[5]);
        cancelPassButton.setText(language[6]);
        setTitle(title);
    }

    private void initComponents() {

        javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
        superPassField = new javax.swing.JPasswordField();
        enterPassButton = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        cancelPassButton = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // TOOLKIT_MODAL blocks input to every window of the same toolkit while the dialog is
        // shown, not only to the parent.
        setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        setPreferredSize(new java.awt.Dimension(350, 160));
        setResizable(false);
        // With DISPOSE_ON_CLOSE a close fires windowClosing and then windowClosed, so
        // formWindowClosed can run twice; both runs hide the dialog and write the same "-1".
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed();
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosed();
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        superPassField.setUI(new RoundPassFieldUI());
        superPassField.setText("");
        superPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        superPassField.addActionListener((java.awt.event.ActionEvent evt) -> {
            superPassFieldActionPerformed();
        });
        // AbsoluteLayout puts the field at x 104, y 29 with width 138; -1 keeps its preferred
        // height.
        jPanel1.add(superPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(104, 29, 138, -1));

        enterPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        enterPassButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        enterPassButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            enterPassButtonActionPerformed();
        });
        jPanel1.add(enterPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 78, -1, -1));

        cancelPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        cancelPassButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelPassButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            cancelPassButtonActionPerformed();
        });
        jPanel1.add(cancelPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(188, 78, -1, -1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 37, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Only hides the dialog without disposing it, so windowClosed does not fire and the typed
     * password stays in the field for the caller.
     */
    private void enterPassButtonActionPerformed() {
        this.setVisible(false);
    }

    private void cancelPassButtonActionPerformed() {
        formWindowClosed();
    }

    /**
     * Enter in the field confirms exactly like the enter button.
     */
    private void superPassFieldActionPerformed() {
        enterPassButtonActionPerformed();
    }

    //"-1" marks the input as cancelled
    private void formWindowClosed() {
        // Hides first and then overwrites the field, so a password typed before cancelling is not
        // handed back.
        this.setVisible(false);
        superPassField.setText("-1");
    }
}
