/*
 * Edits the mail settings kept in config\mail.properties and can send a test message with them.
 * Each time the window is shown, formComponentShown reloads every field from the file and applies
 * defaults where keys are missing. OK validates the fields, rewrites the file and hides the window
 * only on success. Check first runs the same validate-and-save step, then checks the recipient
 * address, sends a test mail through MailUtil and asks with RememberConfDialog whether to keep the
 * window open. Every key except the protocol is prefixed "mail.<protocol>.", so the protocol field
 * decides which keys are read and written.
 */
package gui;

import gui.abstractframe.AbstractFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.Logger;
import utils.MailUtil;
import utils.ParseFiles;
import utils.Validation;
import utils.ValidationAdapter;

public class MailFrame extends AbstractFrame {
    /**
     * Resolved once when the class loads, from the directory ParseFiles returns at that time.
     */
    private final static String mailConfigPath = ParseFiles.getServerAppDir() + "config\\mail.properties";
    /**
     * A class matching one character, passed as a pattern string to ValidationAdapter for both
     * email fields; it is public, so code outside this class can reach it.
     */
    public final static Pattern emailPattern = Pattern.compile("[a-z0-9!#$@%&'*+/=?^_`{|}~\\-\\. ,]");
    private final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private final static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    
    private final JCheckBox auth = new JCheckBox();
    private final JCheckBox tls = new JCheckBox();
    private final JCheckBox ssl = new JCheckBox();
    private final JLabel protocol = new JLabel();
    private final JTextField protoField = new JTextField();
    private final JLabel host = new JLabel();
    private final JTextField hostField = new JTextField();
    private final JLabel check = new JLabel();
    private final JTextField loginField = new JTextField();
    private final JLabel password = new JLabel();
    private final JPasswordField passField = new JPasswordField();
    private final JTextField loginField2 = new JTextField();
    /**
     * The "Check mail" label is replaced by language[151] in initComponents and setLanguage.
     */
    private final JButton checkButton = new GradientButton("Check mail", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    private final JButton okButton = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

    public MailFrame(){
        initComponents();
    }
    private void initComponents() {

        // Hiding keeps this instance alive; each later show fires componentShown and reloads from
        // the file, so unsaved edits are discarded.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle("Email " + ConfigurationFrame.language[2]);
        setMinimumSize(new Dimension(600, 310));
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown();
            }
        });
        setIconImages(ConfigurationFrame.windowIcons);
        getContentPane().setLayout(new AbsoluteLayout());

        JPanel jPanel = new JPanel();
        jPanel.setBackground(new Color(242, 245, 236));
        jPanel.setFont(new Font("Arial", Font.BOLD, 13));
        jPanel.setMinimumSize(new Dimension(600, 310));
        jPanel.setPreferredSize(new Dimension(600, 310));
        jPanel.setLayout(new AbsoluteLayout());

        protocol.setFont(new Font("Arial", Font.BOLD, 13));
        protocol.setForeground(new Color(88, 99, 105));
        protocol.setText(ConfigurationFrame.language[147]);
        protocol.setToolTipText(ConfigurationFrame.language[170]);
        jPanel.add(protocol, new AbsoluteConstraints(10, 10, 90, -1));

        protoField.setFont(new Font("Arial", Font.PLAIN, 13));
        protoField.setForeground(new Color(88, 99, 105));
        protoField.setPreferredSize(new Dimension(60, 21));
        protoField.setUI(new RoundFieldUI());
        protoField.setToolTipText(ConfigurationFrame.language[170]);
        protoField.addKeyListener(new ValidationAdapter(protoField, 50, null));
        protoField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel.add(protoField, new AbsoluteConstraints(110, 10, 480, -1));

        auth.setFont(new Font("Arial", Font.BOLD, 13));
        auth.setForeground(new Color(88, 99, 105));
        auth.setText(ConfigurationFrame.language[148]);
        auth.setToolTipText(ConfigurationFrame.language[171]);
        auth.setOpaque(false);
        auth.setIcon(new ImageIcon("pic\\uncheck.png"));
        auth.setSelectedIcon(new ImageIcon("pic\\check.png"));
        // Fires only on user clicks. setSelected in formComponentShown does not fire it, so
        // formComponentShown sets whether these fields are enabled itself.
        auth.addActionListener(e -> {
            loginField.setEnabled(auth.isSelected());
            passField.setEnabled(auth.isSelected());
        });
        jPanel.add(auth, new AbsoluteConstraints(10, 40, 190, -1));

        tls.setFont(new Font("Arial", Font.BOLD, 13));
        tls.setForeground(new Color(88, 99, 105));
        tls.setText(ConfigurationFrame.language[149]);
        tls.setToolTipText(ConfigurationFrame.language[172]);
        tls.setOpaque(false);
        tls.setIcon(new ImageIcon("pic\\uncheck.png"));
        tls.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel.add(tls, new AbsoluteConstraints(210, 40, 190, -1));

        ssl.setFont(new Font("Arial", Font.BOLD, 13));
        ssl.setForeground(new Color(88, 99, 105));
        ssl.setText("SSL");
        ssl.setToolTipText(ConfigurationFrame.language[172]);
        ssl.setOpaque(false);
        ssl.setIcon(new ImageIcon("pic\\uncheck.png"));
        ssl.setSelectedIcon(new ImageIcon("pic\\check.png"));
        jPanel.add(ssl, new AbsoluteConstraints(410, 40, 190, -1));

        host.setFont(new Font("Arial", Font.BOLD, 13));
        host.setForeground(new Color(88, 99, 105));
        host.setText(ConfigurationFrame.language[93]);
        host.setToolTipText(ConfigurationFrame.language[173]);
        jPanel.add(host, new AbsoluteConstraints(10, 70, 90, -1));

        hostField.setFont(new Font("Arial", Font.PLAIN, 13));
        hostField.setForeground(new Color(88, 99, 105));
        hostField.setPreferredSize(new Dimension(60, 21));
        hostField.setUI(new RoundFieldUI());
        hostField.setToolTipText(ConfigurationFrame.language[173]);
        hostField.addKeyListener(new ValidationAdapter(hostField, 50, null));
        hostField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel.add(hostField, new AbsoluteConstraints(110, 70, 480, -1));

        JLabel login = new JLabel();
        login.setFont(new Font("Arial", Font.BOLD, 13));
        login.setForeground(new Color(88, 99, 105));
        login.setText("Email");
        jPanel.add(login, new AbsoluteConstraints(10, 100, 60, -1));

        loginField.setFont(new Font("Arial", Font.PLAIN, 13));
        loginField.setForeground(new Color(88, 99, 105));
        loginField.setPreferredSize(new Dimension(60, 21));
        loginField.setUI(new RoundFieldUI());
        loginField.addKeyListener(new ValidationAdapter(loginField, 50, MailFrame.emailPattern.pattern()));
        loginField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel.add(loginField, new AbsoluteConstraints(110, 100, 480, -1));

        password.setFont(new Font("Arial", Font.BOLD, 13));
        password.setForeground(new Color(88, 99, 105));
        password.setText(ConfigurationFrame.language[61]);
        jPanel.add(password, new AbsoluteConstraints(10, 130, 90, -1));

        passField.setFont(new Font("Arial", Font.PLAIN, 13));
        passField.setForeground(new Color(88, 99, 105));
        passField.setPreferredSize(new Dimension(60, 21));
        passField.setUI(new RoundPassFieldUI());
        // The password field gets ".?" as its pattern, unlike the email fields, which get
        // emailPattern.
        passField.addKeyListener(new ValidationAdapter(passField, 50, Pattern.compile(".?").pattern()));
        passField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel.add(passField, new AbsoluteConstraints(110, 130, 480, -1));

        okButton.setFont(new Font("Arial", Font.BOLD, 13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setText(ConfigurationFrame.language[5]);
        okButton.setPreferredSize(new Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The frame hides only when okButtonActionPerformed reports that validation and saving
        // both succeeded; otherwise it stays open with the bad fields marked.
        okButton.addActionListener(evt -> {
            jPanel.setCursor(waitCursor);
            if (okButtonActionPerformed()) setVisible(false);
            jPanel.setCursor(defaultCursor);
        });
        jPanel.add(okButton, new AbsoluteConstraints(240, 160, -1, -1));

        JSeparator jSeparator = new JSeparator();
        jSeparator.setBackground(new Color(251, 251, 251));
        jSeparator.setOpaque(true);
        jSeparator.setPreferredSize(new Dimension(530, 2));
        jPanel.add(jSeparator, new AbsoluteConstraints(20, 200, 600, -1));

        check.setFont(new Font("Arial", Font.BOLD, 13));
        check.setForeground(new Color(88, 99, 105));
        check.setText(ConfigurationFrame.language[150]);
        jPanel.add(check, new AbsoluteConstraints(10, 220, 550, -1));

        JLabel login2 = new JLabel();
        login2.setFont(new Font("Arial", Font.BOLD, 13));
        login2.setForeground(new Color(88, 99, 105));
        login2.setText("Email");
        jPanel.add(login2, new AbsoluteConstraints(10, 250, 60, -1));

        loginField2.setFont(new Font("Arial", Font.PLAIN, 13));
        loginField2.setForeground(new Color(88, 99, 105));
        loginField2.setPreferredSize(new Dimension(60, 21));
        loginField2.setUI(new RoundFieldUI());
        loginField2.addKeyListener(new ValidationAdapter(loginField2, 50, MailFrame.emailPattern.pattern()));
        loginField2.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel.add(loginField2, new AbsoluteConstraints(110, 250, 480, -1));

        checkButton.setFont(new Font("Arial", Font.BOLD, 13));
        checkButton.setForeground(new Color(88, 99, 105));
        checkButton.setText(ConfigurationFrame.language[151]);
        checkButton.setPreferredSize(new Dimension(120, 23));
        checkButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Unlike OK, this action does not hide the frame itself; checkButtonActionPerformed
        // decides that from the remember dialog's answer.
        checkButton.addActionListener(evt -> {
            checkButton.setCursor(waitCursor);
            checkButtonActionPerformed();
            checkButton.setCursor(defaultCursor);
        });
        jPanel.add(checkButton, new AbsoluteConstraints(240, 280, -1, -1));

        getContentPane().add(jPanel, new AbsoluteConstraints(0, 0, 600, 310));
        pack();
    }

    /**
     * Refreshes only the texts taken from ConfigurationFrame.language, so that array must be
     * updated first; the "SSL" and "Email" labels and the title prefix stay fixed.
     */
    public void setLanguage(){
        setTitle("Email " + ConfigurationFrame.language[2]);
        protocol.setText(ConfigurationFrame.language[147]);
        protocol.setToolTipText(ConfigurationFrame.language[170]);
        protoField.setToolTipText(ConfigurationFrame.language[170]);
        auth.setText(ConfigurationFrame.language[148]);
        auth.setToolTipText(ConfigurationFrame.language[171]);
        tls.setText(ConfigurationFrame.language[149]);
        tls.setToolTipText(ConfigurationFrame.language[172]);
        ssl.setToolTipText(ConfigurationFrame.language[172]);
        host.setText(ConfigurationFrame.language[93]);
        host.setToolTipText(ConfigurationFrame.language[173]);
        hostField.setToolTipText(ConfigurationFrame.language[173]);
        password.setText(ConfigurationFrame.language[61]);
        check.setText(ConfigurationFrame.language[150]);
        checkButton.setText(ConfigurationFrame.language[151]);
        okButton.setText(ConfigurationFrame.language[5]);
    }

    private void formComponentShown() {
        // If the file is missing or unreadable, the error is logged and properties stays empty, so
        // every default below applies: protocol smtp, auth, STARTTLS and SSL ticked, host, user
        // and password empty.
        File file = new File(mailConfigPath);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)){
            properties.load(in);
        } catch (IOException e) {Logger.log(e);}
        protoField.setText(properties.getProperty("mail.transport.protocol", "smtp"));
        // Built from the protocol just loaded; a protocol of "smtp" gives keys such as
        // "mail.smtp.host" and "mail.smtp.user".
        String protoKey = "mail." + protoField.getText() + ".";
        auth.setSelected(Boolean.parseBoolean(properties.getProperty(protoKey + "auth", "true")));
        loginField.setEnabled(auth.isSelected());
        passField.setEnabled(auth.isSelected());
        hostField.setText(properties.getProperty(protoKey + "host", ""));
        tls.setSelected(Boolean.parseBoolean(properties.getProperty(protoKey + "starttls.enable", "true")));
        ssl.setSelected(Boolean.parseBoolean(properties.getProperty(protoKey + "ssl.enable", "true")));
        loginField.setText(properties.getProperty(protoKey + "user", ""));
        passField.setText(properties.getProperty(protoKey + "pass", ""));
    }

    /**
     * Returns true only when every check passes and the file is written. All markers are reset to
     * valid first, and every check runs without stopping early, so each bad field is marked in one
     * pass.
     */
    private boolean okButtonActionPerformed() {
        Logger.log("ok clicked");

        boolean valid = true;
        ConfigurationFrame.showValid(protoField, true);
        ConfigurationFrame.showValid(hostField, true);
        ConfigurationFrame.showValid(loginField, true);
        ConfigurationFrame.showValid(passField, true);
        // Email and password are required only when authentication is ticked; otherwise they are
        // not checked.
        if (auth.isSelected() && !Validation.isEmail(loginField.getText())){
            ConfigurationFrame.showValid(loginField, false);
            valid = false;
        }
        if (protoField.getText().isEmpty()){
            ConfigurationFrame.showValid(protoField, false);
            valid = false;
        }
        if (hostField.getText().isEmpty()){
            ConfigurationFrame.showValid(hostField, false);
            valid = false;
        }
        if (auth.isSelected() && passField.getPassword().length == 0){
            ConfigurationFrame.showValid(passField, false);
            valid = false;
        }
        if (!valid) return false;

        File file = new File(mailConfigPath);
        // The file is truncated and filled from a fresh Properties, so it ends up holding only
        // these keys; settings stored under another protocol's prefix are dropped.
        try (OutputStream out = new FileOutputStream(file)){
            Properties properties = new Properties();
            properties.setProperty("mail.transport.protocol", protoField.getText());
            String protoKey = "mail." + protoField.getText() + ".";
            properties.setProperty(protoKey + "auth", Boolean.toString(auth.isSelected()));
            properties.setProperty(protoKey + "host", hostField.getText());
            properties.setProperty(protoKey + "starttls.enable", Boolean.toString(tls.isSelected()));
            properties.setProperty(protoKey + "ssl.enable", Boolean.toString(ssl.isSelected()));
            properties.setProperty(protoKey + "user", loginField.getText());
            properties.setProperty(protoKey + "pass", new String(passField.getPassword()));
            properties.store(out, null);
        } catch (IOException e) {
            // Returning false keeps the frame open, and a Check click then stops before sending.
            Logger.log("Could not create config file. Exit serverConfig app", e);
            return false;
        }
        Logger.log("ok clicked finished");
        return true;
    }

    private void checkButtonActionPerformed() {
        // Saving comes first: if any setting is invalid or cannot be written, nothing is sent and
        // the recipient is not checked.
        if (!okButtonActionPerformed()) return;

        ConfigurationFrame.showValid(loginField2, true);
        if (!Validation.isEmail(loginField2.getText())){
            ConfigurationFrame.showValid(loginField2, false);
            return;
        }
        try {
            // The subject is fixed; in the body, every "@" in language[155] is replaced by the
            // server version string, and the single address typed in loginField2 is the only
            // recipient.
            MailUtil.sendMail("Test", ConfigurationFrame.language[155].replace("@", ParseFiles.getServerVersion()), Collections.singletonList(loginField2.getText()));
        } catch (IOException e) {
            Logger.log(e);
            new ErrorDialog().show(ConfigurationFrame.language[153], ConfigurationFrame.language[22]);
            return;
        } catch (MessagingException e) {
            Logger.log(e);
            new ErrorDialog().show(ConfigurationFrame.language[152], ConfigurationFrame.language[22]);
            return;
        }

        // A modal dialog owned by this frame; any answer whose enum name ends in "YES" keeps the
        // frame open, and every other answer hides it.
        RememberConfDialog rememberConf = new RememberConfDialog(this, true);
        String answer = rememberConf.showDialog(ConfigurationFrame.language[154], ConfigurationFrame.language[10]).name();
        if (!answer.endsWith("YES")) setVisible(false);
    }
}
