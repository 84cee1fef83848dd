/*
 * Swing settings panel that edits GPIO warning rules and SMS and e-mail delivery options, sends
 * them to the host as one ordered list of strings, and loads them back from such a list. Every
 * component is a static field, so the static methods init, clearSet, getGpioLabel, getGpioRule and
 * getWarnDelay act on the same widgets and maps whichever instance laid them out. Saving validates
 * the form, writes fourteen entries in a fixed order and passes them to
 * HostConnection.setMonitoringSet; init reads a list in the same order after dropping its first
 * element. Both paths refresh gpioNames, gpioRules and warnDelay, which other code reads through
 * the static getters.
 */
package gui;

import channelserver.Gpio;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;
import ui.GradientPanel;

import utils.Validation;
import utils.ValidationAdapter;

public class DeliveryPanel extends JPanel implements AbstractContainer {
    /**
     * String form of Long.MAX_VALUE, used in the list as an off marker: save writes it for the
     * auto interval when autoGpio is unchecked, and init treats it as off for both the warn delay
     * and the auto interval.
     */
    private static final String longMaxValue = String.valueOf(Long.MAX_VALUE);
    /**
     * Character class matching one allowed e-mail character: lowercase letters, digits, the listed
     * symbols, comma, space and dot. Only its pattern text goes to the mail field's
     * ValidationAdapter; whole addresses are checked separately by Validation.isEmail on save.
     */
    public static final Pattern emailPattern = Pattern.compile("[a-z0-9!#$@%&'*+/=?^_`{|}~\\-\\. ,]");
    /**
     * Widgets are static and created once at class initialization, so every instance and the
     * static loaders share the same components.
     */
    private static final JLabel servHeaderLabel1 = new JLabel();
    private static final JLabel servHeaderLabel2 = new JLabel();
    private static final JLabel deliveryHeaderLabel = new JLabel();
    private static final JTextField delSinceMField = new JTextField();
    private static final JTextField delTillMField = new JTextField();
    private static final JTextField delSinceHField = new JTextField();
    private static final JTextField delTillHField = new JTextField();
    private static final JCheckBox delTimeCheck = new JCheckBox();
    private static final JTextField delMailSinceMField = new JTextField();
    private static final JTextField delMailTillMField = new JTextField();
    private static final JTextField delMailSinceHField = new JTextField();
    private static final JTextField delMailTillHField = new JTextField();
    private static final JCheckBox delTimeCheck2 = new JCheckBox();
    /**
     * It starts hidden, and nothing in this class makes it visible.
     */
    public static final JLabel delSetSavedLabel = new JLabel();
    private static final JTextField delPhoneField = new JTextField();
    private static final JLabel delPhoneText = new JLabel();
    private static final JLabel till = new JLabel();
    private static final JLabel since = new JLabel();
    private static final JLabel till2 = new JLabel();
    private static final JLabel since2 = new JLabel();
    private static final JTextField mailField = new JTextField();
    private static final JPanel panel = new JPanel();
    /**
     * Assigned only in initComponents, so it stays null until the first instance is built;
     * setInnerLocation needs it.
     */
    private static GradientPanel headerPanel;
    /**
     * Built by the static initializer, which indexes MainWindow.language, so that array must
     * already be filled when this class is first initialized.
     */
    public static GradientButton saveDelSetBut = new GradientButton(MainWindow.language[202], null,
            new Color(239, 239, 239), new Color(202, 202, 202), true);
    //gpio part
    private static final JTextField gpioDescription1 = new JTextField();
    private static final JTextField gpioDescription2 = new JTextField();
    private static final JTextField gpioDescription3 = new JTextField();
    //gpio warn ifs
    private static final ButtonGroup warnGroup1 = new ButtonGroup();
    private static final ButtonGroup warnGroup2 = new ButtonGroup();
    private static final ButtonGroup warnGroup3 = new ButtonGroup();
    //states for each gpio {0,1,served}
    private static final JRadioButton warnState0Button1 = new JRadioButton();
    private static final JRadioButton warnState1Button1 = new JRadioButton();
    /**
     * The third button of each group stands for the served state and is stored as 3, not 2; see
     * getItemBySelected and warnStateButtonInit.
     */
    private static final JRadioButton warnState2Button1 = new JRadioButton();
    private static final JRadioButton warnState0Button2 = new JRadioButton();
    private static final JRadioButton warnState1Button2 = new JRadioButton();
    private static final JRadioButton warnState2Button2 = new JRadioButton();
    private static final JRadioButton warnState0Button3 = new JRadioButton();
    private static final JRadioButton warnState1Button3 = new JRadioButton();
    private static final JRadioButton warnState2Button3 = new JRadioButton();

    /**
     * When checked, secondsField must hold a positive whole number of seconds on save; when
     * unchecked, save sends a delay of 0.
     */
    private static final JCheckBox warnIfTime = new JCheckBox();
    private static final JTextField secondsField = new JTextField();

    /**
     * Picks the automatic interval in minutes, held to 2..60 in initComponents; its change
     * listener copies each value into autoTime.
     */
    private static final JSlider slider1 = new JSlider();
    /**
     * Made non-editable in initComponents, and being private only this class changes it, so its
     * text comes from the slider listener, init or clearSet.
     */
    private static final JTextField autoTime = new JTextField();
    private static final JCheckBox mailSendBox = new JCheckBox();
    private static final JCheckBox smsSendBox = new JCheckBox();
    private static final JCheckBox autoGpio = new JCheckBox();
    private static final JLabel every = new JLabel();
    private static final JLabel minutes = new JLabel();

    private static final JLabel warnState = new JLabel();
    private static final JLabel warnState2 = new JLabel();
    private static final JLabel warnState3 = new JLabel();
    private static final JLabel sec1 = new JLabel();

    /**
     * Warn delay in milliseconds: seconds times 1000 after save or init, 0 when the timer is off,
     * and Long.MAX_VALUE when init reads the off marker.
     */
    private static long warnDelay;

    /**
     * GPIO number 1..3 mapped to a rule code: 0 or 1 is the state the user picked, 3 is served.
     * Filled by save and init, read by getGpioRule.
     */
    private static final Map<Byte, Byte> gpioRules = new HashMap<>();
    /**
     * GPIO number 1..3 mapped to its description text, filled by save and init and read by
     * getGpioLabel.
     */
    private static final Map<Byte, String> gpioNames = new HashMap<>();


    /**
     * Each construction lays out the shared static widgets in this instance and attaches their
     * listeners.
     */
    public DeliveryPanel() {
        this.initComponents();
    }

    @Override
    public void accept() {
        // The save handler ignores its event, so null runs exactly the button's path, including
        // its early return when delivery editing is disabled.
        saveDelSetButActionPerformed(null);
    }

    @Override
    public void reject() {
        // Nothing is saved and no field is reset by this method itself; it only calls
        // HostConnection.getMonitoringSet(true).
        HostConnection.getMonitoringSet(true);
    }

    @Override
    public void setLanguage(String[] language) {
        // Texts are looked up by fixed indexes, the highest being 471, so the array must have at
        // least 472 entries.
        servHeaderLabel1.setText(language[462]);
        warnState.setText(language[463]);
        warnState2Button1.setText(language[471]);
        warnState2.setText(language[463]);
        warnState2Button2.setText(language[471]);
        warnState3.setText(language[463]);
        warnState2Button3.setText(language[471]);
        servHeaderLabel2.setText(language[401]);
        warnIfTime.setText(language[464]);
        sec1.setText(language[470]);
        autoGpio.setText(language[465]);
        every.setText(language[414]);
        minutes.setText(language[408]);

        deliveryHeaderLabel.setText(language[468]);
        // The HTML wrapper lets the label text break over lines while staying right-aligned next
        // to the phone field.
        delPhoneText.setText("<html><div align=\"right\">" + MainWindow.language[267] + "</div></html>");
        delTimeCheck.setText(language[265]);
        till.setText(language[97]);
        since.setText(language[94]);
        delTimeCheck2.setText(language[469]);
        till2.setText(language[97]);
        since2.setText(language[94]);
        saveDelSetBut.setText(language[202]);
        delSetSavedLabel.setText(language[145]);
    }

    private void initComponents() {
        setBackground(new Color(247, 247, 248));
        // With a null layout every direct child needs explicit bounds; the sub-panels use
        // AbsoluteLayout constraints, so all positions are fixed pixel values.
        setLayout(null);

        headerPanel = new GradientPanel(false, false, false);
        headerPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        headerPanel.setPreferredSize(new Dimension(978, 26));
        headerPanel.setLayout(new AbsoluteLayout());

        initLabel(servHeaderLabel1, MainWindow.language[462]);
        headerPanel.add(servHeaderLabel1, new AbsoluteConstraints(1, 1, 520, 24));

        initLabel(servHeaderLabel2, MainWindow.language[401]);
        headerPanel.add(servHeaderLabel2, new AbsoluteConstraints(520, 0, 520, 24));

        add(headerPanel);
        // The header sits at y 10 with height 26, and panel is placed right under it at y 36; both
        // are 1043 wide so setInnerLocation can center them together.
        headerPanel.setBounds(69, 10, 1043, 26);

        panel.setBackground(new Color(241, 241, 241));
        panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(129, 128, 128)));
        panel.setPreferredSize(new Dimension(978, 560));
        panel.setLayout(null);

        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.setLayout(new AbsoluteLayout());

        // gpio 1
        JLabel gpioLabel1 = new JLabel();
        initLabel(gpioLabel1, "GPIO1");
        gpioLabel1.setVisible(true);
        innerPanel.add(gpioLabel1, new AbsoluteConstraints(10, 10, 50, 15));
        initTextField(gpioDescription1, "");
        // GPIO rows are 95 pixels apart (y 10, 105, 200), and each warn-state row sits 55 pixels
        // below its description field.
        innerPanel.add(gpioDescription1, new AbsoluteConstraints(60, 10, (360+60), 30));
        gpioDescription1.addKeyListener(new ValidationAdapter(gpioDescription1, 50, null));
        initLabel(warnState, MainWindow.language[463]);
        warnState.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState, new AbsoluteConstraints(10, 65, -1, 15));
        warnGroup1.add(warnState0Button1);
        initRadio(warnState0Button1, "0");
        // Each group starts on state 0; init changes the selection only for codes 0, 1 and 3.
        warnState0Button1.setSelected(true);
        innerPanel.add(warnState0Button1, new AbsoluteConstraints(170, 65, -1, 15));
        warnGroup1.add(warnState1Button1);
        initRadio(warnState1Button1, "1");
        innerPanel.add(warnState1Button1, new AbsoluteConstraints(200, 65, -1, 15));
        warnGroup1.add(warnState2Button1);
        initRadio(warnState2Button1, MainWindow.language[471]);
        innerPanel.add(warnState2Button1, new AbsoluteConstraints(230, 65, -1, 15));

        //gpio2
        JLabel gpioLabel2 = new JLabel();
        initLabel(gpioLabel2, "GPIO2");
        innerPanel.add(gpioLabel2, new AbsoluteConstraints(10, 105, 50, 15));
        initTextField(gpioDescription2, "");
        innerPanel.add(gpioDescription2, new AbsoluteConstraints(60, 105, (360+60), 30));
        gpioDescription2.addKeyListener(new ValidationAdapter(gpioDescription2, 50, null));
        initLabel(warnState2, MainWindow.language[463]);
        warnState2.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState2.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState2, new AbsoluteConstraints(10, 160, -1, 15));
        warnGroup2.add(warnState0Button2);
        initRadio(warnState0Button2, "0");
        warnState0Button2.setSelected(true);
        innerPanel.add(warnState0Button2, new AbsoluteConstraints(170, 160, -1, 15));
        warnGroup2.add(warnState1Button2);
        initRadio(warnState1Button2, "1");
        innerPanel.add(warnState1Button2, new AbsoluteConstraints(200, 160, -1, 15));
        warnGroup2.add(warnState2Button2);
        initRadio(warnState2Button2, MainWindow.language[471]);
        innerPanel.add(warnState2Button2, new AbsoluteConstraints(230, 160, -1, 15));

        // gpio3
        JLabel gpioLabel3 = new JLabel();
        gpioLabel3.setText("GPIO3");
        gpioLabel3.setVerticalAlignment(SwingConstants.TOP);
        gpioLabel3.setPreferredSize(new java.awt.Dimension(29, 62));
        innerPanel.add(gpioLabel3, new AbsoluteConstraints(10, 200, 50, 15));
        initTextField(gpioDescription3, "");
        innerPanel.add(gpioDescription3, new AbsoluteConstraints(60, 200, (360+60), 30));
        gpioDescription3.addKeyListener(new ValidationAdapter(gpioDescription3, 50, null));
        initLabel(warnState3, MainWindow.language[463]);
        warnState3.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState3.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState3, new AbsoluteConstraints(10, 255, -1, 15));
        warnGroup3.add(warnState0Button3);
        initRadio(warnState0Button3, "0");
        warnState0Button3.setSelected(true);
        innerPanel.add(warnState0Button3, new AbsoluteConstraints(170, 255, -1, 15));
        warnGroup3.add(warnState1Button3);
        initRadio(warnState1Button3, "1");
        innerPanel.add(warnState1Button3, new AbsoluteConstraints(200, 255, -1, 15));
        warnGroup3.add(warnState2Button3);
        initRadio(warnState2Button3, MainWindow.language[471]);
        innerPanel.add(warnState2Button3, new AbsoluteConstraints(230, 255, -1, 15));

        //other
        JSeparator separator = new JSeparator();
        separator.setOrientation(SwingConstants.VERTICAL);
        innerPanel.add(separator, new AbsoluteConstraints(520, -8, 2, 290));
        initCheck(warnIfTime, MainWindow.language[464]);
        // The seconds field follows the checkbox only while MainWindow.isDelEnabled() is true, so
        // when delivery editing is disabled it stays disabled whatever the checkbox shows.
        warnIfTime.addActionListener(evt -> secondsField.setEnabled(warnIfTime.isSelected() && MainWindow.isDelEnabled()));
        innerPanel.add(warnIfTime, new AbsoluteConstraints(540, 2, 320, 30));
        initTextField(secondsField, "");
        // warnIfTime is still unselected here, so secondsField starts disabled.
        secondsField.setEnabled(warnIfTime.isSelected());
        innerPanel.add(secondsField, new AbsoluteConstraints(880, 10, 50, 15));
        secondsField.addKeyListener(new ValidationAdapter(secondsField, 3, "[0-9]"));
        initLabel(sec1, MainWindow.language[470]);
        innerPanel.add(sec1, new AbsoluteConstraints(940, 10, 90, 15));
        //auto
        initCheck(autoGpio, MainWindow.language[465]);
        autoGpio.setSelected(false);
        // Only the slider is toggled here; autoTime's editability is not changed by this listener.
        autoGpio.addActionListener(evt -> slider1.setEnabled(autoGpio.isSelected() && MainWindow.isDelEnabled()));
        innerPanel.add(autoGpio, new AbsoluteConstraints(540, 40, 490, 30));
        initLabel(every, MainWindow.language[414]);
        innerPanel.add(every, new AbsoluteConstraints(540, 70, 60, 20));
        initTextField(autoTime, "");
        // autoGpio was just unselected, so autoTime starts non-editable.
        autoTime.setEditable(autoGpio.isSelected());
        innerPanel.add(autoTime, new AbsoluteConstraints(620, 70, 70, 20));
        initLabel(minutes, MainWindow.language[408]);
        innerPanel.add(minutes, new AbsoluteConstraints(700, 70, 50, 20));
        initSlider(slider1);
        // Disabled until autoGpio is checked or init reads an interval; the 2..60 range bounds
        // every value the slider can report.
        slider1.setEnabled(false);
        slider1.setMaximum(60);
        slider1.setMinimum(2);
        slider1.setMinorTickSpacing(2);
        // Every value change rewrites autoTime, including changes made by init through setValue,
        // which keeps the text and the slider in step.
        slider1.addChangeListener(evt -> autoTime.setText(String.valueOf(slider1.getValue())));
        innerPanel.add(slider1, new AbsoluteConstraints(760, 70, 270, 20));


        innerPanel.setBounds(0, 0, 1030, 340);
        panel.add(innerPanel);


        // delivery
        JPanel delPanel = new JPanel();

        GradientPanel deliveryPanel = new GradientPanel(false, false, false);
        deliveryPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
        deliveryPanel.setPreferredSize(new Dimension(978, 26));

        initLabel(deliveryHeaderLabel, MainWindow.language[468]);

        // GroupLayout stretches the header label across the strip with a container gap on each
        // side and lets it fill the full height.
        javax.swing.GroupLayout deliveryPanelLayout = new javax.swing.GroupLayout(deliveryPanel);
        deliveryPanel.setLayout(deliveryPanelLayout);
        deliveryPanelLayout.setHorizontalGroup(
                deliveryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, deliveryPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(deliveryHeaderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 1021, Short.MAX_VALUE)
                                .addContainerGap())
        );
        deliveryPanelLayout.setVerticalGroup(
                deliveryPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(deliveryHeaderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        panel.add(deliveryPanel);
        deliveryPanel.setBounds(0, 350, 1041, 26);

        // email block
        delPanel.setOpaque(false);
        delPanel.setLayout(null);

        JPanel mailPanel = new JPanel();
        mailPanel.setOpaque(false);
        mailPanel.setLayout(new AbsoluteLayout());

        initCheck(mailSendBox, "");
        // The static handler keeps the mail field and its time controls in line with this
        // checkbox.
        mailSendBox.addActionListener(DeliveryPanel::mailBoxActionPerformed);
        mailPanel.add(mailSendBox, new AbsoluteConstraints(0, 20, -1, -1));

        JLabel letterIcon = new JLabel();
        initHint(letterIcon, "");
        letterIcon.setPreferredSize(new java.awt.Dimension(29, 62));
        // ImageIcon reads a relative path here, so the pic directory is resolved against the
        // process's working directory.
        letterIcon.setIcon(new ImageIcon("pic" + File.separatorChar + "letter.png"));
        mailPanel.add(letterIcon, new AbsoluteConstraints(35, 20, 50, 50));

        JLabel mailLabel = new JLabel();
        initLabel(mailLabel, "Email");
        mailPanel.add(mailLabel, new AbsoluteConstraints(85, 28, 50, -1));

        initTextField(mailField, "");
        mailField.setEnabled(mailSendBox.isSelected());
        mailField.addKeyListener(new ValidationAdapter(mailField, -1, emailPattern.pattern()));
        mailPanel.add(mailField, new AbsoluteConstraints(135, 20, 300, 30));

        delPanel.add(mailPanel);
        mailPanel.setBounds(550, 30, 440, 100);

        // Both clock rows come from the same helper; the field arrays are ordered since hour,
        // since minute, till hour, till minute, matching the x positions inside addClockPanel.
        addClockPanel(delPanel, smsSendBox, delTimeCheck, since, till,
                new JTextField[] {delSinceHField, delSinceMField, delTillHField, delTillMField},
                new Rectangle(80, 90, 440, 70), this::smsTimeCheckActionPerformed);
        addClockPanel(delPanel, mailSendBox, delTimeCheck2, since2, till2,
                new JTextField[] {delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField},
                new Rectangle(595, 90, 440, 70), this::mailTimeCheckActionPerformed);

        // telephone block
        JLabel phoneIcon = new JLabel();
        initHint(phoneIcon, "");
        phoneIcon.setPreferredSize(new java.awt.Dimension(19, 62));
        phoneIcon.setIcon(new ImageIcon("pic" + File.separatorChar + "phonew.png"));
        delPanel.add(phoneIcon);
        phoneIcon.setBounds(45, 50, 20, 62);

        initCheck(smsSendBox, "");
        smsSendBox.addActionListener(DeliveryPanel::smsBoxActionPerformed);
        delPanel.add(smsSendBox);
        smsSendBox.setBounds(10, 50, 25, 25);

        initLabel(delPhoneText, "<html><div align=\"right\">" + MainWindow.language[267] + "</div></html>");
        delPhoneText.setHorizontalAlignment(SwingConstants.RIGHT);
        delPhoneText.setVerticalAlignment(SwingConstants.TOP);
        delPhoneText.setIconTextGap(0);
        delPanel.add(delPhoneText);
        delPhoneText.setBounds(80, 50, 90, 40);

        initTextField(delPhoneField, "");
        delPhoneField.setEnabled(smsSendBox.isSelected());
        delPanel.add(delPhoneField);
        delPhoneField.setBounds(180, 50, 300, 27);
        // Save splits this text on commas and checks each number with Validation.isPhone.
        delPhoneField.addKeyListener(new ValidationAdapter(delPhoneField, -1, "[+0-9, ]"));

        JLabel telExample = new JLabel();
        // These hints show the comma-separated format save expects when several numbers or
        // addresses are given.
        initHint(telExample, "+79110000000, +79110000001");
        delPanel.add(telExample);
        telExample.setBounds(180, 80, 230, 15);
        JLabel mailExample = new JLabel();
        initHint(mailExample, "example@yandex.ru, ex4mpl_e@gmail.com");
        delPanel.add(mailExample);
        mailExample.setBounds(685, 80, 300, 15);

        initButton(saveDelSetBut);
        // The same handler also runs from accept(), with a null event.
        saveDelSetBut.addActionListener(this::saveDelSetButActionPerformed);
        delPanel.add(saveDelSetBut);
        saveDelSetBut.setBounds(440, 205, 146, 20);

        initLabel(delSetSavedLabel, MainWindow.language[145]);
        delSetSavedLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 13));
        delSetSavedLabel.setVisible(false);
        delPanel.add(delSetSavedLabel);
        delSetSavedLabel.setBounds(350, 230, 320, 15);

        panel.add(delPanel);
        delPanel.setBounds(0, 350, 1030, 246);
        add(panel);
        // y 36 is the header's y 10 plus its height 26, so the panel sits directly below it.
        panel.setBounds(70, 36, 1043, 598);


    }

    /**
     * Builds one time-window row in a transparent AbsoluteLayout panel placed at bounds: a
     * checkbox that turns the window on, since and till labels, hour and minute fields and a clock
     * icon. timeFields must hold at most four fields, ordered since hour, since minute, till hour,
     * till minute, because their x positions come from a fixed four-entry table.
     */
    private void addClockPanel(JPanel delPanel, JCheckBox sendBox, JCheckBox timeCheck, JLabel since, JLabel till,
                               JTextField[] timeFields, Rectangle bounds, ActionListener timeCheckActionPerformed) {
        JPanel clockPanel = new JPanel();
        clockPanel.setOpaque(false);
        clockPanel.setLayout(new AbsoluteLayout());

        JLabel doubleDots = new JLabel();
        initLabel(doubleDots, ":");
        clockPanel.add(doubleDots, new AbsoluteConstraints(150, 40, -1, -1));
        JLabel doubleDotsCopy = new JLabel();
        initLabel(doubleDotsCopy, ":");
        clockPanel.add(doubleDotsCopy, new AbsoluteConstraints(258, 40, -1, -1));

        // x 120/160 and 230/270 leave room for the colon labels at 150 and 258 between each hour
        // and minute field; a fifth field would index past this array.
        int[] xFields = {120, 160, 230, 270};
        for (int i = 0; i < timeFields.length; i++) {
            initTextField(timeFields[i], "");
            // Time fields always start disabled; timePossibilityToggle and init enable them later.
            timeFields[i].setEnabled(false);
            timeFields[i].addKeyListener(new ValidationAdapter(timeFields[i], 2, "[0-9]"));
            clockPanel.add(timeFields[i], new AbsoluteConstraints(xFields[i], 40, 24, 20));
        }

        initCheck(timeCheck, MainWindow.language[265]);
        // The send box's selection is read once here; later changes come from the send box handler
        // and init.
        timeCheck.setEnabled(sendBox.isSelected());
        timeCheck.addActionListener(timeCheckActionPerformed);
        clockPanel.add(timeCheck, new AbsoluteConstraints(55, 10, 340, -1));

        initLabel(since, MainWindow.language[94]);
        clockPanel.add(since, new AbsoluteConstraints(60, 40, 54, -1));
        initLabel(till, MainWindow.language[97]);
        clockPanel.add(till, new AbsoluteConstraints(190, 40, 32, -1));

        JLabel clockLabel = new JLabel();
        initHint(clockLabel, "");
        clockLabel.setPreferredSize(new java.awt.Dimension(29, 62));
        clockLabel.setIcon(new ImageIcon("pic" + File.separatorChar + "clock2.png"));
        clockPanel.add(clockLabel, new AbsoluteConstraints(10, 5, 50, -1));

        delPanel.add(clockPanel);
        clockPanel.setBounds(bounds);
    }

    /**
     * Blanks texts and unchecks boxes so init can fill in only what its list provides. Radio
     * selections, enabled states other than slider1's, the slider value and the gpioNames and
     * gpioRules maps are left as they were.
     */
    public static void clearSet() {
        delSinceMField.setText("");
        delTillMField.setText("");
        delSinceHField.setText("");
        delTillHField.setText("");
        delTimeCheck.setSelected(false);

        delMailSinceMField.setText("");
        delMailTillMField.setText("");
        delMailSinceHField.setText("");
        delMailTillHField.setText("");
        delTimeCheck2.setSelected(false);

        delPhoneField.setText("");
        mailField.setText("");

        gpioDescription1.setText("");
        gpioDescription2.setText("");
        gpioDescription3.setText("");

        warnIfTime.setSelected(false);
        secondsField.setText("");

        slider1.setEnabled(false);
        autoTime.setText("");
        mailSendBox.setSelected(false);
        smsSendBox.setSelected(false);
        autoGpio.setSelected(false);
    }

    public static String getGpioLabel(byte gpio) {
        // Returns the empty string for a GPIO that neither save nor init has recorded.
        return gpioNames.getOrDefault(gpio, "");
    }

    private void smsTimeCheckActionPerformed(ActionEvent evt) {
        // Uses the checkbox's new state; the since and till fields follow it only while delivery
        // editing is enabled.
        timePossibilityToggle(delTimeCheck.isSelected(), delSinceHField, delSinceMField, delTillHField, delTillMField);
    }

    private void mailTimeCheckActionPerformed(ActionEvent evt) {
        timePossibilityToggle(delTimeCheck2.isSelected(), delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }

    /**
     * Enables each field only when both the given flag and MainWindow.isDelEnabled() are true and
     * disables it otherwise; the global flag is read once per call.
     */
    private static void timePossibilityToggle(boolean isSelected, JComponent... fields) {
        boolean isEnabled = MainWindow.isDelEnabled();
        for (JComponent field : fields) {
            field.setEnabled(isSelected && isEnabled);
        }
    }

    private static void smsBoxActionPerformed(ActionEvent evt) {
        // The time checkbox and phone field follow the send box alone, while the four time fields
        // also need the time checkbox and the global edit flag. Example: send box on and time box
        // off leaves all four time fields disabled.
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        delPhoneField.setEnabled(smsSendBox.isSelected());

        timePossibilityToggle(smsSendBox.isSelected() && delTimeCheck.isSelected(),
                delSinceHField, delSinceMField, delTillHField, delTillMField);
    }

    private static void mailBoxActionPerformed(ActionEvent evt) {
        // Same rules as the SMS handler, applied to the e-mail row.
        mailField.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        timePossibilityToggle(mailSendBox.isSelected() && delTimeCheck2.isSelected(),
                delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }

    /**
     * Returns true without any check when the window checkbox is off. Otherwise each bound is
     * checked separately, so a bad since and a bad till are both marked in one pass, each marking
     * its hour and minute fields together.
     */
    private boolean checkSelectedTime(JCheckBox check, JTextField hhSince, JTextField mmSince, JTextField hhTill, JTextField mmTill) {
        boolean valid = true;
        if (check.isSelected()) {
            if (!Validation.isTime(hhSince.getText(), mmSince.getText(), false)) {
                MainWindow.showValid(hhSince, false);
                MainWindow.showValid(mmSince, false);
                valid = false;
            }
            if (!Validation.isTime(hhTill.getText(), mmTill.getText(), false)) {
                MainWindow.showValid(hhTill, false);
                MainWindow.showValid(mmTill, false);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Appends three entries for one channel: the raw address text, then "+" or "-" for the send
     * box, then the window text, or an empty string when no window is set.
     */
    private void setTimeList(List<String> set, JTextField field, JCheckBox check, JCheckBox checkTime, JTextField hhSince, JTextField mmSince, JTextField hhTill, JTextField mmTill) {
        //addresses and send flag
        set.add(field.getText());
        if (check.isSelected()) {
            set.add("+");
        } else {
            set.add("-");
        }

        //time window
        if (checkTime.isSelected()) {
            // The window is written since first, then till, as the server reads it.
            // setTimeFields reads it back in the same order and by fixed character positions.
            String tt = hhSince.getText() + ":" + mmSince.getText() + "-"
                    + hhTill.getText() + ":" + mmTill.getText();
            set.add(tt);
        } else {
            set.add("");
        }
    }

    // 0 and 1 are the selected warn states, 3 means "served"
    private int getItemBySelected(JRadioButton b1, JRadioButton b2) {
        // A group where neither of the first two buttons is selected, including one with no
        // selection at all, yields 3.
        return b1.isSelected() ? 0 : b2.isSelected() ? 1 : 3;
    }

    /**
     * Validates, then saves. Validity marks are reset first so marks from an earlier failed
     * attempt clear, then each check may flag its field. Any failure restores the cursor and
     * returns without sending. On success the list follows the order init reads, apart from the
     * element init drops first: three descriptions, three rules as n=code, delay seconds, auto
     * interval, then the SMS and e-mail triples.
     */
    private void saveDelSetButActionPerformed(ActionEvent evt) {
        // When delivery editing is disabled nothing runs, not even validation.
        if(!MainWindow.isDelEnabled())
            return;
        saveDelSetBut.setCursor(MainWindow.waitCursor);

        boolean valid = true;

        MainWindow.showValid(secondsField, true);
        MainWindow.showValid(delPhoneField, true);
        MainWindow.showValid(mailField, true);

        MainWindow.showValid(delTillHField, true);
        MainWindow.showValid(delTillMField, true);
        MainWindow.showValid(delSinceHField, true);
        MainWindow.showValid(delSinceMField, true);
        MainWindow.showValid(delMailTillHField, true);
        MainWindow.showValid(delMailTillMField, true);
        MainWindow.showValid(delMailSinceHField, true);
        MainWindow.showValid(delMailSinceMField, true);
        if (DeliveryPanel.warnIfTime.isSelected()) {
            try {
                // The trimmed text must parse as an int above 0; zero, negative values, empty text
                // and non-digits all fail with the same error. Example: "15" passes, "0" and ""
                // fail.
                if (Integer.parseInt(DeliveryPanel.secondsField.getText().trim()) <= 0) {
                    MainWindow.showValid(DeliveryPanel.secondsField, false);
                    MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
                    valid = false;
                }
            } catch (NumberFormatException e) {
                MainWindow.showValid(DeliveryPanel.secondsField, false);
                MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
                valid = false;
            }
        }
        if (smsSendBox.isSelected()) {
            // The &= form still calls checkSelectedTime after an earlier failure, so its fields
            // are marked in the same pass.
            valid &= checkSelectedTime(delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);
            // Splitting on a comma plus any following whitespace turns "+79110000000,
            // +79110000001" into two numbers; the first invalid one marks the field and ends the
            // loop.
            String[] phones = delPhoneField.getText().trim().split(",[\\s]*");
            for (String n : phones) {
                if (!Validation.isPhone(n.trim(), false)) {
                    MainWindow.showValid(delPhoneField, false);
                    valid = false;
                    break;
                }
            }
        }
        if (DeliveryPanel.mailSendBox.isSelected()) {
            valid &= checkSelectedTime(delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);

            // Addresses are split and checked the same way as phone numbers, with
            // Validation.isEmail for each.
            String[] emails = DeliveryPanel.mailField.getText().trim().split(",[\\s]*");
            for (String n : emails) {
                if (!Validation.isEmail(n.trim())) {
                    MainWindow.showValid(DeliveryPanel.mailField, false);
                    valid = false;
                    break;
                }
            }
        }

        // Failures return here, before any list entry is built or either map changes.
        if (!valid) {
            saveDelSetBut.setCursor(MainWindow.defaultCursor);
            return;
        }

        // gpioNames and gpioRules are updated locally here, before HostConnection is called.
        LinkedList<String> set = new LinkedList<>();
        set.add(gpioDescription1.getText());
        gpioNames.put((byte)1, gpioDescription1.getText());
        set.add(gpioDescription2.getText());
        gpioNames.put((byte)2, gpioDescription2.getText());
        set.add(gpioDescription3.getText());
        gpioNames.put((byte)3, gpioDescription3.getText());

        // Rules go out as text such as "1=0" or "2=3"; warnStateButtonInit reads the part after
        // "=".
        set.add("1="+getItemBySelected(warnState0Button1, warnState1Button1));
        set.add("2="+getItemBySelected(warnState0Button2, warnState1Button2));
        set.add("3="+getItemBySelected(warnState0Button3, warnState1Button3));

        // The same codes are stored in gpioRules, so getGpioRule uses the values just sent.
        gpioRules.put((byte)1, (byte) getItemBySelected(warnState0Button1, warnState1Button1));
        gpioRules.put((byte)2, (byte) getItemBySelected(warnState0Button2, warnState1Button2));
        gpioRules.put((byte)3, (byte) getItemBySelected(warnState0Button3, warnState1Button3));


        // An unchecked timer is sent as "0". Example: a checked "15" is sent as "15" and sets
        // warnDelay to 15000 ms.
        String tmp = warnIfTime.isSelected() ? secondsField.getText() : "0";
        warnDelay = Long.parseLong(tmp) * 1000L;
        // After the delay entry comes the auto interval: autoTime's text, or the slider value when
        // that text is empty, or longMaxValue when autoGpio is off, which init reads back as off.
        set.add(tmp);

        //gpio auto
        set.add(autoGpio.isSelected()
                ? (autoTime.getText().isEmpty() ? String.valueOf(slider1.getValue()) : autoTime.getText())
                : longMaxValue);
        // SMS triple first, then e-mail, the same order init passes to setTimeFields.
        setTimeList(set, delPhoneField, smsSendBox, delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);
        setTimeList(set, mailField, mailSendBox, delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);

        // The list reaches the host only after every check has passed and the local maps are
        // updated; the device table model is notified afterwards.
        HostConnection.setMonitoringSet(set);
        ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect();
    }

    public void setInnerLocation(int w) {
        // Centers each panel horizontally in width w and keeps its y. Example: w 1200 and width
        // 1043 give x 78; a w narrower than the panel gives a negative x.
        panel.setLocation((w - panel.getWidth()) / 2, panel.getLocation().y);
        headerPanel.setLocation((w - headerPanel.getWidth()) / 2, headerPanel.getLocation().y);
    }

    /**
     * Loads a list laid out as save writes it, with one extra leading element that is dropped
     * unread. Entries are taken with removeFirst, so the caller's list is consumed and a short
     * list throws NoSuchElementException. Controls are enabled only when MainWindow.isDelEnabled()
     * is true.
     */
    public static void init(LinkedList<String> set) {
        clearSet();
        // The first element is discarded before the GPIO descriptions are read.
        set.removeFirst();
        boolean isEnabled = MainWindow.isDelEnabled();
        //gpio
        gpioDescription1.setText(set.removeFirst());
        gpioDescription1.setEnabled(isEnabled);
        gpioNames.put((byte)1, gpioDescription1.getText());
        gpioDescription2.setText(set.removeFirst());
        gpioDescription2.setEnabled(isEnabled);
        gpioNames.put((byte)2, gpioDescription2.getText());
        gpioDescription3.setText(set.removeFirst());
        gpioDescription3.setEnabled(isEnabled);
        gpioNames.put((byte)3, gpioDescription3.getText());

        warnStateButtonInit(set, warnState0Button1, warnState1Button1, warnState2Button1, (byte) 1);
        warnStateButtonInit(set, warnState0Button2, warnState1Button2, warnState2Button2, (byte) 2);
        warnStateButtonInit(set, warnState0Button3, warnState1Button3, warnState2Button3, (byte) 3);

        String tmp = set.removeFirst();
        // Parsed as seconds; it becomes milliseconds only in the enabled branch below, so "0"
        // stays 0 and the off marker stays Long.MAX_VALUE without overflowing. Example: "20" gives
        // 20000.
        warnDelay = Long.parseLong(tmp);

        //if time
        warnIfTime.setEnabled(isEnabled);
        // Both "0" and longMaxValue mean no timed warning; secondsField keeps the empty text
        // clearSet left.
        if (tmp.equals(longMaxValue) || tmp.equals("0")) {//if disabled
            warnIfTime.setSelected(false);
            secondsField.setEnabled(false);
        } else {
            warnIfTime.setSelected(true);
            secondsField.setEnabled(isEnabled);
            secondsField.setText(tmp);
            warnDelay *= 1000L;
        }

        //gpio auto
        tmp = set.removeFirst();
        autoGpio.setEnabled(isEnabled);
        // With the off marker, slider1 stays disabled as clearSet left it and autoTime stays
        // empty.
        if (tmp.equals(longMaxValue)) {
            //when gpio warn send auto is off
            autoGpio.setSelected(false);
        } else {
            autoGpio.setSelected(true);
            slider1.setEnabled(isEnabled);
            autoTime.setText(tmp);
            // When the value differs from the slider's current one, its change listener rewrites
            // autoTime with the slider value. A value outside 2..60 is held to that range by the
            // slider's model, so autoTime then shows the bound instead of the received text;
            // non-numeric text throws.
            slider1.setValue(Integer.parseInt(tmp));
        }

        //delivery

        setTimeFields(set, delPhoneField, smsSendBox, delTimeCheck, delTillHField, delTillMField, delSinceHField, delSinceMField);
        // SMS then e-mail, matching save; the till fields come before the since fields because
        // setTimeFields takes them in that order.
        setTimeFields(set, mailField, mailSendBox, delTimeCheck2, delMailTillHField, delMailTillMField, delMailSinceHField, delMailSinceMField);

        // The save button follows the global edit flag, like the controls loaded above.
        saveDelSetBut.setEnabled(isEnabled);
        ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect();
    }

    /**
     * Parses the text after the first "="; for example "2=3" gives 3 and selects the third button.
     * Codes other than 0, 1 and 3 select nothing, so the previous selection stays because clearSet
     * does not reset radios, yet the code is still stored in gpioRules. A missing "=" or a
     * non-numeric code throws.
     */
    private static void warnStateButtonInit(LinkedList<String> set, JRadioButton warnState0Button, JRadioButton warnState1Button, JRadioButton warnState2Button, byte ind) {
        byte i = Byte.parseByte(set.removeFirst().split("=", 2)[1]);
        switch (i) {
            case 0:
                warnState0Button.setSelected(true);
                break;
            case 1:
                warnState1Button.setSelected(true);
                break;
            case 3:
                warnState2Button.setSelected(true);
                break;
        }
        boolean isEnabled = MainWindow.isDelEnabled();
        warnState0Button.setEnabled(isEnabled);
        warnState1Button.setEnabled(isEnabled);
        warnState2Button.setEnabled(isEnabled);
        gpioRules.put(ind, i);
    }

    /**
     * Reads one channel's triple. An empty window, or exactly "00:00-00:00", leaves the time
     * checkbox unchecked as clearSet left it. Any other window is read by fixed character
     * positions, so it must be HH:MM-HH:MM with two-digit parts. Example: "08:30-17:45" gives
     * since 08:30 and till 17:45.
     */
    private static void setTimeFields(LinkedList<String> set, JTextField field, JCheckBox check, JCheckBox checkTime, JTextField hhTill, JTextField mmTill, JTextField hhSince, JTextField mmSince) {
        boolean isEnabled = MainWindow.isDelEnabled();
        field.setText(set.removeFirst());
        check.setEnabled(isEnabled);
        // Only the exact text "+" checks the send box. Any other flag leaves it unchecked and
        // disables the address and time controls.
        check.setSelected(set.removeFirst().equals("+"));
        field.setEnabled(check.isSelected() && isEnabled);
        checkTime.setEnabled(check.isSelected() && isEnabled);

        // time of mail OR sms
        String tmp = set.removeFirst().replace("00:00-00:00", "");
        if (!tmp.isEmpty()) {
            checkTime.setSelected(true);
            hhTill.setEnabled(check.isSelected() && isEnabled);
            // Characters 6..7 and 9..10 hold the till hour and minute; 0..1 and 3..4 hold the
            // since part.
            hhTill.setText(tmp.substring(6, 8));
            mmTill.setEnabled(check.isSelected() && isEnabled);
            mmTill.setText(tmp.substring(9, 11));
            hhSince.setEnabled(check.isSelected() && isEnabled);
            hhSince.setText(tmp.substring(0, 2));
            mmSince.setEnabled(check.isSelected() && isEnabled);
            mmSince.setText(tmp.substring(3, 5));
        }
    }

    /**
     * Returns 3 when the GPIO has no rule or its rule is served, and 2 when the state has any bit
     * set above bit 0, such as 2 or a negative value. Otherwise it returns 1 if the state equals
     * the chosen warn state and 0 if not. Example: rule 1 with state 1 gives 1, rule 0 with state
     * 1 gives 0.
     */
    public static byte getGpioRule(Gpio x) {
        if (gpioRules.getOrDefault(x.gpio, (byte)3) == 3)
            return 3;
        if (x.state >> 1 != 0)
            return 2;
        return (byte) (gpioRules.get(x.gpio) == x.state ? 1 : 0);
    }

    /**
     * Milliseconds as set by the last save or init; 0 before either has run.
     */
    public static long getWarnDelay() {
        return warnDelay;
    }
}
