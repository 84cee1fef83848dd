/*
 * A modal confirmation dialog that shows an HTML message with OK and Cancel buttons and,
 * optionally, a "remember" checkbox. showDialog centres the dialog, fills in the message and calls
 * setVisible; for a modal dialog that call blocks until a button handler has stored the answer in
 * result and disposed the window. The answer is YES or NO, or FORCE_YES or FORCE_NO when
 * remembering is enabled and the box was ticked. The buttons and checkbox are static fields, so
 * every instance shares them, and each new dialog rebinds them in initComponents.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.BareBonesBrowserLaunch;

public class RememberConfDialog extends javax.swing.JDialog {

    /**
     * The FORCE_ values mark an answer given with the remember box ticked; the plain values mark a
     * one-time answer.
     */
    public enum YesNoEnum {
        YES, NO, FORCE_YES, FORCE_NO;
    }

    /**
     * Defaults to NO, so closing the window without pressing a button (DISPOSE_ON_CLOSE) makes
     * showDialog return NO.
     */
    private YesNoEnum result = YesNoEnum.NO;
    /**
     * Controls whether the checkbox is shown and whether a FORCE_ result is possible; the second
     * constructor leaves it false.
     */
    private boolean remember = false;

    public RememberConfDialog(boolean remember) {

        // Must be set before initComponents, which reads it to decide whether the checkbox is
        // visible.
        this.remember = remember;
        // Modality lets setVisible in showDialog block until a handler has set result and disposed
        // the dialog.
        setModal(true);
        initComponents();
    }

    public RememberConfDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void setResult(YesNoEnum result) {
        this.result = result;
    }

    public YesNoEnum showDialog(String message, String title) {

        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        setSize(window);

        confMessage.setText("<html><div style=\"vertical-align: middle;\"><center>"
                + "<p style=\"font-family: 'Times New Roman' Times, serif;\">"
                + message + "</p></center></div></html>");
        confMessage.setCaretPosition(0);

        // Centres the window on the screen using integer division; for example, a 1920x1080 screen
        // and a 480x211 window give x = 720 and y = 434.
        setBounds(((scr.width - window.width) / 2), ((scr.height - window.height) / 2), window.width, window.height);
        setTitle(title);
        setVisible(true);

        confOk.setText(ConfigurationFrame.language[7]);
        confCancel.setText(ConfigurationFrame.language[8]);

        rememberBox.setText(ConfigurationFrame.language[7]);
        rememberBox.setVisible(remember);

        return this.result;
    }

    private void initComponents() {
        JPanel jPanel10 = new JPanel();
        JLabel confIcon = new JLabel();
        confMessage = new JEditorPane("text/html", "");
        // Assigning here replaces the static buttons and checkbox, so instances created earlier
        // now refer to this dialog's components.
        confOk = new GradientButton(ConfigurationFrame.language[7], null,
                ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        confCancel = new GradientButton(ConfigurationFrame.language[8], null,
                ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        rememberBox = new JCheckBox(ConfigurationFrame.language[7]);
        rememberBox.setSelected(false);
        rememberBox.setVisible(remember);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(480, 211));
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel10.setBackground(new Color(242, 245, 236));
        jPanel10.setPreferredSize(new Dimension(480, 177));
        jPanel10.setLayout(new AbsoluteLayout());

        confIcon.setText("");
        confIcon.setPreferredSize(new Dimension(49, 88));
        confIcon.setIcon(new javax.swing.ImageIcon("pic\\conf.png")); // NOI18N
        jPanel10.add(confIcon, new AbsoluteConstraints(26, 34, -1, -1));

        confMessage.setFont(new Font("Arial", 1, 13));
        confMessage.setForeground(new Color(88, 99, 105));
        confMessage.setEditable(false);
        confMessage.setOpaque(false);
        confMessage.setText("");

        // Activated links in the message open in the system browser through the URL that Swing
        // resolved from the href.
        confMessage.addHyperlinkListener((HyperlinkEvent e) -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                BareBonesBrowserLaunch.openURL(e.getURL().toString());
            }
        });

        // Placed at x = 112 so the text sits to the right of the icon at x = 26.
        jPanel10.add(confMessage, new AbsoluteConstraints(112, 0, 345, 110));

        confOk.setFont(new Font("Arial", 1, 13));
        confOk.setForeground(new Color(88, 99, 105));
        confOk.setPreferredSize(new Dimension(100, 21));
        confOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        confOk.addActionListener(this::confOkActionPerformed);
        jPanel10.add(confOk, new AbsoluteConstraints(150, 130, -1, -1));

        confCancel.setFont(new Font("Arial", 1, 13));
        confCancel.setForeground(new Color(88, 99, 105));
        confCancel.setPreferredSize(new Dimension(100, 21));
        confCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        confCancel.addActionListener(this::confCancelActionPerformed);
        jPanel10.add(confCancel, new AbsoluteConstraints(310, 130, -1, -1));
        jPanel10.add(rememberBox, new AbsoluteConstraints(150, 153, -1, -1));

        // A width of -1 uses the panel's preferred width of 480.
        getContentPane().add(jPanel10, new AbsoluteConstraints(0, 0, -1, 220));

        pack();
    }

    private void confOkActionPerformed(ActionEvent evt) {
        // FORCE_YES also needs remember to be true, so a ticked shared checkbox on a dialog that
        // hides it still yields a plain YES.
        setResult(rememberBox.isSelected() && remember ? YesNoEnum.FORCE_YES : YesNoEnum.YES);
        dispose();
    }

    private void confCancelActionPerformed(ActionEvent evt) {
        // Mirrors the OK handler: FORCE_NO only when remembering is enabled and the box is ticked,
        // otherwise NO.
        setResult(rememberBox.isSelected() && remember ? YesNoEnum.FORCE_NO : YesNoEnum.NO);
        dispose();
    }
    /**
     * These static initialisers provide components before any dialog exists; initComponents
     * replaces them with each new dialog.
     */
    public static JButton confCancel = new GradientButton(ConfigurationFrame.language[8],
            null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    public static JCheckBox rememberBox = new JCheckBox();
    private static JEditorPane confMessage;
    public static JButton confOk = new GradientButton(ConfigurationFrame.language[7],
            null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
}
