/*
 * Builds and runs a Swing settings window for the server: listener ports, an optional local COM
 * port, how new devices are handled, MySQL connection values, retention days, the device IP and
 * port range, and the interface language. All visible text comes by index from the static language
 * array, which the constructor fills from a lang .ini file before initComponents lays out the
 * widgets at fixed positions. Each time the window is shown, formComponentShown reloads every
 * field from ParseFiles. The OK handler asks for confirmation, stops the service, validates,
 * writes the config files, reconnects the database and calls restartService. setLanguage refills
 * the array and relabels this frame, the Tray popup and other dialogs through shared static
 * fields.
 */
package gui;

import ui.IndentedRenderer;


import gnu.io.CommPortIdentifier;

import gui.abstractframe.AbstractFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import utils.BareBonesBrowserLaunch;
import utils.Com0Com;
import utils.ComPortChecker;
import utils.Logger;
import utils.Netstat;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Validation;
import utils.ValidationAdapter;

public class ConfigurationFrame extends AbstractFrame {

    /**
     * Shared text table: entry i is the text of line i+1 of the loaded .ini file, after its first
     * space. Only the first 180 lines are read. An entry whose line is missing keeps what an
     * earlier load put there, or stays null on the first load. The array is public and static, and
     * setLanguage passes it to other frames, so index meanings must stay in step with the files.
     */
    public static String[] language = new String[180];
    /**
     * Icons loaded from pic\<language>.png, kept in the same order as langs after the constructor
     * reorders both.
     */
    static ImageIcon[] langpics = null;
    /**
     * Language names taken from the .ini files in lang, leaving out the selected file. After
     * construction the selected language sits at index 0 when its file exists.
     */
    static String[] langs = null;
    /**
     * Base name of the current language file. It is read from the first line of selected.ini, set
     * to the default name when that gives nothing, and replaced by setLanguage.
     */
    private static String selectedLang = null;
    /**
     * Combo entries built by setComs: index 0 is a single space standing for no port, and the rest
     * are serial port names.
     */
    public String[] coms;
    /**
     * Shared cursors; defaultCursor restores the pointer after the save and after hovering over
     * the support label.
     */
    public static Cursor defaultCursor=new Cursor(Cursor.DEFAULT_CURSOR);
    public static Cursor waitCursor=new Cursor(Cursor.WAIT_CURSOR);
    /**
     * Copy of the stored NEED_CHECK_DEVICE_LOCAL_COM_PORT flag: formComponentShown loads it, and
     * the save replaces it with the check box state and writes it back.
     */
    private boolean needCheckCom = false;

    /**
     * Order matters here. loadIcons fills windowIcons, setComs fills coms, and the language array
     * is loaded before initComponents, because initComponents reads all three while building the
     * widgets.
     */
    public ConfigurationFrame() {
        loadIcons();
        setComs();
        try{
            // selected.ini is looked up under the server application directory, while the language
            // files and the lang listing below are opened relative to the working directory.
            String fileName = ParseFiles.getServerAppDir() + "lang\\selected.ini";
            try (InputStream is = new FileInputStream(fileName);
                 InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
                // Only the first line counts. An empty file gives null, which takes the default
                // branch below just as a missing file does.
                selectedLang = br.readLine();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        // split treats its argument as a regular expression; for english.ini the part before the
        // match is english. Files whose base name is selected are left out.
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<>();
        // listFiles returns null when lang is missing or is not a directory; langs and langpics
        // are then empty.
        if (list != null)  {
            for (File aList : list) {
                if (!aList.getName().split(".ini")[0].equals("selected")) {
                    String s = aList.getName().split(".ini")[0];
                    temp.add(s);
                }
            }
        }
        // This first langs array only fixes how many icons langpics holds and lets the loop below
        // look names up by position. It is rebuilt after the reordering loop.
        langs = new String[temp.size()];
        temp.toArray(langs);
        langpics = new ImageIcon[langs.length];
        File dir = new File("lang");
        // A second listing of the same directory. The loop below pairs its entries with langs[j]
        // by position, counting only names that do not contain selected.
        String[] langstemp = dir.list();
        temp.clear();
        // With no saved choice the "русский" file is loaded and recorded as the selection. Each
        // line must be "key text": the part after the first space becomes the entry. A line with
        // no space gives an empty entry.
        if (selectedLang == null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream("lang\\русский.ini"), StandardCharsets.UTF_8))) {
                String line = br.readLine();
                // The loop ends after 180 lines or at end of file. Each line is trimmed and split
                // once at the first space: "  5 OK " becomes "5 OK", then ["5", "OK"], so the
                // entry is OK. Any further spaces stay in the text.
                for (int i = 0; i < language.length&&line!=null; line=br.readLine(), i++) {
                    String[] parts = line.trim().split(" ", 2);
                    language[i] = parts.length > 1 ? parts[1] : "";
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
            // Recorded even when the file could not be read, so the reordering below still looks
            // for this name.
            selectedLang = "русский";
        } else {
            // Same parsing as the default branch, for the file named in selected.ini. A failed
            // read leaves the array as it was and is only logged.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream("lang\\" + selectedLang + ".ini"), StandardCharsets.UTF_8))) {
                String line = br.readLine();
                for (int i = 0; i < language.length&&line!=null; line=br.readLine(), i++) {
                    String[] parts = line.trim().split(" ", 2);
                    language[i] = parts.length > 1 ? parts[1] : "";
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        // Moves the selected language to the front of temp and langpics. With files a, b, c and b
        // selected: j=0 adds a. At j=1 b matches, so a is appended ([a, a]) and index 0 becomes b
        // ([b, a]); langpics[1] takes a's icon and langpics[0] gets b's. Then j=2 appends c,
        // giving [b, a, c]. A match at j=0 needs no move and takes the else branch.
        int j = 0;
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && j != 0) {
                        temp.add(temp.get(0));
                        langpics[j] = langpics[0];
                        temp.set(0, langstemp[i].split(".ini")[0]);
                        langpics[0] = new ImageIcon("pic\\" + langs[j] + ".png");
                    } else {
                        temp.add(langstemp[i].split(".ini")[0]);
                        langpics[j] = new ImageIcon("pic\\" + langs[j] + ".png");
                    }
                    j++;
                }
            }
        }
        // langs now holds the reordered names, so its first entry is the selected language when
        // that file was found.
        langs = new String[temp.size()];
        temp.toArray(langs);
        initComponents();
        // initComponents sets EXIT_ON_CLOSE; this line runs after it, so closing the window only
        // hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    }

    /**
     * Both images are read before either is added, so a failure on the second adds neither.
     * windowIcons is static, so each construction appends to the same list.
     */
    private void loadIcons() {
        try {
            BufferedImage icon20 = ImageIO.read(new File("pic\\icon20.png"));
            BufferedImage icon40 = ImageIO.read(new File("pic\\icon40.png"));
            windowIcons.add(icon20);
            windowIcons.add(icon40);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Creates and places every widget at fixed coordinates. Texts come from the language array as
     * it stands now. Field values set here are defaults that formComponentShown replaces whenever
     * the window is shown.
     */
    private void initComponents() {
        ButtonGroup newDevMode = new javax.swing.ButtonGroup();
        ButtonGroup socketGroup = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        devicesAddressLabel = new javax.swing.JLabel();
        clientAddressLabel = new javax.swing.JLabel();
        devicesAddressField = new javax.swing.JTextField();
        clientAddressField = new javax.swing.JTextField();
        okButton = new GradientButton(language[5], null,
        		lButStartCol, lButEndCol);
        cancelButton = new GradientButton(language[6], null,
        		lButStartCol, lButEndCol);
        csdComLabel = new javax.swing.JLabel();
        csdComboBox = new javax.swing.JComboBox<>();
        needComCheckBox = new javax.swing.JCheckBox();
        needCheckPorts = new javax.swing.JCheckBox();
        isMonitoring = new javax.swing.JCheckBox();
        newDevLabel = new javax.swing.JLabel();
        javax.swing.JSeparator jSeparator5 = new javax.swing.JSeparator();
        javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
        autoRadio = new javax.swing.JRadioButton();
        noRadio = new javax.swing.JRadioButton();
        requestRadio = new javax.swing.JRadioButton();
        mainMode = new javax.swing.JCheckBox();
        javax.swing.JSeparator jSeparator6 = new javax.swing.JSeparator();
        javax.swing.JPanel jPanel3 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        ipRange1Field = new javax.swing.JTextField();
        portRange1Field = new javax.swing.JTextField();
        javax.swing.JLabel jLabel26 = new javax.swing.JLabel();
        portRange2Field = new javax.swing.JTextField();
        comStartLabel = new javax.swing.JLabel();
        comStartField = new javax.swing.JTextField();
        openSockLab = new javax.swing.JLabel();
        onStartRadio = new javax.swing.JRadioButton();
        onConnRadio = new javax.swing.JRadioButton();
        loggers = new javax.swing.JCheckBox();
        jLabel14 = new javax.swing.JLabel();
        javax.swing.JSeparator jSeparator7 = new javax.swing.JSeparator();
        dbLabel = new javax.swing.JLabel();
        dbHostLabel = new javax.swing.JLabel();
        dbUserLabel = new javax.swing.JLabel();
        dbHostField = new javax.swing.JTextField();
        dbUserField = new javax.swing.JTextField();
        dbPortLabel = new javax.swing.JLabel();
        dbPortField = new javax.swing.JTextField();
        dbPasswordLabel = new javax.swing.JLabel();
        dbPasswordField = new javax.swing.JPasswordField();
        javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
        javax.swing.JPanel jPanel4 = new javax.swing.JPanel();
        histLab = new javax.swing.JLabel();
        sessLab = new javax.swing.JLabel();
        histDaysField = new javax.swing.JTextField();
        sessDaysField = new javax.swing.JTextField();
        daysLab = new javax.swing.JLabel();
        daysLab2 = new javax.swing.JLabel();
        support = new javax.swing.JLabel();

        // Replaced by HIDE_ON_CLOSE in the constructor once this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(language[2]);
        setIconImages(windowIcons);
        setMinimumSize(new java.awt.Dimension(640, 730));
        setResizable(false);
        // componentShown runs formComponentShown on every showing, so edits not saved before
        // hiding are lost when the window reappears.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
            }

            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown();
            }
        });
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jPanel1.setMinimumSize(new java.awt.Dimension(680, 743));
        jPanel1.setPreferredSize(new java.awt.Dimension(680, 620));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        devicesAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        devicesAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        devicesAddressLabel.setText(language[3]);
        devicesAddressLabel.setToolTipText(language[163]);
        jPanel1.add(devicesAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 95, 360, -1));

        clientAddressLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        clientAddressLabel.setForeground(new java.awt.Color(88, 99, 105));
        clientAddressLabel.setText(language[4]);
        clientAddressLabel.setToolTipText(language[164]);
        jPanel1.add(clientAddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 130, 400, -1));

        devicesAddressField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        devicesAddressField.setForeground(new java.awt.Color(88, 99, 105));
        // Initial value only; formComponentShown overwrites it with the stored local port.
        devicesAddressField.setText("5001");
        devicesAddressField.setToolTipText(language[163]);
        devicesAddressField.setPreferredSize(new java.awt.Dimension(100, 21));
        devicesAddressField.setUI(new RoundFieldUI());
        devicesAddressField.addKeyListener(new ValidationAdapter(devicesAddressField, 5, "[0-9]"));
        devicesAddressField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(devicesAddressField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 92, 130, -1));

        clientAddressField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        clientAddressField.setForeground(new java.awt.Color(88, 99, 105));
        clientAddressField.setText("5010");
        clientAddressField.setToolTipText(language[164]);
        clientAddressField.setPreferredSize(new java.awt.Dimension(100, 21));
        clientAddressField.setUI(new RoundFieldUI());
        clientAddressField.addKeyListener(new ValidationAdapter(clientAddressField, 5, "[0-9]"));
        clientAddressField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(clientAddressField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 127, 130, -1));

        okButton.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        okButton.setForeground(new java.awt.Color(88, 99, 105));
        okButton.setText(language[5]);
        okButton.setPreferredSize(new java.awt.Dimension(120, 23));
        okButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The save runs on the event dispatch thread. The cursor is reset after
        // okButtonActionPerformed returns, whichever path it takes, including the early returns
        // after a failed check.
        okButton.addActionListener(evt -> {
            setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
            okButtonActionPerformed();
            setCursor(defaultCursor);
        });
        jPanel1.add(okButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 620, -1, -1));

        cancelButton.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        cancelButton.setForeground(new java.awt.Color(88, 99, 105));
        cancelButton.setText(language[6]);
        cancelButton.setPreferredSize(new java.awt.Dimension(120, 23));
        cancelButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelButton.addActionListener(this::cancelButtonActionPerformed);
        jPanel1.add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 620, -1, -1));

        loggers.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        loggers.setForeground(new java.awt.Color(88, 99, 105));
        // Reflects ParseFiles.initLogging; the save writes the box state to loggers.ini.
        loggers.setSelected(ParseFiles.initLogging());
        loggers.setText(language[111]);
        loggers.setToolTipText(language[169]);
        loggers.setOpaque(false);
        loggers.setIcon(new javax.swing.ImageIcon("pic\\uncheck.png"));
        loggers.setSelectedIcon(new javax.swing.ImageIcon("pic\\check.png"));
        jPanel1.add(loggers, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 45, 260, 23));

        isMonitoring.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        isMonitoring.setForeground(new java.awt.Color(88, 99, 105));
        isMonitoring.setText(language[146]);
        isMonitoring.setOpaque(false);
        isMonitoring.setIcon(new javax.swing.ImageIcon("pic\\uncheck.png"));
        isMonitoring.setSelectedIcon(new javax.swing.ImageIcon("pic\\check.png"));
        // Hidden unless ParseFiles.isCanWarning() is true. Load and save touch the warn settings
        // only under the same condition.
        isMonitoring.setVisible(ParseFiles.isCanWarning());
        jPanel1.add(isMonitoring, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 45, -1, -1));

        JSeparator separator = new javax.swing.JSeparator();
        separator.setBackground(new java.awt.Color(251, 251, 251));
        separator.setOpaque(true);
        separator.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(separator, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 77, 600, -1));

        csdComLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        csdComLabel.setForeground(new java.awt.Color(88, 99, 105));
        csdComLabel.setText(language[27]);
        jPanel1.add(csdComLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 165, 240, -1));

        csdComboBox.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        csdComboBox.setForeground(new java.awt.Color(88, 99, 105));
        // The model starts from coms as built in the constructor and is rebuilt each time the list
        // opens.
        csdComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(coms));
        csdComboBox.setPreferredSize(new java.awt.Dimension(80, 21));
        csdComboBox.setUI(ColorArrowUI.createUI());
        csdComboBox.setBorder(new RoundBorder());
        csdComboBox.setRenderer(new IndentedRenderer(false));
        // Only popupMenuWillBecomeVisible does work: it rescans the ports just before the list
        // appears.
        csdComboBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }

            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                csdComboBoxPopupMenuWillBecomeVisible();
            }
        });
        jPanel1.add(csdComboBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 162, 80, -1));

        needComCheckBox.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        needComCheckBox.setForeground(new java.awt.Color(88, 99, 105));
        needComCheckBox.setText(language[139]);
        needComCheckBox.setToolTipText(language[165]);
        needComCheckBox.setOpaque(false);
        needComCheckBox.setIcon(new javax.swing.ImageIcon("pic\\uncheck.png"));
        needComCheckBox.setSelectedIcon(new javax.swing.ImageIcon("pic\\check.png"));
        jPanel1.add(needComCheckBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 195, 510, -1));

        newDevLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        newDevLabel.setForeground(new java.awt.Color(88, 99, 105));
        newDevLabel.setText(language[41]);
        newDevLabel.setVerticalAlignment(1);
        jPanel1.add(newDevLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 370, 120, 60));

        jSeparator5.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator5.setOpaque(true);
        jSeparator5.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator5, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 350, 600, -1));

        jPanel2.setOpaque(false);

        // One ButtonGroup keeps the three choices exclusive. requestRadio starts selected, which
        // matches value 1 of NEW_DEVICES_BEHAVIOUR.
        newDevMode.add(autoRadio);
        autoRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        autoRadio.setForeground(new java.awt.Color(88, 99, 105));
        autoRadio.setText(language[38]);
        autoRadio.setOpaque(false);
        autoRadio.setIcon(uncheck);
        autoRadio.setSelectedIcon(check);

        newDevMode.add(noRadio);
        noRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        noRadio.setForeground(new java.awt.Color(88, 99, 105));
        noRadio.setText(language[40]);
        noRadio.setOpaque(false);
        noRadio.setIcon(uncheck);
        noRadio.setSelectedIcon(check);

        newDevMode.add(requestRadio);
        requestRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        requestRadio.setForeground(new java.awt.Color(88, 99, 105));
        requestRadio.setSelected(true);
        requestRadio.setText(language[39]);
        requestRadio.setOpaque(false);
        requestRadio.setIcon(uncheck);
        requestRadio.setSelectedIcon(check);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(autoRadio)
                                        .addComponent(requestRadio)
                                        .addComponent(noRadio))
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(autoRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(requestRadio)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(noRadio))
        );

        jPanel1.add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 370, 160, -1));

        mainMode.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        mainMode.setForeground(new java.awt.Color(88, 99, 105));
        mainMode.setText(language[56]);
        mainMode.setOpaque(false);
        mainMode.setIcon(new javax.swing.ImageIcon("pic\\uncheck.png"));
        mainMode.setSelectedIcon(new javax.swing.ImageIcon("pic\\check.png"));
        jPanel1.add(mainMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 510, -1));

        jSeparator6.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator6.setOpaque(true);
        jSeparator6.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator6, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 460, 600, -1));

        jPanel3.setBackground(new java.awt.Color(242, 245, 236));
        jPanel3.setPreferredSize(new java.awt.Dimension(525, 175));
        // With a null layout, each child is placed by its own setBounds call.
        jPanel3.setLayout(null);

        jLabel13.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel13.setForeground(new java.awt.Color(88, 99, 105));
        jLabel13.setText(language[29]);
        jPanel3.add(jLabel13);
        jLabel13.setBounds(10, 17, 179, 15);

        jLabel15.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel15.setForeground(new java.awt.Color(88, 99, 105));
        jLabel15.setText(language[30]);
        jLabel15.setToolTipText(language[166]);
        jPanel3.add(jLabel15);
        jLabel15.setBounds(10, 53, 179, 15);

        ipRange1Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        ipRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new java.awt.Dimension(135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        ipRange1Field.addKeyListener(new ValidationAdapter(ipRange1Field, 15, "[0-9.]"));
        ipRange1Field.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(ipRange1Field);
        ipRange1Field.setBounds(200, 17, 135, 21);

        portRange1Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        portRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange1Field.setText("36001");
        portRange1Field.setToolTipText(language[166]);
        portRange1Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.addKeyListener(new ValidationAdapter(portRange1Field, 5, "[0-9]"));
        portRange1Field.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(portRange1Field);
        portRange1Field.setBounds(200, 53, 55, 21);

        jLabel26.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel26.setForeground(new java.awt.Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel3.add(jLabel26);
        jLabel26.setBounds(265, 52, 4, 15);

        portRange2Field.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        portRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        portRange2Field.setText("37000");
        portRange2Field.setToolTipText(language[166]);
        portRange2Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.addKeyListener(new ValidationAdapter(portRange2Field, 5, "[0-9]"));
        portRange2Field.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        portRange2Field.addActionListener(evt -> {});
        jPanel3.add(portRange2Field);
        portRange2Field.setBounds(280, 53, 55, 21);

        comStartLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        comStartLabel.setForeground(new java.awt.Color(88, 99, 105));
        comStartLabel.setText(language[76]);
        comStartLabel.setToolTipText(language[167]);
        jPanel3.add(comStartLabel);
        comStartLabel.setBounds(10, 89, 179, 15);

        comStartField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        comStartField.setForeground(new java.awt.Color(88, 99, 105));
        // The initial COM start comes from ParseFiles.getComStart. formComponentShown overwrites
        // it only when the stored rules carry a non-null value.
        comStartField.setText(ParseFiles.getComStart());
        comStartField.setToolTipText(language[167]);
        comStartField.setPreferredSize(new java.awt.Dimension(35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.addKeyListener(new ValidationAdapter(comStartField, 3, "[0-9]"));
        comStartField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(comStartField);
        comStartField.setBounds(200, 89, 35, 21);

        openSockLab.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        openSockLab.setForeground(new java.awt.Color(88, 99, 105));
        openSockLab.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        openSockLab.setText(language[95]);
        openSockLab.setToolTipText(language[168]);
        openSockLab.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jPanel3.add(openSockLab);
        openSockLab.setBounds(345, 10, 90, 40);

        // socketGroup keeps onStartRadio and onConnRadio exclusive; the save stores only
        // onStartRadio.isSelected().
        socketGroup.add(onStartRadio);
        onStartRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        onStartRadio.setForeground(new java.awt.Color(88, 99, 105));
        onStartRadio.setSelected(true);
        onStartRadio.setText(language[96]);
        onStartRadio.setOpaque(false);
        onStartRadio.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        onStartRadio.setIcon(uncheck);
        onStartRadio.setSelectedIcon(check);
        jPanel3.add(onStartRadio);
        onStartRadio.setBounds(445, 15, 210, 23);

        socketGroup.add(onConnRadio);
        onConnRadio.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        onConnRadio.setForeground(new java.awt.Color(88, 99, 105));
        onConnRadio.setText(language[97]);
        onConnRadio.setOpaque(false);
        onConnRadio.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        onConnRadio.setIcon(uncheck);
        onConnRadio.setSelectedIcon(check);
        jPanel3.add(onConnRadio);
        onConnRadio.setBounds(445, 35, 190, 50);

        jPanel1.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 490, 660, 130));

        jLabel14.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jLabel14.setForeground(new java.awt.Color(88, 99, 105));
        jLabel14.setText(language[91]);
        jPanel1.add(jLabel14, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 470, 390, -1));

        jSeparator7.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator7.setOpaque(true);
        jSeparator7.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator7, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 230, 600, -1));

        dbLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        dbLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbLabel.setText(language[92]);
        jPanel1.add(dbLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 250, 380, -1));

        dbHostLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        dbHostLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbHostLabel.setText(language[93]);
        jPanel1.add(dbHostLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 280, 178, -1));

        dbUserLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        dbUserLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbUserLabel.setText(language[94]);
        jPanel1.add(dbUserLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 320, 178, -1));

        dbHostField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        dbHostField.setForeground(new java.awt.Color(88, 99, 105));
        dbHostField.setText("localhost");
        dbHostField.setToolTipText("");
        dbHostField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbHostField.setUI(new RoundFieldUI());
        dbHostField.addKeyListener(new ValidationAdapter(dbHostField, 15, "[0-9.]"));
        dbHostField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbHostField, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 278, 155, -1));

        dbUserField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        dbUserField.setForeground(new java.awt.Color(88, 99, 105));
        dbUserField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbUserField.setUI(new RoundFieldUI());
        dbUserField.addKeyListener(new ValidationAdapter(dbUserField, 16, "[a-z|A-Z|0-9._]"));
        dbUserField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbUserField, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 318, 155, -1));

        dbPortLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        dbPortLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbPortLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dbPortLabel.setText(language[43]);
        dbPortLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPortLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 280, -1, -1));

        dbPortField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        dbPortField.setForeground(new java.awt.Color(88, 99, 105));
        dbPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        dbPortField.setUI(new RoundFieldUI());
        dbPortField.addKeyListener(new ValidationAdapter(dbPortField, 5, "[0-9]"));
        dbPortField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 278, 130, -1));

        dbPasswordLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        dbPasswordLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbPasswordLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        dbPasswordLabel.setText(language[61]);
        dbPasswordLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        dbPasswordLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPasswordLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 320, 80, -1));

        dbPasswordField.setText("");
        dbPasswordField.setPreferredSize(new java.awt.Dimension(100, 21));
        dbPasswordField.setUI(new RoundPassFieldUI());
        dbPasswordField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPasswordField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 318, 130, -1));

        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jPanel1.add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 370, -1, 80));

        jPanel4.setOpaque(false);
        jPanel4.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        histLab.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        histLab.setForeground(new java.awt.Color(88, 99, 105));
        histLab.setText(language[77]);
        histLab.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jPanel4.add(histLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 0, 200, 50));

        // Placeholder counts of 7. formComponentShown replaces them with stored values or with
        // DBHelper defaults.
        histDaysField.setText("7");
        histDaysField.setUI(new RoundFieldUI());
        histDaysField.addKeyListener(new ValidationAdapter(histDaysField, 3, "[0-9]"));
        histDaysField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel4.add(histDaysField, new org.netbeans.lib.awtextra.AbsoluteConstraints(193, 3, 40, 21));

        daysLab.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        daysLab.setForeground(new java.awt.Color(88, 99, 105));
        daysLab.setText(language[78]);
        jPanel4.add(daysLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(238, 6, 70, -1));

        sessLab.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        sessLab.setForeground(new java.awt.Color(88, 99, 105));
        sessLab.setText(language[79]);
        sessLab.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jPanel4.add(sessLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 44, 200, 50));

        sessDaysField.setText("7");
                sessDaysField.setUI(new RoundFieldUI());
                sessDaysField.addKeyListener(new ValidationAdapter(sessDaysField, 3, "[0-9]"));
                sessDaysField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(), javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel4.add(sessDaysField, new org.netbeans.lib.awtextra.AbsoluteConstraints(193, 47, 40, 21));

        daysLab2.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        daysLab2.setForeground(new java.awt.Color(88, 99, 105));
        daysLab2.setText(language[78]);
        jPanel4.add(daysLab2, new org.netbeans.lib.awtextra.AbsoluteConstraints(238, 50, 70, -1));

        jPanel1.add(jPanel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 370, 340, 90));

        support.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        support.setForeground(new java.awt.Color(88, 99, 105));
        support.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        support.setText(language[103]);
        support.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        support.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // The label behaves like a link: hovering darkens it and shows a hand cursor, and a click
        // opens the support page in a browser.
        support.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                supportMouseClicked();
            }

            public void mouseEntered(java.awt.event.MouseEvent evt) {
                supportMouseEntered();
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                supportMouseExited();
            }
        });
        jPanel1.add(support, new org.netbeans.lib.awtextra.AbsoluteConstraints(5, 660, 180, -1));

        // jPanel1 fills a 640x680 area. pack then sizes the frame, enlarged where needed to the
        // 640x730 minimum set above.
        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 640, 680));

        pack();
    }

    /**
     * Runs the whole save sequence. The first dialog's answer is read from the enum constant name,
     * so any name ending in YES counts as agreement. Declining reloads the stored values instead.
     */
    private void okButtonActionPerformed() {
        boolean res = new RememberConfDialog(this,true).showDialog(language[48], language[49]).name().endsWith("YES");
        if(res) {
            // A save that ends early starts the service again if it was running.
            boolean wasRunning = false;
            // The service is stopped before anything is checked. Every later exit, success or
            // failure, passes through restartService; the early exits pass wasRunning, so the
            // service ends up as it was. The 3000 ms pause sits between the stop and the port
            // checks below.
            try {
                wasRunning = ServiceControl.isRunning();
                ServiceControl.stop();
                Thread.sleep(3000);
            } catch (IOException |InterruptedException ex) {
                Logger.log(ex);
                new ErrorDialog().show(language[88], language[22],jPanel1);
            }
            // Borders are reset first, so marks left by an earlier failed save disappear before
            // the new checks.
            showValid(devicesAddressField, true);
            showValid(clientAddressField, true);
            showValid(dbHostField, true);
            showValid(dbPortField, true);
            showValid(dbUserField, true);
            showValid(histDaysField, true);
            showValid(sessDaysField, true);
            String localPort = devicesAddressField.getText();
            String clientPort = clientAddressField.getText();
            // First stage: listener ports, DB port and host, DB user and both day counts. On any
            // failure every bad field is marked and the method returns.
            if (!Validation.isPort(localPort, true) || !Validation.isPort(clientPort, true)
                    || !Validation.isPort(dbPortField.getText())
                    || !Validation.isIP(dbHostField.getText())||!Validation.isMySQLAuth(dbUserField.getText())
                    ||!Validation.isHistDays(histDaysField.getText())||!Validation.isHistDays(sessDaysField.getText())) {

                // Stays true unless a listener port passes Validation.isPort(port) but fails
                // Validation.isPort(port, true). That case gets message 136 with the port number,
                // and the general message 119 is then not shown.
                boolean binded=true;
                if(!Validation.isPort(localPort, true)) {
                    showValid(devicesAddressField, false);
                    if(Validation.isPort(localPort)) {
                        binded=false;
                        new ErrorDialog().show(language[136]+": " + localPort, language[22],jPanel1);
                    }
                }
                if(!Validation.isPort(clientPort, true)) {
                    showValid(clientAddressField, false);
                    if(Validation.isPort(clientPort)) {
                        binded=false;
                        new ErrorDialog().show(language[136]+": " + clientPort, language[22],jPanel1);
                    }
                }
                if(!Validation.isPort(dbPortField.getText())){
                    showValid(dbPortField, false);
                }
                if(!Validation.isIP(dbHostField.getText())){
                    showValid(dbHostField, false);
                }
                if(!Validation.isMySQLAuth(dbUserField.getText())) {
                    showValid(dbUserField, false);
                }
                if(!Validation.isHistDays(histDaysField.getText())) {
                    showValid(histDaysField, false);
                }
                if(!Validation.isHistDays(sessDaysField.getText())) {
                    showValid(sessDaysField, false);
                }
                if (binded) {
                    new ErrorDialog().show(language[119], language[22], jPanel1);
                }
                restartService(wasRunning);
                return;
            }
            // Second stage, reached only when the first passed: device IP, both range ends and the
            // COM start number.
            String devicesIp, portFrom, portTo, comStart;
            devicesIp = ipRange1Field.getText().trim();
            portFrom = portRange1Field.getText().trim();
            portTo = portRange2Field.getText().trim();
            comStart = comStartField.getText();
            showValid(ipRange1Field, true);
            showValid(portRange1Field, true);
            showValid(portRange2Field, true);
            showValid(comStartField, true);
            if (!Validation.isIP(devicesIp) || !Validation.isPort(portFrom) || !Validation.isPort(portTo)
                    || !Validation.isComStart(comStart)) {

                if (!Validation.isIP(devicesIp)) {
                    showValid(ipRange1Field, false);
                }
                if (!Validation.isPort(portFrom)) {
                    showValid(portRange1Field, false);
                }
                if (!Validation.isPort(portTo)) {
                    showValid(portRange2Field, false);
                }
                if (!Validation.isComStart(comStart)) {
                    showValid(comStartField, false);
                }
                new ErrorDialog().show(language[119], language[22],jPanel1);
                restartService(wasRunning);
                return;
            }
            // The range must rise strictly: 36001-37000 passes, while 37000-36001 and 37000-37000
            // get both ends marked.
            if (Integer.parseInt(portFrom) >= Integer.parseInt(portTo)) {
                showValid(portRange1Field, false);
                showValid(portRange2Field, false);
                new ErrorDialog().show(language[119], language[22],jPanel1);
                restartService(wasRunning);
                return;
            }

            // Ports inside the range that Netstat reports as blocked are listed for confirmation.
            // With five hits 36001, 36002, 36005, 36100 and 36200, the text shows "(5): 36001,
            // 36002, 36005.." followed by message 138. Declining ends the save.
            List<String> ports = checkRangePorts(portFrom, portTo, true);
            if (!ports.isEmpty()) {
                if (!new RememberConfDialog(this, true).showDialog(
                        language[25] + " (" + ports.size() + "): " + String.join(", ",
                                ports.subList(0, Math.min(ports.size(), 3))) + (ports.size() > 3 ? ".." : "")
                                + ". " + language[138], language[102]).name().endsWith("YES")
                ) {
                    restartService(wasRunning);
                    return;
                }
            }
            // The listener and DB port values are compared in pairs as text, so 5001 and 05001
            // count as different here.
            if (devicesAddressField.getText().equals(clientAddressField.getText())) {
                showValid(devicesAddressField, false);
                showValid(clientAddressField, false);
                new ErrorDialog().show(language[31], language[22],jPanel1);
                restartService(wasRunning);
                return;
            }
            if (devicesAddressField.getText().equals(dbPortField.getText())) {
                showValid(devicesAddressField, false);
                showValid(dbPortField, false);
                new ErrorDialog().show(language[31], language[22], jPanel1);
                restartService(wasRunning);
                return;
            }
            if (clientAddressField.getText().equals(dbPortField.getText())) {
                showValid(clientAddressField, false);
                showValid(dbPortField, false);
                new ErrorDialog().show(language[31], language[22], jPanel1);
                restartService(wasRunning);
                return;
            }
            // Each listener port is checked against the device range through
            // Validation.checkCrossAddress. A true result marks the port and both range ends.
            if (Validation.checkCrossAddress(devicesAddressField.getText(),portFrom, portTo)) {
                showValid(devicesAddressField, false);
                showValid(portRange1Field, false);
                showValid(portRange2Field, false);
                new ErrorDialog().show(language[31], language[22],jPanel1);
                restartService(wasRunning);
                return;
            }
            if (Validation.checkCrossAddress(clientAddressField.getText(),portFrom, portTo)) {
                showValid(clientAddressField, false);
                showValid(portRange1Field, false);
                showValid(portRange2Field, false);
                new ErrorDialog().show(language[31], language[22], jPanel1);
                restartService(wasRunning);
                return;
            }
            // The log lines carry ports, host, login and day counts; the DB password is not
            // written to the log.
            Logger.log("Saving server settings");
            Logger.log("Work as main server ? "+mainMode.isSelected()+"Port: "+devicesAddressField.getText());
            // requireNonNull throws if the combo has no selected item.
            Logger.log("Port: "+clientAddressField.getText()+" Com port: "+Objects.requireNonNull(csdComboBox.getSelectedItem()));
            Logger.log("MYSQL: IP: "+dbHostField.getText()+" Port: "+dbPortField.getText()+" Login: "+dbUserField.getText());
            Logger.log("Save data period [cmds / sess]: "+histDaysField.getText()+" / "+sessDaysField.getText());
            Logger.log("Devices: IP: "+ipRange1Field.getText()+" Ports range: "+portRange1Field.getText()
                    +" - "+portRange2Field.getText()+" Start Com port: "+comStartField.getText());
            // loggers.ini is replaced with one line, 1 or 0, and Tray.logToFile is set to match in
            // the same step.
            try (OutputStream os = new FileOutputStream(ParseFiles.getServerAppDir() + "config\\loggers.ini");
                 PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                         os, StandardCharsets.UTF_8))) {

                if(loggers.isSelected()) {
                    pw.println("1");
                    Tray.logToFile = true;
                } else {
                    Tray.logToFile = false;
                    pw.println("0");
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }

            String deviceLocalComPort = "";
            // Index 0 is the blank entry. It is stored as an empty string, which
            // formComponentShown maps back to index 0.
            if (csdComboBox.getSelectedIndex() != 0) deviceLocalComPort = csdComboBox.getSelectedItem().toString();

            // Stored codes are 0 for auto, 1 for request (the default) and 2 for no.
            // formComponentShown maps them back by the same numbers.
            int newDevicesBehaviour = 1;
            if(autoRadio.isSelected()) {
                newDevicesBehaviour = 0;
            }
            else if(noRadio.isSelected()) {
                newDevicesBehaviour = 2;
            }

            needCheckCom = needComCheckBox.isSelected();

            // The warn settings are copied into a LinkedList before the first element is replaced
            // with 1 or 0, so the list returned by getWarnSettings is not written to.
            if (ParseFiles.isCanWarning()) {
                List<String> sets = new LinkedList<>(ParseFiles.getWarnSettings());
                sets.set(0, isMonitoring.isSelected() ? "1" : "0");
                ParseFiles.setWarnSettings(sets);
            }

            // The file is written from a fresh Properties object, so it ends up holding only these
            // seven keys. LOCAL_ADDRESS is always empty and CLIENT_ADDRESS is always 0.0.0.0.
            String mainConfigPath = ParseFiles.getServerAppDir() + "config\\mainConfig.properties";
            try (OutputStream out = new FileOutputStream(mainConfigPath)) {
                Properties properties = new Properties();

                properties.setProperty("LOCAL_ADDRESS", "");
                properties.setProperty("LOCAL_PORT", localPort);
                properties.setProperty("CLIENT_ADDRESS", "0.0.0.0");
                properties.setProperty("CLIENT_PORT", clientPort);
                properties.setProperty("DEVICE_LOCAL_COM_PORT", deviceLocalComPort);
                properties.setProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", String.valueOf(needCheckCom));

                properties.setProperty("NEW_DEVICES_BEHAVIOUR", String.valueOf(newDevicesBehaviour));
                properties.store(out, null);
            } catch (IOException e) {
                Logger.log(e);
            }
            // config.properties is likewise rewritten with the single key mode, set to main or
            // secondary.
            Properties prop = new Properties();
            if (mainMode.isSelected()) {
                prop.setProperty("mode", "main");
            } else prop.setProperty("mode", "secondary");
            try (OutputStream propOut = new FileOutputStream (ParseFiles.getServerAppDir() +
                        "config.properties")) {
                prop.store(propOut, null);
            } catch (IOException e) {
                Logger.log(e);
            }

            // Rules go back through ParseFiles. formComponentShown reads them via getRules, with
            // the IP at index 0, the range ends at 2 and 3 and the COM start at 4.
            ParseFiles.rememberRulesSettings(devicesIp, devicesIp, portFrom, portTo, comStart);
            ParseFiles.rememberDbParams(dbHostField.getText(), dbPortField.getText(),
                    dbUserField.getText(), new String(dbPasswordField.getPassword()));
            ParseFiles.rememberSocketsOnStart(onStartRadio.isSelected());

            // Day counts are saved as settings before the database is touched, so they are stored
            // even when the connection below fails.
            ParseFiles.rememberSetting("histDays", histDaysField.getText());
            ParseFiles.rememberSetting("sessDays", sessDaysField.getText());

            Logger.log(language[51]);

            // A connection failure returns before the window is hidden; the service starts again
            // only if it was running.
            // Message 134 is used for an I/O error, 133 for an SQL error.
            try {
                // Tray.dbParams is refreshed after rememberDbParams, so it holds the values just
                // saved.
                Tray.dbParams = ParseFiles.getDbParams();
                DBHelper.connectMySqlDb(dbHostField.getText(), dbPortField.getText(),
                        dbUserField.getText(), new String(dbPasswordField.getPassword()), true);
            } catch (IOException | SQLException e) {
                Logger.log(e);
                new ErrorDialog().show(language[50] + ". " + language[e instanceof IOException ? 134 : 133],
                        language[102]);
                restartService(wasRunning);
                return;
            }
            // Without a live connection, the new day counts are stored in Tray and the method
            // returns. The window stays open and the service starts again only if it was running.
            if (!DBHelper.isConnected()) {
                Tray.newHistDaysVal = Integer.parseInt(histDaysField.getText());
                Tray.newSessDaysVal = Integer.parseInt(sessDaysField.getText());
                restartService(wasRunning);
                return;
            }
            // The scheduler is switched on if needed, and both day counts are passed to
            // DBHelper.updHistDays and updSessDays. When turnOnSchedulerIfOff returns true,
            // message 51 is queued with invokeLater, so it shows after this handler has finished.
            try {
                boolean sched = DBHelper.turnOnSchedulerIfOff();
                DBHelper.updHistDays(Integer.parseInt(histDaysField.getText()));
                DBHelper.updSessDays(Integer.parseInt(sessDaysField.getText()));
                if (sched) {
                    SwingUtilities.invokeLater(() -> new RememberMessageDialog().centerShow(
                            language[51], language[102]));
                }
            } catch (SQLException ex) {
                // As with no connection, the counts are kept in Tray and the window stays open.
                Logger.log(ex);
                Tray.newHistDaysVal = Integer.parseInt(histDaysField.getText());
                Tray.newSessDaysVal = Integer.parseInt(sessDaysField.getText());
                new ErrorDialog().show(language[50], language[22]);
                restartService(wasRunning);
                return;
            }
            // The window is hidden only after every database step has succeeded; the COM check
            // follows.
            setVisible(false);
            // res is still true from the first dialog, so the service is started at the end
            // whatever wasRunning was. Only a failed COM check asks again, and declining that
            // dialog leaves the service stopped. Message 136 must contain a space, since the text
            // after its first space is used.
            if (!deviceLocalComPort.isEmpty() && needCheckCom
                    && !ComPortChecker.checkComPort(deviceLocalComPort, false)) {
                res = new RememberConfDialog(this, true).showDialog(
                        language[137] + " " + language[136].split(" ", 2)[1] + ". " + language[138],
                        language[10]).name().endsWith("YES");
            }
            restartService(res);
        } else {
            // Declining the first dialog discards the edits by reloading the stored values.
            formComponentShown();
        }
    }

    /**
     * Starts the service that the save stopped, when start is true: at the end of the save, or when
     * the save ends early and the service was running before.
     */
    private void restartService(boolean start) {
        // On failure the error is logged and message 87 is shown; the caller carries on either
        // way.
        if (start) {
            try {
                ServiceControl.start();
            } catch (IOException e) {
                Logger.log(e);
                new ErrorDialog().show(language[87], language[22], jPanel1);
            }
        }
    }

    /**
     * Checks the two stored listener ports, not the fields. It returns the label text of each port
     * that fails Validation.isPort(port, true); an empty list means both passed.
     */
    public List<String> checkSystemPorts() {
        List<String> props = ParseFiles.getProperties();
        List<String> list = new ArrayList<>();

        if (!Validation.isPort(props.get(0), true)) {
            list.add(language[3]);
        }
        if (!Validation.isPort(props.get(1), true)) {
            list.add(language[4]);
        }

        return list;
    }

    /**
     * Checks the stored range. Returns null, not an empty list, when no rules are stored. If the
     * running state cannot be read, bind stays true.
     */
    public List<String> checkRangePorts() {
        String[] rules = ParseFiles.getRules();
        if (rules == null) return null;

        boolean bind = true;
        try {
            bind = ServiceControl.isRunning();
        } catch (IOException e) {
            Logger.log(e);
        }
        return checkRangePorts(rules[2], rules[3], bind);
    }

    /**
     * Returns the ports in the inclusive range that Netstat reports as blocked for the IP in
     * ipRange1Field, sorted ascending as strings. The service PID is passed only when bind is
     * true, otherwise an empty string. Blocked ports 36010, 5001 and 36002 with range 36001-37000
     * give [36002, 36010]. An invalid bound gives an empty list.
     */
    public List<String> checkRangePorts(String portFrom, String portTo,boolean bind) {

        List<String> ports = new ArrayList<>();

        if (Validation.isPort(String.valueOf(portFrom))
                && Validation.isPort(String.valueOf(portTo))
                ) {
            int p1 = Integer.parseInt(portFrom);
            int p2 = Integer.parseInt(portTo);
            return Netstat.getBlockedPorts(ipRange1Field.getText(),
                	bind ? ParseFiles.getServicePid() : "")
                    .stream().filter(p -> p1 <= p && p <= p2).sorted().map(String::valueOf)
                    .collect(Collectors.toList());
        }
        return ports;
    }

    /**
     * Hides without saving; the next showing reloads the stored values.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Copies the stored settings into every control, on every showing and after a declined save.
     * getProperties is read by position: 0 local port, 1 client port, 2 COM port, 3 new-device
     * code, 4 COM check flag.
     */
    private void formComponentShown() {
        List<String> properties = ParseFiles.getProperties();

        String localPort = properties.get(0);
        String clientPort = properties.get(1);
        String deviceLocalComPort = properties.get(2);
        String newDevicesBehaviour = properties.get(3);
        needCheckCom = Boolean.parseBoolean(properties.get(4));

        devicesAddressField.setText(localPort);
        clientAddressField.setText(clientPort);
        // An empty stored port selects the blank entry. For a port not in the current model,
        // JComboBox.setSelectedItem leaves the selection unchanged, because the combo is not
        // editable.
        if (deviceLocalComPort.isEmpty()) {
            csdComboBox.setSelectedIndex(0);
        } else {
            csdComboBox.setSelectedItem(deviceLocalComPort);
        }
        needComCheckBox.setSelected(needCheckCom);
        needCheckPorts.setSelected(true);
        // A non-numeric code throws NumberFormatException; an unknown number leaves the radios as
        // they are.
        switch (Integer.parseInt(newDevicesBehaviour)) {
        	case 0:
        		autoRadio.setSelected(true);//[0] auto
        		break;
        	case 1:
        		requestRadio.setSelected(true);//[1] request
        		break;
        	case 2:
        		noRadio.setSelected(true);//[2]disabled
        		break;
        	default:
        		break;
        }

        mainMode.setSelected(ParseFiles.getMainMode());
        if(ParseFiles.openSocketsOnStart()) {
            onStartRadio.setSelected(true);
        } else
            onConnRadio.setSelected(true);

        // Without stored DB parameters, the fields get fixed defaults for host, port, user and
        // password.
        String[] db = ParseFiles.getDbParams();
        if (db != null) {
            dbHostField.setText(db[0]);
            dbPortField.setText(db[1]);
            dbUserField.setText(db[2]);
            dbPasswordField.setText(db[3]);
        } else {
            dbHostField.setText("127.0.0.1");
            dbPortField.setText("3306");
            dbUserField.setText("admin");
            dbPasswordField.setText("CHANGE_ME");
        }

        if (ParseFiles.isCanWarning()) {
            isMonitoring.setSelected(ParseFiles.getWarnSettings().get(0).equals("1"));
        }

        loggers.setSelected(ParseFiles.initLogging());

        // A missing setting falls back to DBHelper's default day count.
        String histDays = ParseFiles.getSetting("histDays");
        if (histDays == null) {
            histDays = DBHelper.defHistDays + "";
        }
        histDaysField.setText(histDays);

        String sessDays = ParseFiles.getSetting("sessDays");
        if (sessDays == null) {
            sessDays = DBHelper.defSessDays + "";
        }
        sessDaysField.setText(sessDays);

        // Every border, including the password field's, is reset, so a reopened window shows no
        // marks from an earlier failed save.
        showValid(devicesAddressField, true);
        showValid(clientAddressField, true);
        showValid(dbHostField, true);
        showValid(dbPortField, true);
        showValid(dbUserField, true);
        showValid(dbPasswordField, true);
        showValid(histDaysField, true);
        showValid(sessDaysField, true);

        showValid(ipRange1Field, true);
        showValid(portRange1Field, true);
        showValid(portRange2Field, true);
        showValid(comStartField, true);
        String[] rules = ParseFiles.getRules();
        if (rules == null) {
            // Defaults when no rules are stored: empty IP, range 36001-37000 and COM start 40.
            // Index 1 is not shown in any field.
            rules = new String[]{"", "", "36001", "37000", "40"};
        }

        ipRange1Field.setText(rules[0]);
        portRange1Field.setText(rules[2]);
        portRange2Field.setText(rules[3]);
        // A null COM start keeps the field's current text.
        if (rules[4] != null) comStartField.setText(rules[4]);
    }

    /**
     * A new DefaultComboBoxModel selects its first entry, the blank one. The previous choice is
     * selected again when it is still listed.
     */
    private void csdComboBoxPopupMenuWillBecomeVisible() {
        Object previous = csdComboBox.getSelectedItem();
        setComs();
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));
        csdComboBox.setSelectedItem(previous);
    }

    /**
     * Lists serial ports through the gnu.io CommPortIdentifier enumeration, leaving out every port
     * number that appears in a pair from Com0Com.getComPairs. If the pairs cannot be read, the
     * error is logged and no port is left out.
     */
    public void setComs() {
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
        Set<Integer> virtualComs = new HashSet<>();
        try {
            Com0Com.getComPairs().forEach(pair -> {
                virtualComs.add(pair.com0);
                virtualComs.add(pair.com1);
            });
        } catch (IOException e) {
            Logger.log(e);
        }
        while ( portEnum.hasMoreElements() ) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
            if(portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL &&
                    !virtualComs.contains(Integer.parseInt(portIdentifier.getName().substring(3)))) {
                comPorts.add(portIdentifier.getName());
            }
        }
        // Slot 0 holds the blank entry: ports COM3 and COM7 give [" ", "COM3", "COM7"], and with
        // no ports the array holds only the blank.
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
    }
    /**
     * Opens the support contact page in the system browser through BareBonesBrowserLaunch.
     */
    private void supportMouseClicked() {
        BareBonesBrowserLaunch.openURL("https://support.example/contact/");
    }

    /**
     * Darker text and a hand cursor mark the label as clickable; supportMouseExited restores both.
     */
    private void supportMouseEntered() {
        support.setForeground(new java.awt.Color(58, 69, 75));
        support.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    }


    private void supportMouseExited() {
        support.setForeground(new java.awt.Color(88, 99, 105));
        support.setCursor(defaultCursor);
    }
    /**
     * Each character c becomes (char)((c - 1072) + 1072). The two constants cancel, so 'A' (65)
     * goes to -1007 and back to 65, and the result has the same characters as text. A null text
     * throws.
     */
    public static String toRuUnicode(String text) {
        char[] chars = text.toCharArray();
        char[] result = new char[chars.length];
        for(int i = 0; i < chars.length; i++) {
            result[i] = (char) ((chars[i] - 1072) + 1072);
        }
        return new String(result);
    }

    /**
     * Switches the interface language at run time. selectedLang and the array are updated, then
     * this frame, the Tray menu and tooltip, and the shared dialogs are relabelled. The choice is
     * not written to selected.ini here. Entries beyond the new file's last line keep their old
     * text.
     */
    public void setLanguage(String lang) {
        selectedLang=lang;
        String fileName="lang\\"+lang+".ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            for (int i = 0; i < language.length&&line!=null; line=br.readLine(), i++) {
                String[] parts = line.trim().split(" ", 2);
                language[i] = parts.length > 1 ? parts[1] : "";
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        setTitle(language[2]);
        // Tray.tray and its dialogs must already exist, since the calls below use them directly.
        Tray.tray.authErrorDialog.errLabel.setText(language[45] + ":");
        Tray.tray.langFrame.setTitle(language[0]);
        support.setText(language[103]);
        mainMode.setText(language[56]);
        cancelButton.setText(language[6]);
        isMonitoring.setText(language[146]);
        okButton.setText(language[5]);
        devicesAddressLabel.setText(language[3]);
        devicesAddressLabel.setToolTipText(language[163]);
        devicesAddressField.setToolTipText(language[163]);
        clientAddressLabel.setText(language[4]);
        clientAddressLabel.setToolTipText(language[164]);
        clientAddressField.setToolTipText(language[164]);
        // Labels go to popup positions 0, 2 and so on up to 18, so the item order in Tray.popup
        // must match these indices.
        Tray.popup.getItem(0).setLabel(toRuUnicode(language[160] + " " + ParseFiles.getServerVersion()));
        Tray.popup.getItem(2).setLabel(toRuUnicode(language[2]));
        Tray.popup.getItem(4).setLabel("Email " + toRuUnicode(language[2]));
        Tray.popup.getItem(6).setLabel(toRuUnicode(language[0]));
        Tray.popup.getItem(8).setLabel(toRuUnicode(language[57]));
        Tray.popup.getItem(10).setLabel(toRuUnicode(language[104]));
        Tray.popup.getItem(12).setLabel(toRuUnicode(language[98]));
        try{
        	// Position 14 shows message 89 while the service runs and message 90 otherwise; it
        	// also shows 90 when the state cannot be read.
        	Tray.popup.getItem(14).setLabel(toRuUnicode(ServiceControl.isRunning() ? language[89] : language[90]));
        } catch (IOException e) {
        	Tray.popup.getItem(14).setLabel(toRuUnicode(language[90]));
        }
        Tray.popup.getItem(16).setLabel(toRuUnicode(language[12]));
        Tray.popup.getItem(18).setLabel(toRuUnicode(language[1]));
        // The help text is rebuilt only while the dialog is showing. @1 and @3 become the server
        // version, with dots turned into underscores for @3, and @2 becomes a fixed value.
        if (Tray.helpDialog.isShowing()) {
            Tray.helpDialog.show(language[158].replaceAll("@1", ParseFiles.getServerVersion())
                    .replace("@2", "20230120").replace("@3", ParseFiles.getServerVersion().replace(".", "_")),
                    language[159]);
        }
        // The status dialog is hidden rather than given new text here.
        Tray.tray.statusDialog.setVisible(false);
        Tray.trayIcon.setToolTip(language[160] + " " + ParseFiles.getServerVersion());
        jLabel13.setText(language[29]);
        jLabel13.setToolTipText(language[166]);
        jLabel15.setText(language[30]);
        jLabel15.setToolTipText(language[166]);
        portRange1Field.setToolTipText(language[166]);
        portRange2Field.setToolTipText(language[166]);
        comStartLabel.setText(language[76]);
        comStartLabel.setToolTipText(language[167]);
        comStartField.setToolTipText((language[167]));
        csdComLabel.setText(language[27]);
        newDevLabel.setText(language[41]);
        autoRadio.setText(language[38]);
        requestRadio.setText(language[39]);
        noRadio.setText(language[40]);
        jLabel14.setText(language[91]);
        jLabel14.setToolTipText(language[166]);
        RememberConfDialog.confOk.setText(language[7]);
        RememberConfDialog.confCancel.setText(language[8]);
        ErrorDialog.errOk.setText(language[5]);
        // The license dialog's components are static and may not exist yet; licenseOk serves as
        // the test for all four.
        if(LicenseDialog.licenseOk != null) {
            LicenseDialog.licenseOk.setText(language[53]);
            LicenseDialog.licenseCancel.setText(language[6]);
            LicenseDialog.licenseBox.setText(language[52]);
            LicenseDialog.licensePane.setText(LicenseDialog.getLicenseText());
        }
        // The other frames receive the whole array and pick their own entries.
        Tray.tray.passDialog.setLanguage(language, language[58]);
        Tray.tray.usersFrame.setLanguage(language);
        Tray.tray.dbFrame.setLanguage(language);
        Tray.tray.mailFrame.setLanguage();
        dbLabel.setText(language[92]);
        dbHostLabel.setText(language[93]);
        dbUserLabel.setText(language[94]);
        dbPasswordLabel.setText(language[61]);
        dbPortLabel.setText(language[43]);
        openSockLab.setText(language[95]);
        openSockLab.setToolTipText(language[168]);
        onStartRadio.setText(language[96]);
        onConnRadio.setText(language[97]);
        loggers.setText(language[111]);
        loggers.setToolTipText(language[169]);
        histLab.setText(language[77]);
        sessLab.setText(language[79]);
        daysLab.setText(language[78]);
        daysLab2.setText(language[78]);
        needComCheckBox.setText(language[139]);
        needComCheckBox.setToolTipText(language[165]);
    }

    /**
     * Marks a component as valid or invalid by swapping its border. A failed cast to JComboBox
     * tells plain components from combos. Text components get a compound border with padding, and
     * combos get a bare border. The valid borders match those set in initComponents, so valid
     * fields look as they did at start.
     */
    protected static void showValid(JComponent c, boolean valid) {
        boolean combo=true;
        try {
            JComboBox<?> box = (JComboBox<?>)c;
        } catch (Exception e) {
            combo=false;
        }
        if (!valid) {
            if(!combo)
                c.setBorder(BorderFactory.createCompoundBorder(new InvalidBorder(),
                        BorderFactory.createEmptyBorder(4, 4, 4, 4)));
            else
                c.setBorder(new InvalidBorder(true));

        } else {
            if(!combo)
                c.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            else
                c.setBorder(new RoundBorder());
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JRadioButton autoRadio;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField clientAddressField;
    private javax.swing.JLabel clientAddressLabel;
    /**
     * comStartLabel and jLabel13 to jLabel15 are static, so all instances share them and each
     * initComponents call reassigns them; setLanguage relabels the current ones.
     */
    public static javax.swing.JLabel comStartLabel;
    private javax.swing.JTextField comStartField;
    private javax.swing.JLabel csdComLabel;
    /**
     * Holds the coms entries; the model is rebuilt whenever its list opens.
     */
    private javax.swing.JComboBox<String> csdComboBox;
    private javax.swing.JCheckBox needComCheckBox;
    private javax.swing.JCheckBox needCheckPorts;
    private javax.swing.JCheckBox isMonitoring;
    private javax.swing.JLabel daysLab;
    private javax.swing.JLabel daysLab2;
    private javax.swing.JTextField dbHostField;
    private javax.swing.JLabel dbHostLabel;
    private javax.swing.JLabel dbLabel;
    private javax.swing.JPasswordField dbPasswordField;
    private javax.swing.JLabel dbPasswordLabel;
    private javax.swing.JTextField dbPortField;
    private javax.swing.JLabel dbPortLabel;
    private javax.swing.JTextField dbUserField;
    private javax.swing.JLabel dbUserLabel;
    private javax.swing.JTextField devicesAddressField;
    private javax.swing.JLabel devicesAddressLabel;
    private javax.swing.JTextField histDaysField;
    private javax.swing.JTextField sessDaysField;
    private javax.swing.JLabel histLab;
    private javax.swing.JLabel sessLab;
    private javax.swing.JTextField ipRange1Field;
    /**
     * Static like comStartLabel; setLanguage sets this label's text and tooltip.
     */
    public static javax.swing.JLabel jLabel13;
    public static javax.swing.JLabel jLabel14;
    public static javax.swing.JLabel jLabel15;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JCheckBox loggers;
    private javax.swing.JCheckBox mainMode;
    private javax.swing.JRadioButton noRadio;
    private javax.swing.JLabel newDevLabel;
    private javax.swing.JLabel openSockLab;
    private javax.swing.JRadioButton onConnRadio;
    private javax.swing.JRadioButton onStartRadio;
    private javax.swing.JTextField portRange1Field;
    private javax.swing.JTextField portRange2Field;
    private javax.swing.JRadioButton requestRadio;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel support;
    private static final ImageIcon uncheck = new ImageIcon("pic\\radio.png");
    private static final ImageIcon check = new ImageIcon("pic\\radioChecked.png");
    /**
     * Filled by loadIcons and passed to setIconImages. It is public and static, so other windows
     * can use the same images.
     */
    public static ArrayList<BufferedImage> windowIcons = new ArrayList<>();
    // End of variables declaration
    public static final Color lButStartCol=new Color(250,250,250);
    /**
     * End colour of the gradient on the OK and Cancel buttons; lButStartCol is the start colour.
     */
    public static final Color lButEndCol=new Color(210,210,210);
}
