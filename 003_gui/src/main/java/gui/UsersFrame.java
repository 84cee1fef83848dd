/*
 * Presents a fixed-size Swing window for listing, creating, editing and deleting user accounts
 * stored through DBHelper. refreshUsers loads the account rows into users and builds the names
 * list shown in userBox. Two leading entries, a blank one and a "+" create entry, shift every
 * account to list index row + 2. Choosing an entry runs userBoxActionPerformed, which fills the
 * form and switches the buttons between edit, create and idle modes. okButton then saves or adds,
 * clearButton clears the form or deletes, accessBox decides whether the permission check boxes can
 * be edited, and setLanguage relabels everything while keeping both selections.
 */
package gui;

import ui.IndentedRenderer;


import gui.abstractframe.AbstractFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import utils.Logger;
import utils.ParseFiles;
import utils.Validation;
import utils.ValidationAdapter;

public class UsersFrame extends AbstractFrame {

    /**
     * Backing array for accessBox's two entries, refilled in place from language[63] and
     * language[118] by the constructor and by setLanguage; model.length - 1 serves as the index of
     * the last entry when a new account is prepared.
     */
    private final String[] model = new String[2];
    String[] language;
    /**
     * Account rows from DBHelper.getUsers; row i appears at userBox index i + 2. The handlers read
     * column 0 as the name, column 1 as the password value shown in both fields, column 2 as the
     * access index, and several later columns as permission flags where only "1" counts as set.
     */
    private List<String[]> users;
    /**
     * The exact strings placed in userBox, including the two leading entries; it stays null until
     * the first refresh, which is why okButtonActionPerformed and setLanguage test it before use.
     */
    private List<String> names;
    private JComboBox<String> accessBox;
    private JLabel accessLabel;
    private JTextPane accountsPane;
    private JCheckBox addModemToDB;
    private JButton clearButton;
    private JCheckBox encCommands;
    private JCheckBox firmwareUpgrade;
    private JPanel jPanel1;
    private JCheckBox modifiyingModemSettings;
    private JCheckBox warningChange;
    private JTextField nameField;
    private JLabel nameLabel;
    private JButton okButton;
    private JPasswordField passField1;
    private JPasswordField passField2;
    private JLabel passLabel;
    private JLabel passLabel2;
    private JLabel savedLabel;
    private JCheckBox updatingSettings;
    private JComboBox<String> userBox;
    private JLabel userLabel;

    /**
     * language and model must be set before initComponents, since savedLabel, the check box
     * labels, the accounts text and accessBox's model all read them while the components are being
     * built.
     */
    protected UsersFrame(String[] language) {
        this.language = language;
        model[0] = language[63];
        model[1] = language[118];
        initComponents();
    }

    private void refreshUsers() {
        // Rebuilds both lists from the database on every call; the loop shifts row i to position i
        // + 2, so the blank entry stays at 0 and the create entry at 1.
        users = DBHelper.getUsers();
        names = new ArrayList<>();
        names.add(" ");
        names.add("+ " + language[33]);
        for (int i = 2; i < users.size() + 2; i++) {
            names.add(users.get(i - 2)[0]);
        }
        // A fresh DefaultComboBoxModel selects its first item, so each refresh lands on the blank
        // entry; the explicit call below then puts the form into the idle state for index 0.
        userBox.setModel(new javax.swing.DefaultComboBoxModel<>(names.toArray(new String[0])));
        userBoxActionPerformed(new ActionEvent(userBox, 0, ""));
    }

    /**
     * Builds every component once. jPanel1 uses no layout manager, so each child is positioned by
     * the setBounds call after it is added, and the frame is not resizable.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        userBox = new JComboBox<>();
        nameLabel = new JLabel();
        passLabel = new JLabel();
        accessLabel = new JLabel();
        nameField = new JTextField();
        accessBox = new JComboBox<>();
        passField1 = new JPasswordField();
        passField2 = new JPasswordField();
        okButton = new GradientButton(ConfigurationFrame.language[64], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        clearButton = new GradientButton(ConfigurationFrame.language[65], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        passLabel2 = new JLabel();
        userLabel = new JLabel();
        savedLabel = new JLabel();
        JPanel jPanel4 = new JPanel();
        accountsPane = new JTextPane();
        addModemToDB = new JCheckBox();
        firmwareUpgrade = new JCheckBox();
        updatingSettings = new JCheckBox();
        encCommands = new JCheckBox();
        modifiyingModemSettings = new JCheckBox();
        warningChange = new JCheckBox();

        setTitle(ConfigurationFrame.language[57]);
        setIconImages(ConfigurationFrame.windowIcons);
        setPreferredSize(new Dimension(600, 590));
        setResizable(false);
        // The account list is reloaded each time the window is shown rather than once at
        // construction.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown();
            }
        });

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(600, 560));
        jPanel1.setLayout(null);

        userBox.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        userBox.setForeground(new Color(88, 99, 105));
        userBox.setUI(ColorArrowUI.createUI());
        userBox.setBorder(new RoundBorder());
        userBox.setRenderer(new IndentedRenderer(false));
        userBox.addActionListener(this::userBoxActionPerformed);
        jPanel1.add(userBox);
        userBox.setBounds(280, 120, 161, 21);

        nameLabel.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        nameLabel.setForeground(new Color(88, 99, 105));
        nameLabel.setText(ConfigurationFrame.language[60]);
        jPanel1.add(nameLabel);
        nameLabel.setBounds(20, 170, 135, 15);

        passLabel.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        passLabel.setForeground(new Color(88, 99, 105));
        passLabel.setText(ConfigurationFrame.language[61]);
        jPanel1.add(passLabel);
        passLabel.setBounds(20, 210, 135, 15);

        accessLabel.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        accessLabel.setForeground(new Color(88, 99, 105));
        accessLabel.setText(ConfigurationFrame.language[62]);
        jPanel1.add(accessLabel);
        accessLabel.setBounds(20, 250, 135, 15);

        nameField.setUI(new RoundFieldUI());
        nameField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        nameField.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        nameField.setForeground(new Color(88, 99, 105));
        nameField.setText("");
        nameField.setEnabled(false);
        nameField.setDisabledTextColor(new Color(150, 150, 150));
        jPanel1.add(nameField);
        nameField.setBounds(170, 170, 190, 21);
        // The name field and both password fields get the same ValidationAdapter arguments, so a
        // change to the allowed input should be made in all three places.
        nameField.addKeyListener(new ValidationAdapter(nameField, 32, "[a-zA-Z0-9]"));

        accessBox.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        accessBox.setForeground(new Color(88, 99, 105));
        // DefaultComboBoxModel copies the array's entries, which is why setLanguage installs a new
        // model after rewriting model instead of relying on the array change alone.
        accessBox.setModel(new DefaultComboBoxModel<>(model));
        accessBox.setUI(ColorArrowUI.createUI());
        accessBox.setBorder(new RoundBorder());
        accessBox.setRenderer(new IndentedRenderer(false));
        ((JTextField) accessBox.getEditor().getEditorComponent()).setDisabledTextColor(new Color(230, 230, 230));
        accessBox.addActionListener(this::accessBoxActionPerformed);
        jPanel1.add(accessBox);
        accessBox.setBounds(170, 250, 190, 21);

        passField1.setText("");
        passField1.setEnabled(false);
        passField1.setUI(new RoundPassFieldUI());
        passField1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(passField1);
        passField1.setBounds(170, 210, 120, 20);
        passField1.addKeyListener(new ValidationAdapter(passField1, 32, "[a-zA-Z0-9]"));

        passField2.setText("");
        passField2.setEnabled(false);
        passField2.setUI(new RoundPassFieldUI());
        passField2.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(passField2);
        passField2.setBounds(430, 210, 120, 20);
        passField2.addKeyListener(new ValidationAdapter(passField2, 32, "[a-zA-Z0-9]"));

        // addButton adds the button to jPanel1, so its bounds are set afterwards like every other
        // child of the layout-less panel.
        addButton(okButton, this::okButtonActionPerformed);
        okButton.setBounds(130, 510, 120, 23);
        addButton(clearButton, this::clearButtonActionPerformed);
        clearButton.setBounds(320, 510, 120, 23);

        passLabel2.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        passLabel2.setForeground(new Color(88, 99, 105));
        passLabel2.setHorizontalAlignment(4);
        passLabel2.setText(ConfigurationFrame.language[66]);
        jPanel1.add(passLabel2);
        passLabel2.setBounds(300, 210, 120, 15);

        userLabel.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        userLabel.setForeground(new Color(88, 99, 105));
        userLabel.setText(ConfigurationFrame.language[67]);
        jPanel1.add(userLabel);
        userLabel.setBounds(130, 120, 130, 15);

        savedLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 13)); // NOI18N
        savedLabel.setForeground(new Color(88, 99, 105));
        savedLabel.setHorizontalAlignment(0);
        savedLabel.setText(language[68]);
        // savedLabel stays hidden until a save or add succeeds; okButtonActionPerformed then shows
        // it for about three seconds.
        savedLabel.setVisible(false);
        jPanel1.add(savedLabel);
        savedLabel.setBounds(140, 470, 300, 15);

        jPanel4.setBackground(new Color(230, 230, 230));
        jPanel4.setBorder(BorderFactory.createLineBorder(new Color(154, 154, 154)));
        jPanel4.setPreferredSize(new java.awt.Dimension(825, 50));

        accountsPane.setEditable(false);
        accountsPane.setBackground(new Color(230, 230, 230));
        accountsPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        accountsPane.setContentType("text/html");
        accountsPane.setForeground(new Color(88, 99, 105));
        // The pane is read-only HTML, so the language text is wrapped in markup for font and
        // colour; setLanguage rebuilds the same string.
        accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + language[70] + "</font></html>");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(accountsPane, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                        .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(accountsPane, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                        .addGap(8, 8, 8))
        );
        jPanel1.add(jPanel4);
        jPanel4.setBounds(30, 20, 510, 80);

        addModemToDB.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        addModemToDB.setForeground(new Color(88, 99, 105));
        addModemToDB.setText(language[112]);
        addModemToDB.setOpaque(false);
        // ImageIcon given a file name loads the picture from a path relative to the working
        // directory, and every permission check box uses the same pair of images.
        addModemToDB.setIcon(new ImageIcon("pic\\uncheck.png"));
        addModemToDB.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel1.add(addModemToDB);
        addModemToDB.setBounds(320, 310, 270, 40);

        firmwareUpgrade.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        firmwareUpgrade.setForeground(new Color(88, 99, 105));
        firmwareUpgrade.setText(language[113]);
        firmwareUpgrade.setOpaque(false);
        firmwareUpgrade.setIcon(new ImageIcon("pic\\uncheck.png"));
        firmwareUpgrade.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel1.add(firmwareUpgrade);
        firmwareUpgrade.setBounds(320, 360, 270, 40);

        updatingSettings.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        updatingSettings.setForeground(new Color(88, 99, 105));
        updatingSettings.setText(language[114]);
        updatingSettings.setOpaque(false);
        updatingSettings.setIcon(new ImageIcon("pic\\uncheck.png"));
        updatingSettings.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel1.add(updatingSettings);
        updatingSettings.setBounds(20, 410, 300, 40);

        encCommands.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        encCommands.setForeground(new Color(88, 99, 105));
        encCommands.setText(language[115]);
        encCommands.setOpaque(false);
        encCommands.setIcon(new ImageIcon("pic\\uncheck.png"));
        encCommands.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel1.add(encCommands);
        encCommands.setBounds(20, 310, 290, 40);

        modifiyingModemSettings.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        modifiyingModemSettings.setForeground(new Color(88, 99, 105));
        modifiyingModemSettings.setText(language[116]);
        modifiyingModemSettings.setOpaque(false);
        modifiyingModemSettings.setIcon(new ImageIcon("pic\\uncheck.png"));
        modifiyingModemSettings.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel1.add(modifiyingModemSettings);
        modifiyingModemSettings.setBounds(20, 360, 300, 40);

        warningChange.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        warningChange.setForeground(new Color(88, 99, 105));
        warningChange.setText(language[117]);
        warningChange.setOpaque(false);
        warningChange.setIcon(new ImageIcon("pic\\uncheck.png"));
        warningChange.setSelectedIcon(new ImageIcon("pic\\check.png"));
        // The warning-change check box is shown only when ParseFiles.isCanWarning() returns true
        // at construction; when hidden it is still ticked, enabled and read by generateAccessSet
        // like the others.
        warningChange.setVisible(ParseFiles.isCanWarning());
        jPanel1.add(warningChange);
        warningChange.setBounds(320, 410, 270, 40);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 560, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
        );

        // pack applies the preferred size set on the frame at the top of this method.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shared styling for the two gradient buttons: sets font, colour, size and border, registers
     * the handler and adds the button to jPanel1. Callers must set bounds afterwards because the
     * panel has no layout manager.
     */
    private void addButton(JButton button, ActionListener listener) {
        button.setFont(new Font("Arial", Font.BOLD, 13)); // NOI18N
        button.setForeground(new Color(88, 99, 105));
        button.setPreferredSize(new Dimension(120, 23));
        button.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        button.addActionListener(listener);
        jPanel1.add(button);
    }

    /**
     * Runs on every show, so returning to the window reloads accounts and clears any invalid
     * marking left on the password fields from a previous visit.
     */
    private void formComponentShown() {//GEN-FIRST:event_formComponentShown
        refreshUsers();
        ConfigurationFrame.showValid(passField1, true);
        ConfigurationFrame.showValid(passField2, true);
    }//GEN-LAST:event_formComponentShown

    private void userBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_userBoxActionPerformed
        // Index 0 is the blank entry, 1 the create entry, and anything higher an existing account
        // at users row ind - 2; for example the third account, row 2, sits at index 4.
        int ind = userBox.getSelectedIndex();

        if (ind > 1) {// user selected
            nameField.setEnabled(false);
            passField1.setEnabled(true);
            passField2.setEnabled(true);
            // The account named exactly "admin" can have neither its access level changed nor be
            // deleted, so both controls are disabled; requireNonNull throws if nothing is
            // selected.
            if (Objects.requireNonNull(userBox.getSelectedItem()).toString().equals("admin")) {//if user admin to disable delete andaccess box status
                clearButton.setEnabled(false);
                accessBox.setEnabled(false);
            } else {//else enable delete button and access box
                clearButton.setEnabled(true);
                accessBox.setEnabled(true);
            }
            //set field and check box
            nameField.setText(users.get(ind - 2)[0]);
            // Both password fields receive the stored value from column 1, so an untouched edit
            // submits that same value, which okButtonActionPerformed compares against
            // DBHelper.getHashedPassword.
            passField1.setText(users.get(ind - 2)[1]);
            passField2.setText(users.get(ind - 2)[1]);
            int access = Integer.parseInt(users.get(ind - 2)[2]);
            // setSelectedIndex fires accessBox's listener, so the check boxes are disabled for
            // access 0 and enabled for access 1 before their ticks are set below.
            accessBox.setSelectedIndex(access);
            // The admin account and any account with access 0 start with every permission ticked;
            // otherwise all start cleared and the column flags below tick them one by one.
            // Example: access 1 with "1" in column 3 only leaves just encCommands ticked.
            boolean accessible = userBox.getSelectedItem().toString().equals("admin") || access == 0;
            encCommands.setSelected(accessible);
            firmwareUpgrade.setSelected(accessible);
            modifiyingModemSettings.setSelected(accessible);
            addModemToDB.setSelected(accessible);
            warningChange.setSelected(accessible);
            updatingSettings.setSelected(accessible);
            // Columns 3, 4, 5, 6, 8 and 9 map to the check boxes in that order; column 7 is not
            // read here, and only the exact string "1" sets a box.
            if (users.get(ind - 2)[3].equals("1")) {
                encCommands.setSelected(true);
            }
            if (users.get(ind - 2)[4].equals("1")) {
                modifiyingModemSettings.setSelected(true);
            }
            if (users.get(ind - 2)[5].equals("1")) {
                updatingSettings.setSelected(true);
            }
            if (users.get(ind - 2)[6].equals("1")) {
                addModemToDB.setSelected(true);
            }
            if (users.get(ind - 2)[8].equals("1")) {
                firmwareUpgrade.setSelected(true);
            }
            if (users.get(ind - 2)[9].equals("1")) {
                warningChange.setSelected(true);
            }
            // Edit mode labels the buttons with language[64] and language[34]; create mode below
            // uses language[33] and language[65].
            okButton.setText(language[64]);
            clearButton.setText(language[34]);
        } else if (ind == 1) {//if create new account
            nameField.setEnabled(true);
            passField1.setEnabled(true);
            passField2.setEnabled(true);
            clearButton.setEnabled(true);
            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            // model.length - 1 selects the last access entry, index 1, whose listener enables
            // every check box so the new account's permissions can be chosen.
            accessBox.setSelectedIndex(model.length - 1);
            accessBox.setEnabled(true);
            encCommands.setSelected(false);
            firmwareUpgrade.setSelected(false);
            modifiyingModemSettings.setSelected(false);
            addModemToDB.setSelected(false);
            warningChange.setSelected(false);
            updatingSettings.setSelected(false);
            okButton.setText(language[33]);
            clearButton.setText(language[65]);
        } else {//no user selected
            // Idle state: inputs are disabled and access index 0 disables the check boxes through
            // accessBox's listener; the check box ticks and the button texts are left as they
            // were.
            nameField.setEnabled(false);
            passField1.setEnabled(false);
            passField2.setEnabled(false);
            clearButton.setEnabled(true);
            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            accessBox.setEnabled(false);
            accessBox.setSelectedIndex(0);
        }
    }//GEN-LAST:event_userBoxActionPerformed

    private void clearButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed
        // Clearing the create form mirrors the index 1 branch of userBoxActionPerformed without
        // touching the button texts or enable states; with the blank entry selected the button
        // does nothing.
        if (userBox.getSelectedIndex() == 1) {//clear form for new user
            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            accessBox.setSelectedIndex(model.length - 1);
            addModemToDB.setSelected(false);
            firmwareUpgrade.setSelected(false);
            updatingSettings.setSelected(false);
            encCommands.setSelected(false);
            modifiyingModemSettings.setSelected(false);
            warningChange.setSelected(false);
        } else if (userBox.getSelectedIndex() != 0) {
            //delete user from db
            DBHelper.deleteUser(Objects.requireNonNull(userBox.getSelectedItem()).toString());
            //refresh all
            refreshUsers();
            // refreshUsers has already selected the blank entry and updated the form, so this
            // repeat call runs the index 0 branch again and leaves the form idle.
            userBoxActionPerformed(evt);
        }
    }//GEN-LAST:event_clearButtonActionPerformed

    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Editing requires both fields to match, and the value must either equal what
        // DBHelper.getHashedPassword returns for the selected name or pass
        // Validation.isUserPassword; the first alternative lets an unchanged stored value through
        // without the isUserPassword check.
        if (userBox.getSelectedIndex() > 1) {//editing of existing user
            String entered = new String(passField1.getPassword());
            String entered2 = new String(passField2.getPassword());
            String hashedInDB = DBHelper.getHashedPassword(Objects.requireNonNull(userBox.getSelectedItem()).toString());

            if (entered.equals(entered2) && (entered.equals(hashedInDB) || Validation.isUserPassword(entered))) {
                ConfigurationFrame.showValid(passField1, true);
                ConfigurationFrame.showValid(passField2, true);
                // The access index and the seven Y/N flags from generateAccessSet are stored
                // together with the password as typed in the first field.
                DBHelper.editUser(userBox.getSelectedItem().toString(), new String(passField1.getPassword()),
                        accessBox.getSelectedIndex(), generateAccessSet());
                // The helper thread keeps the three-second pause off the event thread: it posts
                // the label update and list refresh to the EDT, sleeps, then posts the hide.
                // Because refreshUsers reselects the blank entry, the form returns to idle after
                // every save.
                new Thread(() -> {
                    SwingUtilities.invokeLater(() -> {
                        savedLabel.setText(language[68]);
                        refreshUsers();
                        savedLabel.setVisible(true);
                    });
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }
                    SwingUtilities.invokeLater(() -> savedLabel.setVisible(false));
                }).start();
            } else {
                ConfigurationFrame.showValid(passField1, false);
                ConfigurationFrame.showValid(passField2, false);
            }
        } else if (userBox.getSelectedIndex() != 0) {
            // The name is rejected with an error dialog when it matches any entry already in
            // userBox, blank and create entries included; the comparison uses the field text
            // exactly as typed.
            if ((names != null) && names.contains(nameField.getText())) {
                new ErrorDialog().show(ConfigurationFrame.language[71], ConfigurationFrame.language[22], jPanel1);
                return;
            }
            // All three checks must pass before anything is written: matching passwords,
            // Validation.isUser for the name and Validation.isUserPassword for the password.
            if (new String(passField1.getPassword()).equals(new String(passField2.getPassword()))
                    && Validation.isUser(nameField.getText()) && Validation.isUserPassword(new String(passField1.getPassword()))) {
                ConfigurationFrame.showValid(passField1, true);
                ConfigurationFrame.showValid(passField2, true);
                ConfigurationFrame.showValid(nameField, true);
                try {
                    // The name is trimmed before storage; the success message and refresh run only
                    // when addUser returns true.
                    if (DBHelper.addUser(nameField.getText().trim(), new String(passField1.getPassword()),
                            accessBox.getSelectedIndex(), generateAccessSet())) {
                        new Thread(() -> {
                            SwingUtilities.invokeLater(() -> {
                                savedLabel.setText(language[69]);
                                refreshUsers();
                                savedLabel.setVisible(true);
                            });
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                Logger.log(e);
                            }
                            SwingUtilities.invokeLater(() -> savedLabel.setVisible(false));
                        }).start();
                    }

                } catch (SQLException ex) {
                    Logger.log(ex);
                    // A database duplicate-key message shows the same dialog as the names check
                    // above, catching duplicates the in-memory names list missed; any other
                    // SQLException is only logged.
                    if (ex.getMessage().contains("Duplicate entry")) {
                        new ErrorDialog().show(ConfigurationFrame.language[71], ConfigurationFrame.language[22], jPanel1);
                    }
                }
            } else {
                // On failure only the failing inputs are marked: both password fields together and
                // the name field separately, so a mark stays until the next attempt re-evaluates
                // that input.
                if (!new String(passField1.getPassword()).equals(new String(passField2.getPassword()))
                        || !Validation.isUserPassword(new String(passField1.getPassword()))) {
                    ConfigurationFrame.showValid(passField1, false);
                    ConfigurationFrame.showValid(passField2, false);
                }
                if (!Validation.isUser(nameField.getText())) {
                    ConfigurationFrame.showValid(nameField, false);
                }
            }
        }
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Builds the seven "Y"/"N" flags passed to editUser and addUser in a fixed slot order: 0
     * encCommands, 1 and 4 modifiyingModemSettings, 2 updatingSettings, 3 addModemToDB, 5
     * firmwareUpgrade, 6 warningChange. Example: only firmwareUpgrade ticked gives N,N,N,N,N,Y,N.
     */
    private String[] generateAccessSet() {//create set of access permissions for users
        String[] access_set = new String[7];
        if (encCommands.isSelected()) {
            access_set[0] = "Y";
        } else {
            access_set[0] = "N";
        }
        if (modifiyingModemSettings.isSelected()) {
            access_set[1] = "Y";
        } else {
            access_set[1] = "N";
        }
        if (updatingSettings.isSelected()) {
            access_set[2] = "Y";
        } else {
            access_set[2] = "N";
        }
        if (addModemToDB.isSelected()) {
            access_set[3] = "Y";
        } else {
            access_set[3] = "N";
        }
        if (modifiyingModemSettings.isSelected()) {
            access_set[4] = "Y";
        } else {
            access_set[4] = "N";
        }
        if (firmwareUpgrade.isSelected()) {
            access_set[5] = "Y";
        } else {
            access_set[5] = "N";
        }
        if (warningChange.isSelected()) {
            access_set[6] = "Y";
        } else {
            access_set[6] = "N";
        }
        return access_set;
    }

    private void accessBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_accessBoxActionPerformed
        // Index 0 greys out every permission check box without changing its tick, and index 1
        // makes them editable; the ticks still count in generateAccessSet either way.
        if (accessBox.getSelectedIndex() == 0) {
            encCommands.setEnabled(false);
            modifiyingModemSettings.setEnabled(false);
            updatingSettings.setEnabled(false);
            addModemToDB.setEnabled(false);
            warningChange.setEnabled(false);
            firmwareUpgrade.setEnabled(false);
        } else if (accessBox.getSelectedIndex() == 1) {
            encCommands.setEnabled(true);
            modifiyingModemSettings.setEnabled(true);
            updatingSettings.setEnabled(true);
            addModemToDB.setEnabled(true);
            warningChange.setEnabled(true);
            firmwareUpgrade.setEnabled(true);
        }
    }//GEN-LAST:event_accessBoxActionPerformed

    public void setLanguage(String[] language) {
        // Both indexes are captured first because installing new models resets each combo box to
        // its first entry.
        int selectedUser = userBox.getSelectedIndex();
        int selectedAccess = accessBox.getSelectedIndex();
        this.language = language;
        setTitle(language[57]);
        accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + language[70] + "</font></html>");
        userLabel.setText(language[67]);
        nameLabel.setText(language[60]);
        passLabel.setText(language[61]);
        passLabel2.setText(language[66]);
        accessLabel.setText(language[62]);
        savedLabel.setText(language[68]);
        okButton.setText(language[64]);
        clearButton.setText(language[65]);
        model[0] = language[63];
        model[1] = language[118];
        // The new model copies the refreshed model array; setSelectedIndex then restores the
        // access choice and fires the listener, so check box enablement stays consistent with it.
        accessBox.setModel(new DefaultComboBoxModel<>(model));
        accessBox.setSelectedIndex(selectedAccess);
        // Only the create entry at index 1 is relabelled; account names and the blank entry are
        // kept, and before the first refresh userBox keeps its empty model. Reselecting fires
        // userBoxActionPerformed, which reloads a chosen account from users, replacing unsaved
        // form edits, and in edit or create mode overwrites the button texts set above with the
        // mode-specific ones.
        if (names != null) {
            names.set(1, "+ " + language[33]);
            userBox.setModel(new javax.swing.DefaultComboBoxModel<>(names.toArray(new String[0])));
            userBox.setSelectedIndex(selectedUser);
        }
        encCommands.setText(language[115]);
        modifiyingModemSettings.setText(language[116]);
        updatingSettings.setText(language[114]);
        addModemToDB.setText(language[112]);
        warningChange.setText(language[117]);
        firmwareUpgrade.setText(language[113]);
    }
}
