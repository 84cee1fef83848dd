/*
 * Modal yes/no confirmation dialog. showDialog fills in the message and title, centres the dialog
 * on screen and makes it visible. For a modal dialog that call blocks until a button, Enter,
 * Escape or closing sets result and disposes the window. The result field is the only output and
 * is read after setVisible returns. Button captions come from entries 15 and 16 of
 * MainWindow.language and are read again on each show.
 */
package gui;

import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;

public class ConfDialog extends AbstractDialog {

    /**
     * Defaults to false, so closing without a choice counts as cancel.
     */
    private boolean result = false;

    public static final Color lButStartCol = new Color(250, 250, 250);
    public static final Color lButEndCol = new Color(210, 210, 210);

    /**
     * The buttons are static, so each new ConfDialog replaces them and they refer to the last
     * instance built. The message label and the two private button fields belong to this instance.
     */
    public static JButton confCancel;
    private JLabel confMessage;
    public static JButton confOk;
    /**
     * Keeps this instance's own buttons, so showDialog re-captions them even after a later
     * ConfDialog has replaced the static fields.
     */
    private JButton ownOk;
    private JButton ownCancel;

    public ConfDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Registered in addition to the base class listener: both the closing and the closed
        // events set result to false and call dispose.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                result = false;
                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                result = false;
                dispose();
            }

        });
    }

    @Override
    public void accept() {
        confOkActionPerformed();
    }

    @Override
    public void reject() {
        confCancelActionPerformed();
    }

    private void initComponents() {

        JPanel jPanel10 = new JPanel();
        JLabel confIcon = new JLabel();
        confMessage = new JLabel();
        confOk = new GradientButton(MainWindow.language[15], null, lButStartCol, lButEndCol);
        confCancel = new GradientButton(MainWindow.language[16], null, lButStartCol, lButEndCol);
        ownOk = confOk;
        ownCancel = confCancel;

        // The fixed 480x211 preferred size is also what showDialog uses for sizing and centring.
        setPreferredSize(new Dimension(480, 211));
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel10.setBackground(new Color(242, 245, 236));
        jPanel10.setPreferredSize(new Dimension(480, 177));
        jPanel10.setLayout(new AbsoluteLayout());

        confIcon.setText("");
        confIcon.setPreferredSize(new Dimension(49, 88));
        confIcon.setIcon(new ImageIcon("pic" + File.separatorChar + "conf.png"));
        // With absolute constraints, -1 for width or height means the component's preferred size
        // is used.
        jPanel10.add(confIcon, new AbsoluteConstraints(26, 34, -1, -1));

        initLabel(confMessage, "");
        confMessage.setHorizontalAlignment(SwingConstants.CENTER);
        jPanel10.add(confMessage, new AbsoluteConstraints(112, 11, 345, 90));

        initButton(confOk);
        confOk.addActionListener(evt -> confOkActionPerformed());
        jPanel10.add(confOk, new AbsoluteConstraints(150, 130, -1, -1));

        initButton(confCancel);
        confCancel.addActionListener(evt -> confCancelActionPerformed());
        jPanel10.add(confCancel, new AbsoluteConstraints(310, 130, -1, -1));

        getContentPane().add(jPanel10, new AbsoluteConstraints(0, 0, -1, 220));

        pack();

    }

    private void setResult(boolean result) {
        this.result = result;
    }

    public boolean showDialog(String message, String title) {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        setSize(window);
        // Wrapping the message in html/center lets the label wrap and centre long text. The
        // message may itself contain HTML.
        confMessage.setText("<html><center>" + message + "</center></html>");
        // Centring example: on a 1920x1080 screen, a 480x211 window lands at x=(1920-480)/2=720
        // and y=(1080-211)/2=434.
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        ownOk.setText(MainWindow.language[15]);
        ownCancel.setText(MainWindow.language[16]);
        // For a modal dialog this blocks until dispose. A non-modal one returns at once with
        // whatever result currently holds.
        setVisible(true);
        return result;
    }

    private void confOkActionPerformed() {
        setResult(true);
        dispose();
    }

    private void confCancelActionPerformed() {
        setResult(false);
        dispose();
    }

    /**
     * Left empty: the captions are refreshed in showDialog instead.
     */
    @Override
    public void setLanguage(String[] language) {

    }
}
