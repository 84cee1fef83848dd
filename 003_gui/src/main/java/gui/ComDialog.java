/*
 * Manages COM port pairs through Com0Com: it lists existing pairs, lets the user delete a pair
 * that is not in use, and creates a new pair from two typed port numbers. updateComs is the
 * refresh path. It reloads pairs from Com0Com, has DBHelper mark the busy ones, can prefill the
 * inputs with a free pair, and passes the list to setComs, which rebuilds the list model and calls
 * Tray.confFrame.setComs. The coms list is shared by the list model, the custom selection model,
 * the renderer and both button handlers, all of which index it by row. Create and delete each
 * refresh first and then check against the fresh list.
 */
package gui;

import ui.MyScrollBarUI;


import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.Com0Com;
import utils.ComPair;
import utils.Logger;
import utils.ValidationAdapter;

public class ComDialog extends JDialog {

    /**
     * Localised strings looked up by fixed index for the title, labels and button captions.
     */
    private final String[] language;
    /**
     * Row i of comList is coms.get(i); the selection model, the renderer and the delete handler
     * all depend on that, so replace it only through setComs, which swaps the model at the same
     * time.
     */
    private ArrayList<ComPair> coms; //only for com pairs

    private JTextField com0Field;
    private JTextField com1Field;
    private JList<String> comList;
    private JButton createBut;
    private JLabel createLabel;
    private JButton delBut;
    private JLabel existLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JButton okBut;

    /**
     * Only builds the widgets; the list stays empty until updateComs, or a create or delete,
     * supplies pairs.
     */
    ComDialog(Frame parent, boolean modal, String[] language) {
        super(parent, modal);
        this.language = language;

        initComponents();
    }

    /**
     * Shows each pair as its first port followed by its partner in brackets, so a pair (3, 4)
     * appears as "COM3 (COM4)". The anonymous model reads the coms field on every call rather than
     * keeping a copy.
     */
    private void setComs(ArrayList<ComPair> coms) {
        this.coms = coms;
        Tray.confFrame.setComs();
        comList.setModel(new AbstractListModel<String>() {

            @Override
            public int getSize() {
                return ComDialog.this.coms.size();
            }

            @Override
            public String getElementAt(int i) {
                return "COM" + ComDialog.this.coms.get(i).com0 + " (COM" + ComDialog.this.coms.get(i).com1 + ")";
            }
        });
    }

    /**
     * A null pair means no free pair is available. In that case the inputs are cleared and
     * disabled along with the create button. Otherwise the inputs are prefilled with the suggested
     * numbers.
     */
    private void setFreeComs(ComPair pair) {
        if (pair != null) {
            com0Field.setText(String.valueOf(pair.com0));
            com1Field.setText(String.valueOf(pair.com1));
            com0Field.setEnabled(true);
            com1Field.setEnabled(true);
            createBut.setEnabled(true);
        } else {
            com0Field.setText("");
            com1Field.setText("");
            com0Field.setEnabled(false);
            com1Field.setEnabled(false);
            createBut.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jSeparator1 = new JSeparator();
        existLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        comList = new JList<>();
        delBut = new GradientButton(language[34], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        createLabel = new JLabel();
        jLabel3 = new JLabel();
        com0Field = new JTextField();
        jLabel4 = new JLabel();
        com1Field = new JTextField();
        createBut = new GradientButton(language[99], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        okBut = new GradientButton(language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(language[98]);
        setPreferredSize(new Dimension(380, 455));
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown();
            }
        });

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new AbsoluteLayout());

        jSeparator1.setPreferredSize(new Dimension(200, 10));
        jPanel1.add(jSeparator1, new AbsoluteConstraints(20, 270, 334, -1));

        existLabel.setFont(new Font("Arial", 1, 13)); // NOI18N
        existLabel.setForeground(new Color(88, 99, 105));
        existLabel.setText(language[101]);
        existLabel.setToolTipText(language[174]);
        jPanel1.add(existLabel, new AbsoluteConstraints(20, 20, 310, -1));

        comList.setFont(new Font("Arial", 0, 13)); // NOI18N
        comList.setForeground(new Color(88, 99, 105));
        // Starts with an empty model so nothing is listed before the first setComs.
        comList.setModel(new AbstractListModel<String>() {
            final String[] strings = {};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public String getElementAt(int i) {
                return strings[i];
            }
        });
        comList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        comList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The selection model installed here decides which rows can really be selected. The
        // renderer installed next greys out pairs whose used flag is set.
        comList.setSelectionModel(new DisabledItemSelectionModel());
        comList.setCellRenderer(new DisabledItemListCellRenderer());
        comList.addListSelectionListener(this::comListValueChanged);
        jScrollPane1.setViewportView(comList);
        jScrollPane1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the vertical scroll bar to 23 pixels and keeps its preferred height.
        Dimension scrollBarDimx = new Dimension(23,
                jScrollPane1.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane1.getVerticalScrollBar().setPreferredSize(scrollBarDimx);

        jPanel1.add(jScrollPane1, new AbsoluteConstraints(87, 50, 200, 150));

        delBut.setFont(new Font("Arial", 1, 13)); // NOI18N
        delBut.setForeground(new Color(88, 99, 105));
        delBut.setText(language[34]);
        delBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The delete runs synchronously on the event thread, so the wait cursor lasts exactly as
        // long as the call.
        delBut.addActionListener(evt -> {
            setCursor(ConfigurationFrame.waitCursor);
            delButActionPerformed();
            setCursor(ConfigurationFrame.defaultCursor);
        });
        jPanel1.add(delBut, new AbsoluteConstraints(127, 220, 120, 23));

        createLabel.setFont(new Font("Arial", 1, 13)); // NOI18N
        createLabel.setForeground(new Color(88, 99, 105));
        createLabel.setText(language[100]);
        createLabel.setToolTipText(language[174]);
        jPanel1.add(createLabel, new AbsoluteConstraints(20, 290, 330, -1));

        jLabel3.setFont(new Font("Arial", 1, 13)); // NOI18N
        jLabel3.setForeground(new Color(88, 99, 105));
        jLabel3.setText("COM");
        jPanel1.add(jLabel3, new AbsoluteConstraints(20, 325, -1, -1));

        initComField(com0Field);
        jPanel1.add(com0Field, new AbsoluteConstraints(55, 320, 35, -1));

        jLabel4.setFont(new Font("Arial", 1, 13)); // NOI18N
        jLabel4.setForeground(new Color(88, 99, 105));
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("COM");
        jPanel1.add(jLabel4, new AbsoluteConstraints(105, 325, 40, -1));

        initComField(com1Field);
        jPanel1.add(com1Field, new AbsoluteConstraints(150, 320, 35, -1));

        createBut.setFont(new Font("Arial", 1, 13)); // NOI18N
        createBut.setForeground(new Color(88, 99, 105));
        createBut.setText(language[99]);
        createBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The button is disabled while the pair is created. Afterwards its state follows
        // com0Field. After a successful install, setFreeComs has re-enabled or disabled the field
        // depending on whether another free pair exists. On a validation failure the field keeps
        // its state, so the button comes back.
        createBut.addActionListener(evt -> {
            createBut.setEnabled(false);
            setCursor(ConfigurationFrame.waitCursor);
            createButActionPerformed();
            createBut.setEnabled(com0Field.isEnabled());
            setCursor(ConfigurationFrame.defaultCursor);
        });
        jPanel1.add(createBut, new AbsoluteConstraints(210, 320, 100, 23));

        okBut.setFont(new Font("Arial", 1, 13)); // NOI18N
        okBut.setForeground(new Color(88, 99, 105));
        okBut.setText(language[5]);
        okBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okBut.addActionListener(evt -> okButActionPerformed());
        jPanel1.add(okBut, new AbsoluteConstraints(127, 375, 120, 23));

        jLabel1.setFont(new Font("Arial", 1, 13)); // NOI18N
        jLabel1.setForeground(new Color(88, 99, 105));
        jLabel1.setText("(");
        jPanel1.add(jLabel1, new AbsoluteConstraints(110, 324, -1, -1));

        jLabel2.setFont(new Font("Arial", 1, 13)); // NOI18N
        jLabel2.setForeground(new Color(88, 99, 105));
        jLabel2.setText(")");
        jPanel1.add(jLabel2, new AbsoluteConstraints(187, 324, -1, -1));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 424, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 475, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Shared setup for both port inputs; the parameter shadows the field of the same name.
     * Keystrokes are filtered by ValidationAdapter with argument 3 and the digit pattern [0-9].
     * The 1..256 range is only checked when a pair is created.
     */
    private void initComField(JTextField com0Field) {
        com0Field.setFont(new Font("Arial", 0, 13));
        com0Field.setForeground(new Color(88, 99, 105));
        com0Field.setText("");
        com0Field.setPreferredSize(new Dimension(83, 23));
        com0Field.setUI(new RoundFieldUI());
        com0Field.addKeyListener(new ValidationAdapter(com0Field, 3, "[0-9]"));
        com0Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    private void createButActionPerformed() {
        try {
            // Reloads the pairs before validating so the free-port checks below see the current
            // state. updateComs(false) leaves the typed numbers alone. If the reload fails, an
            // error dialog is shown and nothing is created.
            updateComs(false);
        } catch (IOException | SQLException e) {
            Logger.log(e);
            new ErrorDialog().show(ConfigurationFrame.language[36], ConfigurationFrame.language[22], jPanel1);
            return;
        }

        // Clears red marks left by an earlier attempt. Each failed check below marks only the
        // offending field and stops at the first failure.
        ConfigurationFrame.showValid(com0Field, true);
        ConfigurationFrame.showValid(com1Field, true);

        int[] nums = new int[2];

        //check for input errors
        try {
            // A non-number such as "abc" throws NumberFormatException. A number outside 1..256
            // such as "0" throws IllegalArgumentException. The broad catch turns both into an
            // invalid mark on this field.
            nums[0] = Integer.parseInt(com0Field.getText().trim());
            if (nums[0] < 1 || nums[0] > 256) {
                throw new IllegalArgumentException("wrong number");
            }
        } catch (Exception ex) {
            Logger.log(ex);
            ConfigurationFrame.showValid(com0Field, false);
            return;
        }
        try {
            nums[1] = Integer.parseInt(com1Field.getText().trim());
            if (nums[1] < 1 || nums[1] > 256) {
                throw new IllegalArgumentException("wrong number");
            }
        } catch (Exception ex) {
            Logger.log(ex);
            ConfigurationFrame.showValid(com1Field, false);
            return;
        }

        // A pair needs two different ports, so "5" and "5" marks both fields.
        if (nums[0] == nums[1]) {
            ConfigurationFrame.showValid(com0Field, false);
            ConfigurationFrame.showValid(com1Field, false);
            return;
        }

        //check if those COM ports exists in physical
        try {
            // The logic is inverted: a successful lookup means the port name already exists, so
            // the field is rejected. NoSuchPortException is the expected outcome and lets the
            // check continue.
            CommPortIdentifier.getPortIdentifier("COM" + nums[0]);
            ConfigurationFrame.showValid(com0Field, false);
            return;
        } catch (NoSuchPortException e) { }
        try {
            CommPortIdentifier.getPortIdentifier("COM" + nums[1]);
            ConfigurationFrame.showValid(com1Field, false);
            return;
        } catch (NoSuchPortException e) { }

        //check if those COM ports is free to use
        for (ComPair cp : coms) {
            if (cp.com0 == nums[0] || cp.com1 == nums[0]) {
                ConfigurationFrame.showValid(com0Field, false);
                return;
            }else if (cp.com0 == nums[1] || cp.com1 == nums[1]) {
                ConfigurationFrame.showValid(com1Field, false);
                return;
            }
        }

        // Also rejects ports named in the configuration frame's list. Only entries starting with
        // "COM" are compared, with the number taken after the prefix, so "COM7" gives 7.
        for (String c : Tray.confFrame.coms) {
            if (c.startsWith("COM")) {
                int com = Integer.parseInt(c.substring(3));
                if (com == nums[0]) {
                    ConfigurationFrame.showValid(com0Field, false);
                    return;
                } else if (com == nums[1]) {
                    ConfigurationFrame.showValid(com1Field, false);
                    return;
                }
            }
        }

        try {
            // An install result containing CANCEL or ERROR ends the attempt without a message and
            // without touching the list.
            String result = Com0Com.install(nums[0], nums[1]);
            if (result.contains("CANCEL") || result.contains("ERROR")){
                return;
            }
            // On success the new pair is appended to the local list rather than reloaded. The
            // inputs are then refilled with the next free pair, or disabled if there is none.
            coms.add(new ComPair(nums[0], nums[1]));
            setComs(coms);
            setFreeComs(Com0Com.getFreePair(coms));
        } catch (IOException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ConfigurationFrame.language[36], ConfigurationFrame.language[22], jPanel1);
        }
    }

    /**
     * Closing only disposes the dialog; created and deleted pairs are already applied.
     */
    private void okButActionPerformed() {
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.dispose();
    }

    /**
     * The row selected before the refresh is resolved to a pair by value. The refreshed list can
     * reorder or drop pairs, so the row number alone cannot be trusted. Any failure ends in the
     * same error dialog.
     */
    private void delButActionPerformed() {

        int ind = comList.getSelectedIndex();
        try {
            // Taken from the old list so the user's choice survives the refresh that follows.
            ComPair cp = coms.get(ind);
            Logger.log(cp.com0 + " - " + cp.com1);

            // Replaces coms with a fresh list whose used flags come from DBHelper. A pair that is
            // no longer present counts as a failed delete.
            updateComs(false);
            if (!coms.contains(cp)) {
                throw new IOException("unable to delete pair");
            }
            // Re-reads the pair and its row from the fresh list, so the used check below sees
            // current busy marks and the removal hits the right row.
            cp = coms.get(ind = coms.indexOf(cp));

            // Short-circuit order matters: Com0Com.remove is attempted only for a pair that is not
            // in use. A used pair, or a false result, raises the error.
            if (!cp.used && Com0Com.remove(cp.com0, cp.com1)) {
                coms.remove(ind);
                Logger.log(ind + " Removed");
                setComs(coms);
            }else{
                throw new IOException("unable to delete pair");
            }
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ConfigurationFrame.language[37], ConfigurationFrame.language[22], jPanel1);
        }
    }

    // Reloads the COM pairs and marks the ones in use
    public void updateComs(boolean updateInputs) throws IOException, SQLException {
        // The fresh list replaces the coms field through setComs, so ComPair objects held from
        // before belong to the old list. With updateInputs true, the port fields are also
        // prefilled with a free pair, or disabled when none is left.
        ArrayList<ComPair> coms = Com0Com.getComPairs();
        DBHelper.markBusyCOMs(coms);
        if (updateInputs) {
            setFreeComs(Com0Com.getFreePair(coms));
        }
        setComs(coms);
    }

    /**
     * The event is ignored and may be null, as formComponentShown passes. Delete is enabled only
     * when a row is selected and its pair is not in use.
     */
    private void comListValueChanged(ListSelectionEvent evt) {
        int ind = comList.getSelectedIndex();
        delBut.setEnabled((ind > -1 && !coms.get(ind).used));
    }

    /**
     * Keeps rows whose pair is in use from being selected. It ignores range requests and selects
     * single rows only.
     */
    private class DisabledItemSelectionModel extends DefaultListSelectionModel {

        @Override
        public void setSelectionInterval(int index0, int index1) {
            // A negative index1 clears the selection and passes through. A request that ends on a
            // used row is dropped, so clicking a busy pair leaves the selection as it was.
            if (index1 < 0 || !coms.get(index1).used) {
                super.setSelectionInterval(index0, index1);
            }
        }

        @Override
        public void addSelectionInterval(int index0, int index1) {
            // A free row is added by itself and index1 is ignored. For a used row it searches for
            // the nearest free row, away from the anchor. With rows 0 free, 1 used, 2 free and the
            // anchor at 0, adding row 1 scans forward and selects row 2. If no free row is found,
            // nothing is added.
            if (!coms.get(index0).used) {
                super.addSelectionInterval(index0, index0);
            } else if (getAnchorSelectionIndex() < index0) {
                for (int i = index0; i < coms.size(); i++) {
                    if (!coms.get(i).used) {
                        super.addSelectionInterval(i, i);
                        break;
                    }
                }
            } else {
                for (int i = index0; i >= 0; i--) {
                    if (!coms.get(i).used) {
                        super.addSelectionInterval(i, i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Paints used pairs as disabled, light-grey rows and does its own selection colouring.
     */
    private class DisabledItemListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // The default highlight is suppressed by passing false for both flags, so only the
            // branches below decide the colours.
            Component comp = super.getListCellRendererComponent(
                    list, value, index, false, false);
            if (coms.get(index).used) {
                comp.setForeground(new Color(230, 230, 230));
                comp.setEnabled(false);
            } else if (isSelected & cellHasFocus) {
                comp.setForeground(Color.WHITE);
                comp.setBackground(new Color(17, 79, 143));
            } else {
                comp.setForeground(new Color(88, 99, 105));
            }
            return comp;
        }
    }

    /**
     * On each showing, red marks from a previous session are cleared and the delete button is
     * re-evaluated against the current selection.
     */
    private void formComponentShown() {
        ConfigurationFrame.showValid(com0Field, true);
        ConfigurationFrame.showValid(com1Field, true);
        comListValueChanged(null);
    }

}
