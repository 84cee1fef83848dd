package clientapp;

import channelserver.Device;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.AbstractFrame;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.DeliveryPanel;
import gui.DescriptionCellEditor;
import gui.SavePassDialog;
import gui.ShowColumnsDialog;
import gui.Translatable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import jxl.write.WriteException;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reports.WriteExcel;

import ui.CheckboxRenderer;
import ui.ComboboxRenderer;
import ui.ConfirmDialog;
import ui.CustomTabbedPaneUI;
import ui.DateField;
import ui.GradientButton;
import ui.InvalidBorder;
import ui.MyScrollBarUI;

import utils.CommonUtils;
import utils.LaunchController;
import utils.Logger;
import utils.Pair;
import utils.PasswordUtils;
import utils.ServerSettings;
import utils.Validation;

import gui.RoundBorder;

/**
 * The client's main window: the login panel, the devices, reports, new devices, delivery and
 * options tabs, and, for a terminal-mode server, the monitoring tab.
 */
public class MainWindow extends AbstractFrame {

    public static MainWindow mw;

    // texts, pictures and look
    public static String[] language = new String[475];
    public static String selectedLang = "русский";
    public static String[] languages = new String[0];
    public static ImageIcon[] languagePics = new ImageIcon[0];
    public static ListCellRenderer<? super String> rend;
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static final Color lButStartCol = new Color(250, 250, 250);
    public static final Color lButEndCol = new Color(210, 210, 210);
    public static Icon checked, unchecked, radio, radioChecked;
    public static Image logo;
    public static List<? extends Image> windowIcons = new ArrayList<>();

    // connection and server
    public static InetAddress IP;
    public static Integer PORT;
    public static String user_name = "";
    public static ServerSettings serverSettings = new ServerSettings();
    public static boolean mainMode = false;
    public static boolean serv64 = false;
    public static boolean gpios = false;
    public static int seconds = 10;
    public static long moveToMainScreenTime = 0;
    private static boolean addModemRight = false;
    private static boolean delEnabledRight = false;
    private static boolean refreshStarted = false;
    private static List<String> shownColumns = new ArrayList<>();

    // tabs, tables and panels
    public static JTabbedPane jTabbedPane1;
    public static JTable devicesTable;
    public static JTable newDevsTable;
    public static JTable remoteReportTable;
    public static JTable devicesReportTable;
    public static JTable gprsTable;
    private static JTable setComProgressTable;
    public static JScrollPane jScrollPane1;
    public static JScrollPane jScrollPane3;
    public static JPanel newDevsPanel;
    public static JPanel loginPanel;
    public static JPopupMenu deviceActionsPopup;
    public static JLabel curLabel;
    public static JLabel noIrzConnLabel;
    public static JLabel noConnLabel;
    public static JLabel delSetSavedLabel;
    public static JLabel smsProgrIcon;
    public static JLabel smsProgrLabel;
    public static JComponent allWarnings;
    public static JComponent warnRadio;
    public static JCheckBox enableGpioStateListener;
    public JComponent servSetTab;
    public JComponent deliveryPanel;
    public JComponent servDelTab;

    // dialogs
    public static JDialog changeDialog;
    public static JDialog confirmDialog;
    public static JDialog remoteDialog;
    public static JDialog devicesReportDialog;
    public static JDialog gprsReportDialog;
    private static JDialog settingsProgressDialog;
    public static CommandsReportDialog crd;
    public static CommandsReportDialog crdg;
    public static JFileChooser saveConfigFileChooser;
    public static Map<String, File> saveLoadedSettings = new HashMap<>();
    private static SavePassDialog savePassDialog;
    private static ShowColumnsDialog showColumnsDialog;

    private final CardLayout cards = new CardLayout();
    private final JPanel root = new JPanel(cards);
    private DeliveryPanel monitoringPanel;
    private JLabel headerLabel;
    private JComboBox<String> langBox;
    private boolean langBoxFilling = false;
    // login panel
    private JComboBox<String> serverBox;
    private JTextField serverNameField;
    private JTextField ipField;
    private JTextField portField;
    private JTextField loginField;
    private JPasswordField passField;
    private JButton connectButton;
    private JButton saveAccountButton;
    private JButton removeAccountButton;
    private final JLabel[] loginLabels = new JLabel[5];
    private JLabel loginTitle;
    // devices tab
    private JTextField searchField;
    private JButton searchButton;
    private JButton searchSetButton;
    private JButton columnsButton;
    private JButton passButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton excelButton;
    private JButton logoutButton;
    private final JMenuItem[] popupItems = new JMenuItem[5];
    private final javax.swing.JMenu commandsMenu = new javax.swing.JMenu();
    private final List<JMenuItem> commandItems = new ArrayList<>();
    private final JMenuItem[] jobItems = new JMenuItem[5];
    // new devices tab
    private JButton approveAllButton;
    private JButton rejectAllButton;
    // reports tab
    private DateField fromDate;
    private DateField tillDate;
    private JLabel fromLabel;
    private JLabel tillLabel;
    private JLabel reportImeiLabel;
    private final List<JRadioButton> reportRadios = new ArrayList<>();
    private JButton reportButton;
    // delivery settings tab
    private final JCheckBox smsDelCheck = new JCheckBox();
    private final JTextField smsNumbersField = new JTextField();
    private final JTextField smsWindowField = new JTextField();
    private final JCheckBox mailDelCheck = new JCheckBox();
    private final JTextField mailsField = new JTextField();
    private final JTextField mailWindowField = new JTextField();
    private final JCheckBox onlineCheck = new JCheckBox();
    private final JTextField waitField = new JTextField();
    private final JLabel[] delLabels = new JLabel[5];
    private JButton saveDelButton;
    // options tab
    private final JCheckBox loggersCheck = new JCheckBox();
    private final JCheckBox actualCheck = new JCheckBox();
    private final JTextField actualDaysField = new JTextField();
    private final JCheckBox indicationCheck = new JCheckBox();
    private final JTextField indicationTimerField = new JTextField();
    private JButton saveOptionsButton;
    private JButton remoteExcelButton;
    private JButton devicesExcelButton;
    private JButton gprsExcelButton;

    /**
     * Starts the client: texts and pictures, the per-user folder, the single-instance check, the
     * licence, the window, the background threads; then the user logs in.
     */
    public static void main(String[] args) {
        Logger.setProgram(Logger.Program.CLIENT);
        Writables.getDispatcherAppDir();
        ParseFiles.initLogging();
        LaunchController.control(ParseFiles::getPid, ParseFiles::setPid);
        loadLook();
        selectedLang = readSelectedLang();
        parseLanguage(selectedLang);
        fillLangs();
        ParseFiles.getActual();
        ParseFiles.getExtraSet();
        gpios = ParseFiles.getGpioStateNotification();
        seconds = ParseFiles.getIndicationTimer();
        if (ParseFiles.getColumnsShown().isEmpty()) {
            ParseFiles.rememberColumnsShow(new ArrayList<>(Arrays.asList(ShowColumnsDialog.KEYS)));
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                if (ParseFiles.askLicense()) {
                    new LicenseDialog((Frame) null, true).setVisible(true);
                }
                mw = new MainWindow();
                mw.setVisible(true);
            });
        } catch (Exception e) {
            Logger.log(StandardError.SYSTEM, e);
            System.exit(1);
        }
        new HostConnection().start();
        new CheckNewPassThread().start();
        DBHelper.RefreshCommands.startListenGpioAndAdcData();
        DBHelper.RefreshCommands.startListenSmsUssdData();
    }

    private static void loadLook() {
        checked = new ImageIcon(pic("check.png"));
        unchecked = new ImageIcon(pic("uncheck.png"));
        radio = new ImageIcon(pic("radio.png"));
        radioChecked = new ImageIcon(pic("radioChecked.png"));
        logo = new ImageIcon(pic("icon40.png")).getImage();
        windowIcons = List.of(new ImageIcon(pic("icon20.png")).getImage(), logo);
    }

    private static String pic(String name) {
        return "pic" + File.separatorChar + name;
    }

    /**
     * The first line of lang/selected.ini in the per-user folder; russian when there is none.
     */
    private static String readSelectedLang() {
        File f = new File(Writables.getDispatcherAppDirPath() + "lang" + File.separatorChar + "selected.ini");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String s = br.readLine();
            return s == null || s.trim().isEmpty() ? "русский" : s.trim();
        } catch (IOException e) {
            return "русский";
        }
    }

    /**
     * Loads lang/&lt;lang&gt;.ini, one "N text" line per entry; a missing language falls back to
     * russian.
     */
    public static void parseLanguage(String lang) {
        File f = new File("lang" + File.separatorChar + lang + ".ini");
        if (!f.exists()) {
            lang = "русский";
            f = new File("lang" + File.separatorChar + lang + ".ini");
        }
        List<String> texts = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] kv = line.split(" ", 2);
                texts.add(kv.length > 1 ? kv[1] : "");
            }
        } catch (IOException e) {
            Logger.log(StandardError.FILE, e);
        }
        String[] loaded = new String[Math.max(language.length, texts.size())];
        Arrays.fill(loaded, "");
        for (int i = 0; i < texts.size(); i++) {
            loaded[i] = texts.get(i);
        }
        language = loaded;
        selectedLang = lang;
    }

    /**
     * Lists the languages of lang/, the current one first, with their flags.
     */
    public static void fillLangs() {
        List<String> names = new ArrayList<>();
        File[] files = new File("lang").listFiles((dir, name) -> name.endsWith(".ini") && !name.equals("selected.ini"));
        if (files != null) {
            Arrays.stream(files).map(f -> f.getName().substring(0, f.getName().length() - 4)).sorted().forEach(names::add);
        }
        names.remove(selectedLang);
        names.add(0, selectedLang);
        languages = names.toArray(new String[0]);
        languagePics = names.stream().map(n -> new ImageIcon(pic(n + ".png"))).toArray(ImageIcon[]::new);
        rend = new ComboboxRenderer(languagePics, languages);
    }

    public MainWindow() {
        initComponents();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
    }

    @SuppressWarnings("serial")
    private void initComponents() {
        setTitle(language[0]);
        setIconImages(windowIcons);
        setMinimumSize(new Dimension(1200, 720));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel header = new JPanel(new AbsoluteLayout());
        header.setBackground(new Color(17, 79, 143));
        header.setPreferredSize(new Dimension(1200, 40));
        headerLabel = new JLabel();
        initLabel(headerLabel, "");
        headerLabel.setForeground(Color.WHITE);
        headerLabel.setIcon(new ImageIcon(logo));
        header.add(headerLabel, new AbsoluteConstraints(10, 0, 700, 40));
        langBox = new JComboBox<>();
        initStringCombo(langBox, languages);
        langBox.setRenderer(rend);
        langBox.addActionListener(e -> {
            if (!langBoxFilling && langBox.getSelectedItem() != null && !langBox.getSelectedItem().equals(selectedLang)) {
                changeLanguage(langBox.getSelectedItem().toString());
            }
        });
        header.add(langBox, new AbsoluteConstraints(1040, 9, 130, 22));
        getContentPane().add(header, BorderLayout.NORTH);

        root.add(buildLoginPanel(), "login");
        root.add(buildMainPanel(), "main");
        getContentPane().add(root, BorderLayout.CENTER);

        confirmDialog = new ConfirmDialog(this, true);
        saveConfigFileChooser = new JFileChooser();
        buildReportDialogs();
        savePassDialog = new SavePassDialog(this, true);
        showColumnsDialog = new ShowColumnsDialog(this, true);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                monitoringPanel.setInnerLocation(getWidth());
            }
        });
        setLanguage(language);
        cards.show(root, "login");
        pack();
        setLocationRelativeTo(null);
    }

    private JPanel buildLoginPanel() {
        loginPanel = new JPanel(new AbsoluteLayout());
        loginPanel.setBackground(new Color(242, 245, 236));
        loginTitle = new JLabel();
        initLabel(loginTitle, "");
        loginPanel.add(loginTitle, new AbsoluteConstraints(380, 60, 440, 24));
        serverBox = new JComboBox<>();
        initStringCombo(serverBox, new String[0]);
        serverBox.addActionListener(e -> accountChosen());
        loginPanel.add(serverBox, new AbsoluteConstraints(540, 100, 280, 24));
        serverNameField = new JTextField();
        ipField = new JTextField();
        portField = new JTextField();
        loginField = new JTextField();
        passField = new JPasswordField();
        JTextField[] fields = {serverNameField, ipField, portField, loginField, passField};
        for (int i = 0; i < fields.length; i++) {
            loginLabels[i] = new JLabel();
            initLabel(loginLabels[i], "");
            loginPanel.add(loginLabels[i], new AbsoluteConstraints(380, 140 + i * 35, 150, 20));
            initTextField(fields[i], "");
            loginPanel.add(fields[i], new AbsoluteConstraints(540, 138 + i * 35, 280, 24));
        }
        portField.addKeyListener(new utils.ValidationAdapter(portField, 5, "[0-9]"));
        connectButton = loginButton(e -> connect(), 380);
        saveAccountButton = loginButton(e -> saveAccount(), 530);
        removeAccountButton = loginButton(e -> removeAccount(), 680);
        noConnLabel = new JLabel();
        initLabel(noConnLabel, "");
        noConnLabel.setForeground(Color.RED);
        noConnLabel.setVisible(false);
        loginPanel.add(noConnLabel, new AbsoluteConstraints(380, 365, 440, 20));
        fillAccounts(0);
        return loginPanel;
    }

    private JButton loginButton(java.awt.event.ActionListener action, int x) {
        JButton b = new GradientButton("", null, lButStartCol, lButEndCol);
        initButton(b);
        b.setPreferredSize(new Dimension(140, 23));
        b.addActionListener(action);
        loginPanel.add(b, new AbsoluteConstraints(x, 320, -1, -1));
        return b;
    }

    private JPanel buildMainPanel() {
        JPanel main = new JPanel(new BorderLayout());
        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.setUI(new CustomTabbedPaneUI(true));
        jTabbedPane1.addTab("", buildDevicesTab());
        jTabbedPane1.addTab("", buildReportsTab());
        jTabbedPane1.addTab("", buildNewDevsTab());
        servSetTab = buildDeliveryTab();
        jTabbedPane1.addTab("", servSetTab);
        jTabbedPane1.addTab("", buildOptionsTab());
        jTabbedPane1.setEnabledAt(2, false);
        monitoringPanel = new DeliveryPanel();
        servDelTab = monitoringPanel;
        main.add(jTabbedPane1, BorderLayout.CENTER);

        JPanel status = new JPanel(new AbsoluteLayout());
        status.setBackground(new Color(230, 230, 230));
        status.setPreferredSize(new Dimension(1200, 24));
        curLabel = new JLabel();
        initLabel(curLabel, "");
        status.add(curLabel, new AbsoluteConstraints(10, 4, 500, 16));
        noIrzConnLabel = new JLabel();
        initLabel(noIrzConnLabel, "");
        noIrzConnLabel.setForeground(Color.RED);
        noIrzConnLabel.setVisible(false);
        status.add(noIrzConnLabel, new AbsoluteConstraints(520, 4, 300, 16));
        smsProgrIcon = new JLabel();
        status.add(smsProgrIcon, new AbsoluteConstraints(830, 2, 20, 20));
        smsProgrLabel = new JLabel();
        initLabel(smsProgrLabel, "");
        status.add(smsProgrLabel, new AbsoluteConstraints(855, 4, 330, 16));
        main.add(status, BorderLayout.SOUTH);
        return main;
    }

    private JButton toolButton(JPanel panel, int x, int width, java.awt.event.ActionListener action) {
        JButton b = new GradientButton("", null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        initButton(b);
        b.setPreferredSize(new Dimension(width, 23));
        b.addActionListener(action);
        panel.add(b, new AbsoluteConstraints(x, 8, -1, -1));
        return b;
    }

    @SuppressWarnings("serial")
    private JPanel buildDevicesTab() {
        JPanel tab = new JPanel(new BorderLayout());
        JPanel tools = new JPanel(new AbsoluteLayout());
        tools.setBackground(new Color(242, 245, 236));
        tools.setPreferredSize(new Dimension(1200, 40));
        searchField = new JTextField();
        initTextField(searchField, "");
        searchField.addActionListener(e -> search());
        tools.add(searchField, new AbsoluteConstraints(10, 8, 180, 23));
        searchButton = toolButton(tools, 195, 80, e -> search());
        searchSetButton = toolButton(tools, 280, 110, e -> searchSettings());
        columnsButton = toolButton(tools, 395, 110, e -> showColumnsDialog.showDialog());
        editButton = toolButton(tools, 510, 110, e -> editSelected());
        passButton = toolButton(tools, 625, 150, e -> showPassDialog());
        removeButton = toolButton(tools, 780, 110, e -> removeSelected());
        excelButton = toolButton(tools, 895, 150, e -> exportDevices());
        logoutButton = toolButton(tools, 1050, 100, e -> logout());
        tab.add(tools, BorderLayout.NORTH);

        devicesTable = new JTable(new DeviceTableModel());
        devicesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        devicesTable.getTableHeader().setReorderingAllowed(false);
        devicesTable.setRowHeight(20);
        deviceActionsPopup = new JPopupMenu();
        java.awt.event.ActionListener[] actions = {e -> editSelected(), e -> showPassDialog(),
            e -> HostConnection.requestCsqUpdate(), e -> callSelected(), e -> removeSelected()};
        for (int i = 0; i < popupItems.length; i++) {
            popupItems[i] = new JMenuItem();
            popupItems[i].addActionListener(actions[i]);
            deviceActionsPopup.add(popupItems[i]);
        }
        buildCommandsMenu();
        devicesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    int row = devicesTable.rowAtPoint(e.getPoint());
                    if (row >= 0 && !devicesTable.isRowSelected(row)) {
                        devicesTable.setRowSelectionInterval(row, row);
                    }
                    deviceActionsPopup.show(devicesTable, e.getX(), e.getY());
                } else if (e.getClickCount() == 2) {
                    editSelected();
                }
            }
        });
        jScrollPane1 = new JScrollPane(devicesTable);
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        tab.add(jScrollPane1, BorderLayout.CENTER);
        shownColumns = ParseFiles.getColumnsShown();
        return tab;
    }

    private JPanel buildNewDevsTab() {
        newDevsPanel = new JPanel(new BorderLayout());
        JPanel tools = new JPanel(new AbsoluteLayout());
        tools.setBackground(new Color(242, 245, 236));
        tools.setPreferredSize(new Dimension(1200, 40));
        approveAllButton = toolButton(tools, 10, 180, e -> HostConnection.muchApproveDevices());
        rejectAllButton = toolButton(tools, 200, 180, e -> rejectAll());
        newDevsPanel.add(tools, BorderLayout.NORTH);
        newDevsTable = new JTable(new NewDevsTableModel(new ArrayList<>()));
        newDevsTable.getTableHeader().setReorderingAllowed(false);
        newDevsTable.setRowHeight(22);
        jScrollPane3 = new JScrollPane(newDevsTable);
        jScrollPane3.getVerticalScrollBar().setUI(new MyScrollBarUI());
        newDevsPanel.add(jScrollPane3, BorderLayout.CENTER);
        return newDevsPanel;
    }

    private JPanel buildReportsTab() {
        JPanel tab = new JPanel(new AbsoluteLayout());
        tab.setBackground(new Color(242, 245, 236));
        fromLabel = new JLabel();
        initLabel(fromLabel, "");
        tab.add(fromLabel, new AbsoluteConstraints(30, 30, 60, 20));
        fromDate = new DateField(new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000));
        tab.add(fromDate, new AbsoluteConstraints(95, 28, 150, 24));
        tillLabel = new JLabel();
        initLabel(tillLabel, "");
        tab.add(tillLabel, new AbsoluteConstraints(270, 30, 60, 20));
        tillDate = new DateField(new Date());
        tab.add(tillDate, new AbsoluteConstraints(335, 28, 150, 24));
        reportImeiLabel = new JLabel();
        initHint(reportImeiLabel, "");
        tab.add(reportImeiLabel, new AbsoluteConstraints(520, 30, 600, 40));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < 13; i++) {
            JRadioButton r = new JRadioButton();
            initRadio(r, "");
            group.add(r);
            reportRadios.add(r);
            tab.add(r, new AbsoluteConstraints(30 + (i / 7) * 460, 80 + (i % 7) * 30, 450, 24));
        }
        reportRadios.get(0).setSelected(true);
        allWarnings = reportRadios.get(11);
        warnRadio = reportRadios.get(12);
        allWarnings.setVisible(false);
        warnRadio.setVisible(false);
        reportButton = new GradientButton("", null, lButStartCol, lButEndCol);
        initButton(reportButton);
        reportButton.setPreferredSize(new Dimension(180, 23));
        reportButton.addActionListener(e -> buildReport());
        tab.add(reportButton, new AbsoluteConstraints(30, 310, -1, -1));
        return tab;
    }

    private JPanel buildDeliveryTab() {
        JPanel tab = new JPanel(new AbsoluteLayout());
        tab.setBackground(new Color(242, 245, 236));
        JPanel fields = new JPanel(new AbsoluteLayout());
        fields.setOpaque(false);
        deliveryPanel = fields;
        initCheck(smsDelCheck, "");
        fields.add(smsDelCheck, new AbsoluteConstraints(0, 0, 400, 24));
        initCheck(mailDelCheck, "");
        fields.add(mailDelCheck, new AbsoluteConstraints(0, 120, 400, 24));
        JTextField[] texts = {smsNumbersField, smsWindowField, mailsField, mailWindowField, waitField};
        int[] ys = {35, 70, 155, 190, 275};
        for (int i = 0; i < texts.length; i++) {
            delLabels[i] = new JLabel();
            initLabel(delLabels[i], "");
            fields.add(delLabels[i], new AbsoluteConstraints(30, ys[i] + 2, 220, 20));
            initTextField(texts[i], "");
            fields.add(texts[i], new AbsoluteConstraints(260, ys[i], 400, 24));
        }
        smsNumbersField.addKeyListener(new utils.ValidationAdapter(smsNumbersField, -1, "[+0-9, ]"));
        mailsField.addKeyListener(new utils.ValidationAdapter(mailsField, -1, DeliveryPanel.emailPattern.pattern()));
        smsWindowField.addKeyListener(new utils.ValidationAdapter(smsWindowField, 11, "[0-9:-]"));
        mailWindowField.addKeyListener(new utils.ValidationAdapter(mailWindowField, 11, "[0-9:-]"));
        waitField.addKeyListener(new utils.ValidationAdapter(waitField, 4, "[0-9]"));
        initCheck(onlineCheck, "");
        fields.add(onlineCheck, new AbsoluteConstraints(0, 240, 600, 24));
        saveDelButton = new GradientButton("", null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        initButton(saveDelButton);
        saveDelButton.setPreferredSize(new Dimension(146, 23));
        saveDelButton.addActionListener(e -> saveDelSet());
        fields.add(saveDelButton, new AbsoluteConstraints(260, 320, -1, -1));
        delSetSavedLabel = new JLabel();
        initLabel(delSetSavedLabel, "");
        delSetSavedLabel.setVisible(false);
        fields.add(delSetSavedLabel, new AbsoluteConstraints(420, 322, 250, 20));
        tab.add(fields, new AbsoluteConstraints(60, 30, 700, 360));
        return tab;
    }

    private JPanel buildOptionsTab() {
        JPanel tab = new JPanel(new AbsoluteLayout());
        tab.setBackground(new Color(242, 245, 236));
        initCheck(loggersCheck, "");
        loggersCheck.setSelected(Logger.isNeed());
        loggersCheck.addActionListener(e -> ParseFiles.rememberLoggers());
        tab.add(loggersCheck, new AbsoluteConstraints(60, 30, 600, 24));
        enableGpioStateListener = new JCheckBox();
        initCheck(enableGpioStateListener, "");
        enableGpioStateListener.setSelected(gpios);
        enableGpioStateListener.addActionListener(e -> {
            gpios = enableGpioStateListener.isSelected();
            ParseFiles.rememberGpioStateNotification(gpios);
        });
        tab.add(enableGpioStateListener, new AbsoluteConstraints(60, 65, 600, 24));
        initCheck(actualCheck, "");
        actualCheck.setSelected(ParseFiles.actuals);
        tab.add(actualCheck, new AbsoluteConstraints(60, 100, 600, 24));
        initTextField(actualDaysField, ParseFiles.sEset);
        actualDaysField.addKeyListener(new utils.ValidationAdapter(actualDaysField, 3, "[0-9]"));
        tab.add(actualDaysField, new AbsoluteConstraints(680, 100, 60, 24));
        initCheck(indicationCheck, "");
        indicationCheck.setSelected(ParseFiles.getIndication());
        tab.add(indicationCheck, new AbsoluteConstraints(60, 135, 600, 24));
        initTextField(indicationTimerField, String.valueOf(ParseFiles.getIndicationTimer()));
        indicationTimerField.addKeyListener(new utils.ValidationAdapter(indicationTimerField, 4, "[0-9]"));
        tab.add(indicationTimerField, new AbsoluteConstraints(680, 135, 60, 24));
        saveOptionsButton = new GradientButton("", null, lButStartCol, lButEndCol);
        initButton(saveOptionsButton);
        saveOptionsButton.setPreferredSize(new Dimension(146, 23));
        saveOptionsButton.addActionListener(e -> saveOptions());
        tab.add(saveOptionsButton, new AbsoluteConstraints(60, 185, -1, -1));
        return tab;
    }

    private void buildReportDialogs() {
        remoteReportTable = new JTable(new RemoteReportTableModel(new LinkedList<>(), 0));
        remoteExcelButton = new JButton();
        remoteDialog = reportDialog(remoteReportTable, remoteExcelButton, e -> exportExcel(remoteDialog, w ->
                w.writeRemoteReport(((RemoteReportTableModel) remoteReportTable.getModel()).getData(),
                        remoteReportTable.getModel().getColumnName(1))));
        devicesReportTable = new JTable(new DevicesReportTableModel(new ArrayList<>()));
        devicesExcelButton = new JButton();
        devicesReportDialog = reportDialog(devicesReportTable, devicesExcelButton, e -> exportExcel(devicesReportDialog, w ->
                w.writeDevicesReport(((DevicesReportTableModel) devicesReportTable.getModel()).getData())));
        gprsTable = new JTable(new GPRSTableModel(new ArrayList<>(), 0, 0));
        gprsExcelButton = new JButton();
        gprsReportDialog = reportDialog(gprsTable, gprsExcelButton, e -> {
            GPRSTableModel m = (GPRSTableModel) gprsTable.getModel();
            exportExcel(gprsReportDialog, w -> w.writeGPRSReport(m.getData(), m.getAllTime(), m.getAllTraffic()));
        });
        setComProgressTable = new JTable(new SetComProgressTableModel(new ArrayList<>()));
        settingsProgressDialog = reportDialog(setComProgressTable, null, null);
    }

    private JDialog reportDialog(JTable table, JButton excel, java.awt.event.ActionListener export) {
        JDialog d = new JDialog(this, false);
        d.setIconImage(logo);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(242, 245, 236));
        JScrollPane sp = new JScrollPane(table);
        sp.getVerticalScrollBar().setUI(new MyScrollBarUI());
        panel.add(sp, BorderLayout.CENTER);
        if (excel != null) {
            JPanel south = new JPanel(new AbsoluteLayout());
            south.setOpaque(false);
            south.setPreferredSize(new Dimension(900, 40));
            JButton b = new GradientButton("", null, new Color(239, 239, 239), new Color(202, 202, 202), true);
            initButton(b);
            b.setPreferredSize(new Dimension(175, 23));
            b.addActionListener(export);
            south.add(b, new AbsoluteConstraints(360, 8, -1, -1));
            panel.add(south, BorderLayout.SOUTH);
            excel.addPropertyChangeListener("text", e -> b.setText(excel.getText()));
        }
        d.getContentPane().add(panel);
        d.setPreferredSize(new Dimension(950, 500));
        d.pack();
        return d;
    }

    /**
     * A writer job of the Excel export.
     */
    private interface ExcelJob {
        void write(WriteExcel w) throws IOException, WriteException;
    }

    /**
     * Asks for an .xls file (and before overwriting one), then writes it.
     */
    private void exportExcel(java.awt.Component parent, ExcelJob job) {
        CommonUtils.setFileChooserExcelMode(saveConfigFileChooser);
        if (saveConfigFileChooser.showDialog(parent, language[90]) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = saveConfigFileChooser.getSelectedFile();
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + ".xls");
        }
        if (file.exists()) {
            prepareConfirm(language[178], language[179]);
            if (!((ConfirmDialog) confirmDialog).showDialog()) {
                return;
            }
        }
        WriteExcel w = new WriteExcel();
        w.setOutputFile(file.getAbsolutePath());
        try {
            job.write(w);
        } catch (IOException | WriteException ex) {
            Logger.log(StandardError.DATA, ex);
            showError(language[136], language[12]);
        }
    }

    // ---------------------------------------------------------------- login

    private void fillAccounts(int index) {
        List<String[]> clients = ParseFiles.getClients();
        serverBox.setModel(new DefaultComboBoxModel<>(clients.stream().map(c -> c[0]).toArray(String[]::new)));
        serverBox.setSelectedIndex(Math.min(index, clients.size() - 1));
        accountChosen();
    }

    private void accountChosen() {
        int i = serverBox.getSelectedIndex();
        List<String[]> clients = ParseFiles.getClients();
        if (i < 0 || i >= clients.size()) {
            return;
        }
        String[] c = clients.get(i);
        serverNameField.setText(c[0]);
        ipField.setText(c[1]);
        portField.setText(c[2]);
        loginField.setText(c[3]);
        try {
            passField.setText(PasswordUtils.decrypt(c[4]));
        } catch (Exception e) {
            passField.setText("");
        }
        try {
            HostConnection.coefWait = Integer.parseInt(c[5]);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Checks the account fields; marks the bad ones.
     */
    private boolean accountValid() {
        boolean ip = !ipField.getText().trim().isEmpty();
        boolean port = Validation.isPort(portField.getText().trim());
        boolean login = !loginField.getText().trim().isEmpty();
        showValid(ipField, ip);
        showValid(portField, port);
        showValid(loginField, login);
        return ip && port && login;
    }

    private String[] accountRecord() throws Exception {
        String server = serverNameField.getText().trim().isEmpty() ? ipField.getText().trim() : serverNameField.getText().trim();
        return new String[]{server, ipField.getText().trim(), portField.getText().trim(), loginField.getText().trim(),
            PasswordUtils.encrypt(new String(passField.getPassword())), String.valueOf(HostConnection.coefWait)};
    }

    private void saveAccount() {
        if (!accountValid()) {
            return;
        }
        try {
            String[] r = accountRecord();
            ParseFiles.rememberServerAccount(r[1], r[2], r[3], r[4], r[0], HostConnection.coefWait);
        } catch (Exception e) {
            Logger.log(StandardError.FILE, e);
        }
        fillAccounts(0);
    }

    private void removeAccount() {
        Object server = serverBox.getSelectedItem();
        if (server != null) {
            ParseFiles.removeClient(server.toString());
        }
        fillAccounts(0);
    }

    /**
     * Logs in with the account in the fields; the account is remembered first.
     */
    private void connect() {
        if (!accountValid()) {
            return;
        }
        noConnLabel.setVisible(false);
        String[] r;
        try {
            r = accountRecord();
            HostConnection.IP = InetAddress.getByName(r[1]);
            HostConnection.PORT = Integer.parseInt(r[2]);
            ParseFiles.rememberServerAccount(r[1], r[2], r[3], r[4], r[0], HostConnection.coefWait);
        } catch (Exception e) {
            Logger.log(StandardError.CONNECTION, e);
            showValid(ipField, false);
            return;
        }
        IP = HostConnection.IP;
        PORT = HostConnection.PORT;
        user_name = r[3];
        headerLabel.setText(language[0] + ": " + r[0] + " (" + r[1] + ":" + r[2] + "), " + user_name);
        HostConnection.rememberLoginData(r[3], r[4]);
        connectButton.setEnabled(false);
        setCursor(waitCursor);
        HostConnection.login(r[3], r[4], true);
        new Thread(() -> {
            while (HostConnection.loginResult == HostConnection.NOTREADY) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            SwingUtilities.invokeLater(() -> {
                connectButton.setEnabled(true);
                setCursor(defaultCursor);
                if (HostConnection.loginResult == HostConnection.NOCONN) {
                    noConnLabel.setText(language[3]);
                    noConnLabel.setVisible(true);
                }
            });
        }).start();
    }

    /**
     * Called after the server accepted the login: asks the server's settings and the user's
     * rights, starts the device list refresh (once per run) and shows the main panel.
     */
    public static void startRefreshing() {
        // the rights first: the server settings task loads the monitoring set, which they enable
        loadRights();
        HostConnection.isServerMain();
        if (!refreshStarted) {
            refreshStarted = true;
            DBHelper.startDeviceRefreshing();
        }
        HostConnection.getDeliverySet(true);
        showConnLost(false);
        showLoginStat(false, "refresh");
        SwingUtilities.invokeLater(() -> devicesTable.setEnabled(true));
    }

    /**
     * Reads the user's row of the server's users table for the approve and monitoring rights.
     */
    private static void loadRights() {
        Pair<Map<String, Integer>, List<String>> p = DBHelper.addQuery(ServiceMessageType.ACCESS,
                user_name + "@@@" + HostConnection.password);
        boolean add = false;
        boolean del = false;
        if (!p.getValue().isEmpty()) {
            String[] values = p.getValue().get(0).split("###");
            add = isRight(DBHelper.getOrDefault(values, p.getKey(), "add_delete_modem", "0"));
            del = isRight(DBHelper.getOrDefault(values, p.getKey(), "mod_warn_set", "0"));
        }
        addModemRight = add;
        delEnabledRight = del;
    }

    private static boolean isRight(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static boolean addModem() {
        return addModemRight;
    }

    public static boolean isDelEnabled() {
        return delEnabledRight;
    }

    public static boolean isLoginShowing() {
        return loginPanel == null || loginPanel.isVisible();
    }

    /**
     * Shows (or hides) the login panel; callable from any thread.
     */
    public static void showLoginStat(boolean show, String tag) {
        Logger.log("Login panel " + (show ? "shown" : "hidden") + ": " + tag);
        SwingUtilities.invokeLater(() -> {
            if (mw != null) {
                mw.cards.show(mw.root, show ? "login" : "main");
            }
        });
    }

    /**
     * Marks the connection as lost (or back) in the status bar; callable from any thread.
     */
    public static void showConnLost(boolean lost) {
        SwingUtilities.invokeLater(() -> {
            if (noIrzConnLabel != null) {
                noIrzConnLabel.setText(language[2]);
                noIrzConnLabel.setVisible(lost);
            }
        });
    }

    public static void interruptThread(Thread t) {
        if (t != null && t.isAlive()) {
            t.interrupt();
        }
    }

    private void logout() {
        if (HostConnection.sender != null) {
            HostConnection.softDisconnect();
        }
        showLoginStat(true, "logout");
    }

    private void exit() {
        if (HostConnection.isConnected() && HostConnection.sender != null) {
            HostConnection.softDisconnect();
            // gives the sender time to pass the close request on
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
        dispose();
        System.exit(0);
    }

    // ---------------------------------------------------------------- messages

    /**
     * An error box; callable from any thread.
     */
    public static void showError(String message, String title) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mw, message == null ? "" : message, title,
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * An information box; callable from any thread.
     */
    public static void showMessage(String message, String title) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mw, message, title,
                JOptionPane.INFORMATION_MESSAGE));
    }

    /**
     * Red outline for a bad field, the usual rounded one for a good one.
     */
    public static void showValid(JTextField c, boolean valid) {
        c.setBorder(BorderFactory.createCompoundBorder(valid ? new RoundBorder() : new InvalidBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    public static void prepareConfirm(String message, String title) {
        ((ConfirmDialog) confirmDialog).setMessage(message, title);
    }

    private static boolean confirm(String message) {
        prepareConfirm(message, language[179]);
        return ((ConfirmDialog) confirmDialog).showDialog();
    }

    // ---------------------------------------------------------------- devices tab

    private static String[] selectedImeis() {
        int[] rows = devicesTable.getSelectedRows();
        String[] imeis = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            imeis[i] = devicesTable.getModel().getValueAt(devicesTable.convertRowIndexToModel(rows[i]),
                    DeviceTableModel.IMEIcolumn).toString();
        }
        return imeis;
    }

    private void search() {
        String text = searchField.getText().trim();
        if (!text.isEmpty()) {
            selectRows(devicesTable, ((DeviceTableModel) devicesTable.getModel()).search(text));
        }
    }

    /**
     * Chooses the fields the search looks in; kept in serv/search.ini.
     */
    private void searchSettings() {
        boolean[] set = ParseFiles.getSearch();
        int[] names = {22, 206, 221, 254, 256, 95, 98, 101, 209, 253, 188};
        JPanel panel = new JPanel(new AbsoluteLayout());
        JCheckBox[] boxes = new JCheckBox[names.length];
        for (int i = 0; i < names.length; i++) {
            boxes[i] = new JCheckBox(language[names[i]], set[i]);
            panel.add(boxes[i], new AbsoluteConstraints(0, i * 24, 300, 22));
        }
        if (JOptionPane.showConfirmDialog(this, panel, language[5], JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            boolean[] res = Arrays.copyOf(set, 12);
            for (int i = 0; i < boxes.length; i++) {
                res[i] = boxes[i].isSelected();
            }
            ParseFiles.rememberSearchSettings(res);
        }
    }

    private void editSelected() {
        String[] imeis = selectedImeis();
        if (imeis.length != 1) {
            return;
        }
        Device dev = DeviceTableModel.getDevice(imeis[0]);
        if (dev == null) {
            return;
        }
        if (dev.isBlocked()) {
            showError(language[11] + " " + language[319], language[12]);
            return;
        }
        if (changeDialog != null && changeDialog.isVisible()) {
            changeDialog.toFront();
            return;
        }
        changeDialog = new ChangeDialog(this, dev);
        changeDialog.setLocationRelativeTo(this);
        changeDialog.setVisible(true);
    }

    private void showPassDialog() {
        if (devicesTable.getSelectedRowCount() > 0) {
            savePassDialog.setLanguage(language);
            savePassDialog.setLocationRelativeTo(this);
            savePassDialog.setVisible(true);
        }
    }

    private void removeSelected() {
        String[] imeis = selectedImeis();
        if (imeis.length > 0 && confirm(language[6] + " " + imeis.length)) {
            DBHelper.removeDevices(imeis);
        }
    }

    private void rejectAll() {
        if (confirm(language[8])) {
            HostConnection.removeDevices(new ArrayList<>());
        }
    }

    private void callSelected() {
        String[] imeis = selectedImeis();
        if (imeis.length > 0) {
            HostConnection.callDevices(Arrays.asList(imeis), user_name);
        }
    }

    private void exportDevices() {
        exportExcel(this, w -> w.writeCurrentReport(DeviceTableModel.devices));
    }

    // ---------------------------------------------------------------- commands and jobs of the selected devices

    /**
     * The device commands: command id, its name in the language file, the prompt of its
     * parameter (0 for none).
     */
    private static final int[][] COMMANDS = {{0, 403, 404}, {1, 360, 405}, {2, 361, 406}, {6, 362, 0}, {7, 363, 0},
        {14, 344, 0}, {15, 377, 0}, {16, 378, 0}, {17, 332, 407}, {18, 333, 409}, {19, 394, 410}, {20, 397, 411},
        {21, 0, 412}};

    /**
     * The "commands" submenu and the SMS, firmware and settings jobs of the device popup.
     */
    private void buildCommandsMenu() {
        deviceActionsPopup.addSeparator();
        for (int[] c : COMMANDS) {
            JMenuItem item = new JMenuItem();
            item.addActionListener(e -> sendCommand(c));
            commandItems.add(item);
            commandsMenu.add(item);
        }
        deviceActionsPopup.add(commandsMenu);
        java.awt.event.ActionListener[] jobs = {e -> atmSms(), e -> otapSms(), e -> firmware(), e -> uploadSettings(),
            e -> readSettings()};
        for (int i = 0; i < jobItems.length; i++) {
            jobItems[i] = new JMenuItem();
            jobItems[i].addActionListener(jobs[i]);
            deviceActionsPopup.add(jobItems[i]);
        }
    }

    /**
     * The command's text from the parameter the user typed; null when the parameter does not fit.
     */
    static byte[] commandText(int comId, String param) {
        String p = param == null ? "" : param.trim();
        String text;
        switch (comId) {
            case 0 -> text = p.isEmpty() ? null : p;
            case 1 -> text = p.matches("\\d+=[01]") ? "$io" + p : null;
            case 2 -> {
                // the line (DCD, DSR, CTS or RI) picks the command id, see lineCommandId
                text = p.toUpperCase().matches("(DCD|DSR|CTS|RI)\\d+=[01]") ? "$" + p.toLowerCase() : null;
            }
            case 6 -> text = "@\u0002";
            case 7 -> text = "@\u0003";
            case 14 -> text = "@\u0001";
            case 15 -> text = "$lbs?";
            case 16 -> text = "$temp?";
            case 17 -> text = p.matches("\\d+=\\d+") ? "$ipr" + p : null;
            case 18 -> text = p.matches("[12]") ? "$sim=" + p : null;
            case 19 -> text = p.matches("\\d+") ? "$wait=" + p : null;
            case 20 -> text = p.matches("\\d") ? "$del c" + p : null;
            default -> text = p.matches("[*#0-9]+") ? "$ussd=" + p : null;
        }
        if (text == null) {
            return null;
        }
        if (!text.startsWith("@") && !text.endsWith("\r")) {
            text += "\r";
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * DCD, DSR, CTS and RI are the commands 2 to 5.
     */
    static int lineCommandId(String param) {
        return 2 + Arrays.asList("DCD", "DSR", "CTS", "RI").indexOf(param.trim().toUpperCase().replaceAll("[^A-Z]", ""));
    }

    /**
     * Asks the command's parameter and sends it to the selected devices; devices with a service
     * password get it before a text command.
     */
    private void sendCommand(int[] c) {
        String[] imeis = selectedImeis();
        if (imeis.length == 0) {
            return;
        }
        String title = c[1] == 0 ? "USSD" : language[c[1]];
        String param = "";
        if (c[2] != 0) {
            param = JOptionPane.showInputDialog(this, language[c[2]], title, JOptionPane.QUESTION_MESSAGE);
            if (param == null) {
                return;
            }
        }
        byte[] text = commandText(c[0], param);
        if (text == null) {
            showError(language[53], language[12]);
            return;
        }
        int comId = c[0] == 2 ? lineCommandId(param) : c[0];
        String[] pass = ParseFiles.getServicePass(imeis);
        ArrayList<String[]> withPass = new ArrayList<>();
        ArrayList<String[]> without = new ArrayList<>();
        for (int i = 0; i < imeis.length; i++) {
            Device d = DeviceTableModel.getDeviceNotNull(imeis[i]);
            boolean needPass = text[0] != '@' && pass[i] != null && !pass[i].isEmpty();
            (needPass ? withPass : without).add(new String[]{imeis[i], pass[i], d.getDescription(), d.getEncapsulation()});
        }
        if (!withPass.isEmpty()) {
            DBHelper.sendCommandToDevs(withPass, text, comId, false, true);
        }
        if (!without.isEmpty()) {
            DBHelper.sendCommandToDevs(without, text, comId, false, false);
        }
    }

    /**
     * The first phone numbers of the selected devices that have one.
     */
    private static List<String> selectedPhones() {
        List<String> phones = new ArrayList<>();
        for (String imei : selectedImeis()) {
            String phone = DeviceTableModel.getDeviceNotNull(imei).getPhone1();
            if (phone != null && !phone.trim().isEmpty()) {
                phones.add(phone.trim());
            }
        }
        if (phones.isEmpty()) {
            showError(language[425], language[12]);
        }
        return phones;
    }

    /**
     * An ATM command from sms/atm.ini, with its parameter when the list's type asks one, is sent
     * by SMS to the selected devices; the progress shows until all are sent.
     */
    private void atmSms() {
        List<String> phones = selectedPhones();
        if (phones.isEmpty()) {
            return;
        }
        HashMap<String, String[]> list;
        try {
            list = ParseFiles.getListOfAtmSms("atm.ini", false);
        } catch (IOException | RuntimeException e) {
            Logger.log(StandardError.FILE, e);
            showError(language[272], language[12]);
            return;
        }
        List<String> codes = new ArrayList<>(list.keySet());
        codes.sort(java.util.Comparator.comparingInt(k -> Integer.parseInt(k.replaceAll("\\D", ""))));
        String[] names = codes.stream().map(k -> list.get(k)[1] == null ? list.get(k)[0] : list.get(k)[1])
                .toArray(String[]::new);
        JComboBox<String> box = new JComboBox<>(names);
        JLabel hint = new JLabel();
        box.addActionListener(e -> hint.setText("<html>" + list.get(codes.get(box.getSelectedIndex()))[2] + "</html>"));
        box.setSelectedIndex(0);
        JTextField value = new JTextField();
        JPanel panel = new JPanel(new AbsoluteLayout());
        panel.add(box, new AbsoluteConstraints(0, 0, 400, 24));
        panel.add(hint, new AbsoluteConstraints(0, 30, 400, 60));
        panel.add(new JLabel(language[424]), new AbsoluteConstraints(0, 95, 400, 20));
        panel.add(value, new AbsoluteConstraints(0, 118, 400, 24));
        if (JOptionPane.showConfirmDialog(this, panel, language[413], JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String[] sms = list.get(codes.get(box.getSelectedIndex()));
        HostConnection.smsDevices(phones, sms[0] + value.getText().trim(), true);
        smsProgrLabel.setText(language[10] + " " + phones.size());
    }

    /**
     * TC65 OTAP settings, as PDU SMS to the selected devices' numbers.
     */
    private void otapSms() {
        List<String> phones = selectedPhones();
        if (phones.isEmpty()) {
            return;
        }
        String[] keys = {"PWD", "JADURL", "HTTPUSER", "HTTPPWD", "APNORNUM", "NETUSER", "NETPWD"};
        JTextField[] fields = new JTextField[keys.length];
        JPanel panel = new JPanel(new AbsoluteLayout());
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new JTextField();
            panel.add(new JLabel(keys[i] + ":"), new AbsoluteConstraints(0, i * 30, 100, 24));
            panel.add(fields[i], new AbsoluteConstraints(105, i * 30, 300, 24));
        }
        if (JOptionPane.showConfirmDialog(this, panel, language[415], JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        if (fields[1].getText().trim().isEmpty()) {
            showValid(fields[1], false);
            showError(language[53], language[12]);
            return;
        }
        String[] messages = comport.PDU.makeOTAPMessages(fields[0].getText(), fields[1].getText().trim(), fields[2].getText(),
                fields[3].getText(), fields[4].getText(), fields[5].getText(), fields[6].getText());
        ArrayList<String> pdus = new ArrayList<>();
        for (String phone : phones) {
            for (String m : messages) {
                pdus.add(comport.PDU.encodePDU(m, phone.replaceAll("\\D", "")));
            }
        }
        HostConnection.pduSMSDevices(pdus);
    }

    /**
     * The service passwords of the selected devices, or null (with a message) when one has none.
     */
    private static String[] servicePasswords(String[] imeis) {
        String[] pass = ParseFiles.getServicePass(imeis);
        for (String p : pass) {
            if (p == null || p.isEmpty()) {
                showError(language[426], language[12]);
                return null;
            }
        }
        return pass;
    }

    /**
     * A file chosen in the settings file chooser, or null.
     */
    private File chooseFile(boolean atm2, String title) {
        if (atm2) {
            CommonUtils.setFileChooserAtmSettingsMode(saveConfigFileChooser);
        } else {
            saveConfigFileChooser.resetChoosableFileFilters();
            saveConfigFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        if (saveConfigFileChooser.showDialog(this, title) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return saveConfigFileChooser.getSelectedFile();
    }

    /**
     * The chosen file's bytes; null when none was chosen or it cannot be read (with a message).
     */
    private static byte[] readChosen(File f) {
        if (f == null) {
            return null;
        }
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            Logger.log(StandardError.FILE, e);
            showError(language[272], language[12]);
            return null;
        }
    }

    /**
     * Sends an ATM firmware file to the selected devices (a main-mode server only); the update
     * report comes when the server has it.
     */
    private void firmware() {
        String[] imeis = selectedImeis();
        if (imeis.length == 0) {
            return;
        }
        if (!mainMode) {
            showError(language[427], language[12]);
            return;
        }
        String[] pass = servicePasswords(imeis);
        File f = pass == null ? null : chooseFile(false, language[416]);
        byte[] bin = readChosen(f);
        if (bin != null) {
            HostConnection.firmwareATM(imeis, bin, pass, f.getName());
        }
    }

    /**
     * Sends a settings file (.atm2, or the TC65 file when every selected device is a TC65) to the
     * selected devices; the settings report comes when the server has it.
     */
    private void uploadSettings() {
        String[] imeis = selectedImeis();
        if (imeis.length == 0) {
            return;
        }
        boolean tc65 = Arrays.stream(imeis).allMatch(i -> DeviceTableModel.getDeviceNotNull(i).isTC65());
        String[] pass = servicePasswords(imeis);
        File f = pass == null ? null : chooseFile(!tc65, language[419]);
        byte[] file = readChosen(f);
        if (file != null) {
            HostConnection.sendRemoteSettings(imeis, file, tc65, pass, f.getName());
        }
    }

    /**
     * Reads the settings of the selected devices into &lt;imei&gt;.atm2 files of a chosen folder;
     * the progress window follows each device.
     */
    private void readSettings() {
        String[] imeis = selectedImeis();
        if (imeis.length == 0) {
            return;
        }
        String[] pass = servicePasswords(imeis);
        if (pass == null) {
            return;
        }
        saveConfigFileChooser.resetChoosableFileFilters();
        saveConfigFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (saveConfigFileChooser.showDialog(this, language[422]) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File dir = saveConfigFileChooser.getSelectedFile();
        ArrayList<String[]> imPass = new ArrayList<>();
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < imeis.length; i++) {
            saveLoadedSettings.put(imeis[i], dir);
            imPass.add(new String[]{imeis[i], pass[i]});
            rows.add(new String[]{imeis[i], DeviceTableModel.getDeviceNotNull(imeis[i]).getDescription(), language[113], ""});
        }
        ((SetComProgressTableModel) setComProgressTable.getModel()).addData(rows);
        settingsProgressDialog.setLocationRelativeTo(this);
        settingsProgressDialog.setVisible(true);
        HostConnection.getDevSettings(imPass);
    }

    /**
     * Selects the given model rows of a table and scrolls to the first.
     */
    public static void selectRows(JTable t, List<Integer> modelRows) {
        t.clearSelection();
        for (int row : modelRows) {
            if (row >= 0 && row < t.getModel().getRowCount()) {
                int view = t.convertRowIndexToView(row);
                t.addRowSelectionInterval(view, view);
            }
        }
        if (!modelRows.isEmpty() && modelRows.get(0) < t.getModel().getRowCount()) {
            t.scrollRectToVisible(t.getCellRect(t.convertRowIndexToView(modelRows.get(0)), 0, true));
        }
    }

    /**
     * Shows only the devices table columns whose keys are listed.
     */
    public static void updColumnsDisp(ArrayList<String> cols) {
        shownColumns = new ArrayList<>(cols);
        SwingUtilities.invokeLater(MainWindow::resetDevicesTable);
    }

    /**
     * Rebuilds the devices table's columns with their widths, then drops the hidden ones.
     */
    public static void resetDevicesTable() {
        devicesTable.createDefaultColumnsFromModel();
        int[] widths = {140, 200, 150, 50, 50, 70, 50, 130, 70, 80, 80, 50, 110, 110, 120, 80, 60, 60, 60, 50};
        List<TableColumn> hidden = new ArrayList<>();
        for (int i = 0; i < devicesTable.getColumnModel().getColumnCount(); i++) {
            TableColumn c = devicesTable.getColumnModel().getColumn(i);
            c.setPreferredWidth(widths[i]);
            if (!shownColumns.contains(ShowColumnsDialog.KEYS[i])) {
                hidden.add(c);
            }
        }
        hidden.forEach(devicesTable::removeColumn);
    }

    /**
     * Editors, renderers and buttons of the new devices table, after its columns were rebuilt.
     */
    public static void resetNewDevsHeader() {
        newDevsTable.getColumnModel().getColumn(NewDevsTableModel.CONNECTION_TYPE_COLUMN).setCellRenderer(new CheckboxRenderer());
        newDevsTable.getColumnModel().getColumn(NewDevsTableModel.DESCRIPTION_COLUMN)
                .setCellEditor(new DescriptionCellEditor(50, true, null));
        newDevsTable.getColumnModel().getColumn(NewDevsTableModel.ADDRESS_COLUMN)
                .setCellEditor(new DescriptionCellEditor(21, true, "[0-9.:]"));
        newDevsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (addModem()) {
            new gui.ButtonColumn(newDevsTable, HostConnection.addAction, NewDevsTableModel.ADD_COLUMN, true);
            new gui.ButtonColumn(newDevsTable, HostConnection.rejAction, NewDevsTableModel.REJECT_COLUMN, false);
        }
    }

    public static void resetRemoteHeader() {
        remoteReportTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        remoteReportTable.getColumnModel().getColumn(2).setPreferredWidth(350);
    }

    public static void resetGPRSHeader() {
        gprsTable.getTableHeader().setReorderingAllowed(false);
    }

    public static void resetDevicesReportHeader() {
        devicesReportTable.getTableHeader().setReorderingAllowed(false);
    }

    // ---------------------------------------------------------------- reports tab

    private void buildReport() {
        Date one = fromDate.getDate();
        Date two = new Date(tillDate.getDate().getTime() + 24L * 60 * 60 * 1000 - 1);
        String[] imeis = selectedImeis();
        int type = 0;
        for (int i = 0; i < reportRadios.size(); i++) {
            if (reportRadios.get(i).isSelected()) {
                type = i;
            }
        }
        boolean perDevice = type >= 3 && type <= 6 || type == 12;
        if (perDevice && imeis.length != 1) {
            showMessage(language[9], language[217]);
            return;
        }
        String imei = perDevice ? imeis[0] : "";
        switch (type) {
            case 0 -> DBHelper.getDevicesReport(one, two);
            case 1 -> DBHelper.getAllConnectionsReport(one, two);
            case 2 -> DBHelper.getAllCommandsReport(one, two);
            case 3 -> DBHelper.getGPRSReport(one, two, imei);
            case 4 -> DBHelper.getCommandGpioReport(one, two, imei);
            case 5 -> DBHelper.getCommandStateReport(one, two, imei);
            case 6 -> DBHelper.getCommandSettingsReport(one, two, imei);
            case 7, 8, 9, 10 -> DBHelper.getRemoteAutoReport(one, two, type - 7);
            case 11 -> DBHelper.getAllWarnsReport(one, two);
            default -> DBHelper.getWarnReport(one, two, imei);
        }
        reportButton.setEnabled(false);
        setCursor(waitCursor);
    }

    /**
     * A report task finished: the report button works again.
     */
    public static void reportLoaded(String mode, boolean connected) {
        Logger.log("Report loaded: " + mode + (connected ? "" : ", disconnected"));
        SwingUtilities.invokeLater(() -> {
            mw.reportButton.setEnabled(true);
            mw.setCursor(defaultCursor);
        });
    }

    // ---------------------------------------------------------------- delivery settings tab

    public static void clearDelSet() {
        SwingUtilities.invokeLater(() -> mw.fillDelFields(new String[]{"-", "", "", "-", "", "", "-", "0"}));
    }

    /**
     * Shows the server's delivery settings: SMS flag, numbers, window, mail flag, addresses,
     * window, online notice flag and the wait in minutes.
     */
    public static void fillDelSet(LinkedList<String> set) {
        String[] values = new String[8];
        Arrays.fill(values, "");
        for (int i = 0; i < values.length && i < set.size(); i++) {
            values[i] = set.get(i);
        }
        SwingUtilities.invokeLater(() -> mw.fillDelFields(values));
    }

    private void fillDelFields(String[] v) {
        smsDelCheck.setSelected("+".equals(v[0]));
        smsNumbersField.setText(v[1]);
        smsWindowField.setText(v[2]);
        mailDelCheck.setSelected("+".equals(v[3]));
        mailsField.setText(v[4]);
        mailWindowField.setText(v[5]);
        onlineCheck.setSelected("+".equals(v[6]));
        waitField.setText(v[7]);
    }

    private void saveDelSet() {
        boolean valid = true;
        valid &= markAll(smsNumbersField, !smsDelCheck.isSelected() || allMatch(smsNumbersField, n -> Validation.isPhone(n, false)));
        valid &= markAll(mailsField, !mailDelCheck.isSelected() || allMatch(mailsField, Validation::isEmail));
        valid &= markAll(smsWindowField, isWindow(smsWindowField.getText().trim()));
        valid &= markAll(mailWindowField, isWindow(mailWindowField.getText().trim()));
        if (!valid) {
            return;
        }
        LinkedList<String> set = new LinkedList<>(List.of(smsDelCheck.isSelected() ? "+" : "-",
                smsNumbersField.getText().replace(" ", ""), smsWindowField.getText().trim(),
                mailDelCheck.isSelected() ? "+" : "-", mailsField.getText().replace(" ", ""),
                mailWindowField.getText().trim(), onlineCheck.isSelected() ? "+" : "-", waitField.getText().trim()));
        servSetTab.setCursor(waitCursor);
        HostConnection.setDeliverySet(set);
    }

    private static boolean markAll(JTextField f, boolean valid) {
        showValid(f, valid);
        return valid;
    }

    private static boolean allMatch(JTextField f, java.util.function.Predicate<String> check) {
        return Arrays.stream(f.getText().trim().split(",[\\s]*")).allMatch(s -> check.test(s.trim()));
    }

    /**
     * Empty, or "hh:mm-hh:mm".
     */
    private static boolean isWindow(String w) {
        if (w.isEmpty()) {
            return true;
        }
        String[] p = w.split("[-:]");
        return w.matches("\\d{1,2}:\\d{1,2}-\\d{1,2}:\\d{1,2}") && Validation.isTime(p[0], p[1], false)
                && Validation.isTime(p[2], p[3], false);
    }

    // ---------------------------------------------------------------- options tab

    private void saveOptions() {
        boolean days = actualDaysField.getText().trim().matches("\\d+");
        boolean timer = indicationTimerField.getText().trim().matches("\\d+");
        showValid(actualDaysField, days);
        showValid(indicationTimerField, timer);
        if (!days || !timer) {
            return;
        }
        try {
            ParseFiles.rememberActual(actualCheck.isSelected(), actualDaysField.getText().trim());
            ParseFiles.rememberIndication(indicationCheck.isSelected(), indicationTimerField.getText().trim());
        } catch (IOException e) {
            Logger.log(StandardError.FILE, e);
            showError(language[14], language[12]);
            return;
        }
        ParseFiles.getActual();
        seconds = ParseFiles.getIndicationTimer();
        ((DeviceTableModel) devicesTable.getModel()).fireWithSelect();
    }

    // ---------------------------------------------------------------- SMS progress and settings read-back

    /**
     * Shows how many SMS are still to be sent; at 0 the progress ends.
     */
    public static void setSmsProgress(String left) {
        if (left.trim().equals("0")) {
            CheckNewPassThread.stopProgress();
            return;
        }
        SwingUtilities.invokeLater(() -> {
            smsProgrIcon.setIcon(new ImageIcon(pic("progress.gif")));
            smsProgrLabel.setText(language[10] + " " + left.trim());
        });
    }

    /**
     * A device's settings were read (or failed): its row in the progress window is updated.
     */
    public static void updSettingsLoaded(String imei, String status, String path) {
        SwingUtilities.invokeLater(() -> {
            ((SetComProgressTableModel) setComProgressTable.getModel()).updState(imei, status, path, true);
            if (!settingsProgressDialog.isVisible()) {
                settingsProgressDialog.setLocationRelativeTo(mw);
                settingsProgressDialog.setVisible(true);
            }
        });
    }

    // ---------------------------------------------------------------- language

    private void changeLanguage(String lang) {
        parseLanguage(lang);
        String fileName = Writables.getDispatcherAppDirPath() + "lang" + File.separatorChar + "selected.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(selectedLang);
        } catch (IOException e) {
            Logger.log(StandardError.FILE, e);
        }
        fillLangs();
        setLanguage(language);
    }

    /**
     * Every window, table header and model follows the language.
     */
    @Override
    public void setLanguage(String[] l) {
        setTitle(l[0]);
        langBoxFilling = true;
        langBox.setModel(new DefaultComboBoxModel<>(languages));
        langBox.setRenderer(rend);
        langBoxFilling = false;
        if (user_name.isEmpty()) {
            headerLabel.setText(l[0]);
        }
        loginTitle.setText(l[13]);
        int[] loginTexts = {17, 18, 19, 20, 220};
        for (int i = 0; i < loginLabels.length; i++) {
            loginLabels[i].setText(l[loginTexts[i]]);
        }
        connectButton.setText(l[23]);
        saveAccountButton.setText(l[24]);
        removeAccountButton.setText(l[25]);
        String[] tabs = {l[33], l[34], l[37], l[38], l[39]};
        for (int i = 0; i < tabs.length; i++) {
            jTabbedPane1.setTitleAt(i, tabs[i]);
        }
        int monitoring = jTabbedPane1.indexOfComponent(servDelTab);
        if (monitoring >= 0) {
            jTabbedPane1.setTitleAt(monitoring, l[460]);
        }
        searchButton.setText(l[5]);
        searchSetButton.setText(l[29]);
        columnsButton.setText(l[30]);
        editButton.setText(l[40]);
        passButton.setText(l[218]);
        removeButton.setText(l[41]);
        excelButton.setText(l[81]);
        logoutButton.setText(l[42]);
        int[] popupTexts = {40, 218, 45, 47, 41};
        for (int i = 0; i < popupItems.length; i++) {
            popupItems[i].setText(l[popupTexts[i]]);
        }
        commandsMenu.setText(l[402]);
        for (int i = 0; i < commandItems.size(); i++) {
            commandItems.get(i).setText(COMMANDS[i][1] == 0 ? "USSD" : l[COMMANDS[i][1]]);
        }
        int[] jobTexts = {413, 415, 416, 419, 420};
        for (int i = 0; i < jobItems.length; i++) {
            jobItems[i].setText(l[jobTexts[i]]);
        }
        approveAllButton.setText(l[48]);
        rejectAllButton.setText(l[49]);
        fromLabel.setText(l[94]);
        tillLabel.setText(l[97]);
        reportImeiLabel.setText(l[50]);
        int[] reportTexts = {445, 437, 440, 43, 354, 379, 381, 442, 443, 441, 436, 472, 54};
        for (int i = 0; i < reportRadios.size(); i++) {
            reportRadios.get(i).setText(l[reportTexts[i]].replaceAll("</?html>", "").replaceAll("<br>", " "));
        }
        reportButton.setText(l[55]);
        smsDelCheck.setText(l[56]);
        mailDelCheck.setText(l[57]);
        int[] delTexts = {267, 58, 59, 58, 60};
        for (int i = 0; i < delLabels.length; i++) {
            delLabels[i].setText(l[delTexts[i]]);
        }
        onlineCheck.setText(l[61]);
        saveDelButton.setText(l[202]);
        delSetSavedLabel.setText(l[145]);
        loggersCheck.setText(l[62]);
        enableGpioStateListener.setText(l[63]);
        actualCheck.setText(l[64]);
        indicationCheck.setText(l[65]);
        saveOptionsButton.setText(l[114]);
        remoteExcelButton.setText(l[81]);
        devicesExcelButton.setText(l[81]);
        gprsExcelButton.setText(l[81]);
        settingsProgressDialog.setTitle(l[66]);
        noIrzConnLabel.setText(l[2]);
        noConnLabel.setText(l[3]);
        if (!smsProgrLabel.getText().isEmpty()) {
            smsProgrLabel.setText(l[283]);
        }
        curLabel.setText(DeviceTableModel.getCurText());

        monitoringPanel.setLanguage(l);
        savePassDialog.setLanguage(l);
        showColumnsDialog.setLanguage(l);
        ((DeviceTableModel) devicesTable.getModel()).modelChanged();
        ((NewDevsTableModel) newDevsTable.getModel()).modelChanged();
        ((RemoteReportTableModel) remoteReportTable.getModel()).modelChanged();
        ((DevicesReportTableModel) devicesReportTable.getModel()).modelChanged();
        ((GPRSTableModel) gprsTable.getModel()).modelChanged();
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof Translatable && w != this && w.isDisplayable()) {
                ((Translatable) w).setLanguage(l);
            }
        }
    }

    /**
     * Enter in the main window saves the monitoring settings while their tab is shown.
     */
    @Override
    public void accept() {
        if (jTabbedPane1.getSelectedComponent() == servDelTab) {
            monitoringPanel.accept();
        }
    }

    /**
     * Escape in the main window reloads the monitoring settings while their tab is shown.
     */
    @Override
    public void reject() {
        if (jTabbedPane1.getSelectedComponent() == servDelTab) {
            monitoringPanel.reject();
        }
    }
}
