package gui;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;
import clientapp.SetAddress;

import java.awt.Color;
import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;

import utils.Validation;
import utils.ValidationAdapter;

/**
 * Edits one registered device. The device is blocked for other users while the dialog is open;
 * saving goes through DEVICEINFO and EDITDEVICE, after which the dialog is closed.
 */
public class ChangeDialog extends AbstractDialog {

    /**
     * Free com0com pairs as the tables show them, "COMa (b)"; null while the server is asked.
     */
    public static String[] comPairs;

    private final Device device;
    private boolean closed = false;
    private final JTextField descrField = new JTextField();
    private final JRadioButton ipRadio = new JRadioButton();
    private final JRadioButton comRadio = new JRadioButton();
    private final JTextField addressField = new JTextField();
    private final JComboBox<String> comBox = new JComboBox<>();
    private final JTextField phone1Field = new JTextField();
    private final JTextField phone2Field = new JTextField();
    private final JPasswordField passField = new JPasswordField();
    private final JCheckBox deliveryCheck = new JCheckBox();
    private final JCheckBox callbackCheck = new JCheckBox();
    private final JLabel[] labels = new JLabel[6];
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Flat pairs [a, b, c, d] become "COMa (b)", "COMc (d)".
     */
    public static void setComPairs(int[] flatPairs) {
        String[] pairs = new String[flatPairs.length / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = "COM" + flatPairs[2 * i] + " (" + flatPairs[2 * i + 1] + ")";
        }
        comPairs = pairs;
    }

    public ChangeDialog(Frame parent, Device device) {
        super(parent, false);
        this.device = device;
        initComponents();
        DBHelper.blockDevice(device.getImei(), MainWindow.user_name);
        DeviceTableModel.blockedDevice = device;
        fillComPairs();
    }

    public String getImei() {
        return device.getImei();
    }

    public void setEnabledButtons(boolean enabled) {
        SwingUtilities.invokeLater(() -> {
            saveButton.setEnabled(enabled);
            cancelButton.setEnabled(enabled);
        });
    }

    private void initComponents() {
        JPanel panel = new JPanel(new AbsoluteLayout());
        panel.setBackground(new Color(242, 245, 236));
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new JLabel();
            initLabel(labels[i], "");
            panel.add(labels[i], new AbsoluteConstraints(20, 20 + i * 35, 150, 20));
        }
        initTextField(descrField, device.getDescription());
        descrField.addKeyListener(new ValidationAdapter(descrField, 50, null));
        panel.add(descrField, new AbsoluteConstraints(180, 18, 300, 24));

        ButtonGroup group = new ButtonGroup();
        group.add(ipRadio);
        group.add(comRadio);
        initRadio(ipRadio, MainWindow.language[35]);
        initRadio(comRadio, MainWindow.language[36]);
        ipRadio.addActionListener(e -> typeChanged());
        comRadio.addActionListener(e -> typeChanged());
        panel.add(ipRadio, new AbsoluteConstraints(180, 55, -1, 20));
        panel.add(comRadio, new AbsoluteConstraints(260, 55, -1, 20));

        initTextField(addressField, device.isIp() ? device.getAddress().toString() : "");
        panel.add(addressField, new AbsoluteConstraints(180, 88, 300, 24));
        initStringCombo(comBox, new String[0]);
        panel.add(comBox, new AbsoluteConstraints(180, 88, 300, 24));

        initTextField(phone1Field, device.getPhone1() == null ? "" : device.getPhone1());
        phone1Field.addKeyListener(new ValidationAdapter(phone1Field, 15, "[0-9+]"));
        panel.add(phone1Field, new AbsoluteConstraints(180, 123, 300, 24));
        initTextField(phone2Field, device.getPhone2() == null ? "" : device.getPhone2());
        phone2Field.addKeyListener(new ValidationAdapter(phone2Field, 15, "[0-9+]"));
        panel.add(phone2Field, new AbsoluteConstraints(180, 158, 300, 24));
        initTextField(passField, "");
        passField.addKeyListener(new ValidationAdapter(passField, 6, "[a-zA-Z0-9]"));
        panel.add(passField, new AbsoluteConstraints(180, 193, 300, 24));

        initCheck(deliveryCheck, "");
        deliveryCheck.setSelected(device.getDelivery());
        panel.add(deliveryCheck, new AbsoluteConstraints(20, 230, 460, 24));
        initCheck(callbackCheck, "");
        callbackCheck.setSelected(device.getCallback());
        panel.add(callbackCheck, new AbsoluteConstraints(20, 260, 460, 24));

        saveButton = new GradientButton(MainWindow.language[114], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(saveButton);
        saveButton.addActionListener(e -> accept());
        panel.add(saveButton, new AbsoluteConstraints(110, 305, -1, -1));
        cancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        initButton(cancelButton);
        cancelButton.addActionListener(e -> reject());
        panel.add(cancelButton, new AbsoluteConstraints(280, 305, -1, -1));

        getContentPane().add(panel);
        (device.isIp() ? ipRadio : comRadio).setSelected(true);
        typeChanged();
        setLanguage(MainWindow.language);
        setResizable(false);
        pack();
    }

    /**
     * Asks the server for free COM pairs and offers them with the device's own pair.
     */
    private void fillComPairs() {
        HostConnection.getFreeComs();
        new Thread(() -> {
            try {
                for (int i = 0; i < 300 && comPairs == null && !closed; i++) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
            } catch (InterruptedException ignored) {
                return;
            }
            String[] free = comPairs == null ? new String[0] : comPairs;
            SwingUtilities.invokeLater(() -> {
                DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                if (!device.isIp()) {
                    model.addElement(device.getAddress().toString());
                }
                Arrays.stream(free).filter(p -> model.getIndexOf(p) < 0).forEach(model::addElement);
                comBox.setModel(model);
            });
        }).start();
    }

    private void typeChanged() {
        addressField.setVisible(ipRadio.isSelected());
        comBox.setVisible(comRadio.isSelected());
    }

    /**
     * Checks the fields, then sends the edited copy of the device.
     */
    @Override
    public void accept() {
        if (!saveButton.isEnabled()) {
            return;
        }
        String description = descrField.getText().trim();
        boolean valid = description.chars().noneMatch(c -> Validation.isBadCharacter((char) c));
        MainWindow.showValid(descrField, valid);
        String ip;
        int port;
        if (ipRadio.isSelected()) {
            String[] parts = addressField.getText().trim().split(":", 2);
            boolean addressValid = parts.length == 2 && Validation.isIP(parts[0]) && Validation.isPort(parts[1]);
            MainWindow.showValid(addressField, addressValid);
            if (!addressValid) {
                MainWindow.showError(MainWindow.language[263] + " '" + addressField.getText() + "'", MainWindow.language[12]);
                return;
            }
            ip = parts[0];
            port = Integer.parseInt(parts[1]);
            boolean own = device.isIp() && device.getAddress().toString().equals(addressField.getText().trim());
            if (!own && !SetAddress.checkAvailable(ip, port, device.getImei(), MainWindow.serverSettings)) {
                MainWindow.showValid(addressField, false);
                MainWindow.showError(MainWindow.language[21], MainWindow.language[12]);
                return;
            }
        } else {
            Object pair = comBox.getSelectedItem();
            if (pair == null || !Validation.isPairComPort(pair.toString())) {
                MainWindow.showError(MainWindow.language[36] + " " + MainWindow.language[286], MainWindow.language[12]);
                return;
            }
            String[] p = pair.toString().split(" \\(");
            ip = p[0];
            port = Integer.parseInt(p[1].substring(0, p[1].length() - 1));
        }
        valid &= checkPhone(phone1Field) & checkPhone(phone2Field);
        String pass = new String(passField.getPassword());
        boolean passChanged = !pass.isEmpty();
        boolean passValid = !passChanged || Validation.isServiceModePassword(pass);
        MainWindow.showValid(passField, passValid);
        if (!valid || !passValid) {
            return;
        }
        Device newDev = copy(device);
        newDev.setDescription(description);
        newDev.setIP(ip);
        newDev.setPort(port);
        newDev.setPhone1(phone1Field.getText().trim());
        newDev.setPhone2(phone2Field.getText().trim());
        newDev.setDelivery(deliveryCheck.isSelected());
        newDev.setCallback(callbackCheck.isSelected());
        if (passChanged) {
            newDev.setPassword(pass);
        }
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
        DBHelper.editDevice(newDev, passChanged);
    }

    private boolean checkPhone(JTextField field) {
        boolean valid = Validation.isPhone(field.getText().trim(), true);
        MainWindow.showValid(field, valid);
        return valid;
    }

    /**
     * A device with the same fields; an unread signal level is copied as 0.
     */
    private static Device copy(Device d) {
        String csq;
        try {
            csq = String.valueOf(d.getCSQ());
        } catch (NumberFormatException e) {
            csq = "0";
        }
        return new Device(d.getImei(), d.getIP(), d.getDescription(), d.getStatus(), d.getPort(), d.getChannel(),
                d.getFirmware(), d.getSim(), d.getPhone1(), d.getPhone2(), d.getOTAP(), csq, d.getTimetable(),
                d.getPassword(), d.getServerAddress(), d.getDelivery(), d.getRevision(), d.get_interface(),
                d.getHardware(), d.getBuild(), d.getEncapsulation(), d.getDevType(), d.getCallback(),
                d.getLastVisit(), d.getBlocked(), d.getGpio(Arrays.asList((byte) 1, (byte) 2, (byte) 3)));
    }

    /**
     * Closes without saving and lets other users edit the device again.
     */
    @Override
    public void reject() {
        if (!closed && cancelButton.isEnabled()) {
            DBHelper.unblockDevice(device.getImei(), MainWindow.user_name);
        }
        dispose();
    }

    @Override
    public void dispose() {
        closed = true;
        super.dispose();
    }

    @Override
    public void setLanguage(String[] language) {
        setTitle(language[32] + " " + device.getImei());
        String[] texts = {language[206], language[221], language[254], language[101], language[102], language[220]};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setText(texts[i]);
        }
        deliveryCheck.setText(language[258]);
        callbackCheck.setText(language[400]);
        saveButton.setText(language[114]);
        cancelButton.setText(language[1]);
    }
}
