package gui;

import clientapp.DeviceTableModel;
import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;

/**
 * Chooses the columns of the devices table; the choice is kept in serv/columns.ini.
 */
public class ShowColumnsDialog extends AbstractDialog {

    /**
     * Column keys in the order of the devices table's columns.
     */
    public static final String[] KEYS = {DeviceTableModel.imeiC, DeviceTableModel.descrC, DeviceTableModel.locAdrC,
        DeviceTableModel.stateC, DeviceTableModel.warnC, DeviceTableModel.servC, DeviceTableModel.csqC,
        DeviceTableModel.servAdrC, DeviceTableModel.firmC, DeviceTableModel.hardC, DeviceTableModel.intC,
        DeviceTableModel.simC, DeviceTableModel.phone1C, DeviceTableModel.phone2C, DeviceTableModel.timeC,
        DeviceTableModel.devTypeC, DeviceTableModel.deliveryC, DeviceTableModel.protC, DeviceTableModel.callbackC,
        DeviceTableModel.blockC};

    /**
     * The GPIO warning column's box, shown only for a terminal-mode server.
     */
    public static final JCheckBox warnCheck = new JCheckBox();

    private final List<JCheckBox> boxes = new ArrayList<>();
    private JButton okButton;
    private JButton cancelButton;

    public ShowColumnsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        JPanel panel = new JPanel(new AbsoluteLayout());
        panel.setBackground(new Color(242, 245, 236));
        for (int i = 0; i < KEYS.length; i++) {
            JCheckBox box = KEYS[i].equals(DeviceTableModel.warnC) ? warnCheck : new JCheckBox();
            initCheck(box, "");
            boxes.add(box);
            panel.add(box, new AbsoluteConstraints(20 + (i % 2) * 260, 15 + (i / 2) * 26, 250, 22));
        }
        okButton = new GradientButton(MainWindow.language[15], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(okButton);
        okButton.addActionListener(e -> accept());
        panel.add(okButton, new AbsoluteConstraints(120, 295, -1, -1));
        cancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(cancelButton);
        cancelButton.addActionListener(e -> dispose());
        panel.add(cancelButton, new AbsoluteConstraints(300, 295, -1, -1));
        getContentPane().add(panel);
        setLanguage(MainWindow.language);
        setResizable(false);
        pack();
    }

    /**
     * Ticks the boxes of the columns shown now, then shows the dialog.
     */
    public void showDialog() {
        List<String> shown = ParseFiles.getColumnsShown();
        for (int i = 0; i < KEYS.length; i++) {
            boxes.get(i).setSelected(shown.contains(KEYS[i]));
        }
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * Saves the ticked columns and applies them; a hidden warning box keeps its saved state.
     */
    @Override
    public void accept() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            if (boxes.get(i).isSelected()) {
                list.add(KEYS[i]);
            }
        }
        ParseFiles.rememberColumnsShow(list);
        ArrayList<String> shown = new ArrayList<>(list);
        if (!warnCheck.isVisible()) {
            shown.remove(DeviceTableModel.warnC);
        }
        MainWindow.updColumnsDisp(shown);
        dispose();
    }

    @Override
    public void reject() {
        dispose();
    }

    @Override
    public void setLanguage(String[] language) {
        setTitle(language[30]);
        for (int i = 0; i < KEYS.length; i++) {
            boxes.get(i).setText(MainWindow.devicesTable.getModel().getColumnName(i));
        }
        okButton.setText(language[15]);
        cancelButton.setText(language[1]);
    }
}
