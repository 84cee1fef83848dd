/*
 * Shows a single error message in a fixed-size dialog with an icon, a red caption and an OK
 * button. The message is wrapped in HTML inside a read-only editor pane, and clicked links open in
 * the system browser. One show overload centres the dialog on the screen; the other places it
 * relative to a parent component and makes it modal, so the call blocks until OK is pressed. OK
 * only hides the dialog, so the same instance can be shown again.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.BareBonesBrowserLaunch;
import utils.Logger;

public class ErrorDialog extends JDialog {
    private JLabel confIcon1;
    public JLabel errLabel;
    private JEditorPane errMessage;
    /**
     * Static, so each new ErrorDialog overwrites it and it refers to the most recently built
     * dialog's button.
     */
    public static JButton errOk;
    private JPanel jPanel11;

    public ErrorDialog() {
        initComponents();
    }

    public void show(String message, String title) {
        // Centres the window on the screen. A 1920x1080 screen and a 480x205 window give x = 720
        // and y = 437. The modal flag is not set here, so this overload does not block unless
        // modality was set earlier.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();

        setSize(window);
        Logger.log(message);
        // The message is inserted without escaping, so any HTML it contains, such as links, is
        // rendered.
        errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setVisible(true);
    }

    public void show(String message, String title, Component parent) {
        setSize(getPreferredSize());
        setLocationRelativeTo(parent);
        // Modal, so setVisible below blocks until errOkActionPerformed hides the dialog.
        setModal(true);

        Logger.log(message);
        errMessage.setText("<html><div style=\"vertical-align: middle;\"><center>" +
                "<p style=\"font-family: 'Times New Roman' Times, serif;\">" + message + "</p></center></div></html>");
        errMessage.setCaretPosition(0);
        setTitle(title);
        setVisible(true);
    }

    private void initComponents() {
        jPanel11 = new JPanel();
        confIcon1 = new JLabel();
        errMessage = new JEditorPane("text/html", "");
        // The caption comes from ConfigurationFrame.language, which must already be loaded when a
        // dialog is constructed.
        errOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol,
                ConfigurationFrame.lButEndCol);
        errLabel = new JLabel();

        setIconImage(null);
        setIconImages(ConfigurationFrame.windowIcons);
        setMaximumSize(new Dimension(480, 220));
        setPreferredSize(new Dimension(480, 205));
        setResizable(false);

        jPanel11.setBackground(new Color(242, 245, 236));
        jPanel11.setPreferredSize(new Dimension(480, 177));
        jPanel11.setLayout(new AbsoluteLayout());

        confIcon1.setText("");
        confIcon1.setPreferredSize(new Dimension(49, 88));
        confIcon1.setIcon(new ImageIcon("pic\\conf.png"));
        jPanel11.add(confIcon1, new AbsoluteConstraints(10, 37, -1, -1));

        errMessage.setFont(new Font("Arial", 1, 13)); // NOI18N
        errMessage.setForeground(new Color(88, 99, 105));
        errMessage.setEditable(false);
        errMessage.setOpaque(false);
        errMessage.setText("");
        // Only ACTIVATED events open the URL; entered and exited hover events are ignored. Swing
        // fires these events because the pane is not editable.
        errMessage.addHyperlinkListener(e -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()))
                BareBonesBrowserLaunch.openURL(e.getURL().toString());
        });
        errMessage.setPreferredSize(new Dimension(318, 116));
        jPanel11.add(errMessage, new AbsoluteConstraints(152, 11, -1, -1));

        errOk.setFont(new Font("Arial", 1, 13)); // NOI18N
        errOk.setForeground(new Color(88, 99, 105));
        errOk.setPreferredSize(new Dimension(100, 21));
        errOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        errOk.addActionListener(evt -> errOkActionPerformed());
        jPanel11.add(errOk, new AbsoluteConstraints(240, 130, -1, -1));

        errLabel.setFont(new Font("Arial", 1, 13)); // NOI18N
        errLabel.setForeground(new Color(255, 0, 0));
        errLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The caption reads language[45] followed by a colon, shown in red to the left of the
        // message.
        errLabel.setText(ConfigurationFrame.language[45]+":");
        errLabel.setPreferredSize(new Dimension(81, 116));
        jPanel11.add(errLabel, new AbsoluteConstraints(65, 11, -1, -1));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Hides without disposing, so the dialog can be shown again with new text.
     */
    private void errOkActionPerformed()
    { this.setVisible(false); }
}
