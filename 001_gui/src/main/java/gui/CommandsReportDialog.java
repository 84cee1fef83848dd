/*
 * Shows a window with a table of command report entries. The report type given to the constructor
 * fixes the column headers, the column widths and how each cell is worked out from an entry's
 * command and answer bytes. Incoming lists pass through
 * sortAndUniqueCommandReportDataByQueuedDate, which keeps one entry per entryId. addData and
 * updData then swap that list into the data field, retitle the window for the mixed type, notify
 * the table model and show the window again. The inner CommandTableModel reads the outer data and
 * reportType directly and decodes each cell on demand, while two buttons hand the model to the
 * Excel and XML writers. State is shared with MainWindow through its static crd and crdg
 * references, which closing clears when they point at this dialog, and one four-byte buffer is
 * reused by every multi-byte decode.
 */
package gui;

import static java.nio.charset.StandardCharsets.UTF_8;

import clientapp.DBHelper;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import enums.StandardError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import reports.CommandReportEntry;
import reports.GPRSReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.CommonUtils;
import utils.Copier;
import utils.HexConverter;
import utils.Logger;

public class CommandsReportDialog extends AbstractFrame {

    /**
     * Fixed at construction; setLanguage, customizeTableLook, getValueAt and getAnswer all branch
     * on it, so a new type needs a branch in each of them.
     */
    private final int reportType;
    /**
     * Always the output of sortAndUniqueCommandReportDataByQueuedDate: one entry per entryId in
     * ascending id order. The table model indexes it by row directly, so it is replaced whole and
     * never edited in place.
     */
    private List<CommandReportEntry> data;
    /**
     * Scratch space for big-endian two- and four-byte values in getIOVal; each use puts, flips,
     * reads and then clears it, so the next decode starts at position 0.
     */
    private final ByteBuffer buf = ByteBuffer.allocate(4);

    /**
     * Report type codes passed to the constructor; every one of these eight values has a header
     * branch in CommandTableModel.setLanguage.
     */
    public static final int GPIOREPORTTYPE = 1;
    public static final int STATEREPORTTYPE = 2;
    public static final int SETTINGSREPORTTYPE = 3;
    public static final int MIXEDREPORTTYPE = -1;
    public static final int GPIOREPORTSTATE = 4;
    public static final int ALLCOMMANDSREPORT = 5;
    public static final int ALLWARNSREPORT = 6;
    public static final int WARNSREPORT = 7;

    private CommandTableModel tableModel;
    public JTable commandsTable;
    private JButton commandsToExcelButton;
    private JButton commandsToXmlButton;
    /**
     * Static, so each newly built dialog replaces the reference held here.
     */
    public static JScrollPane jScrollPane6;

    /**
     * The entry list must be stored before initComponents, because building the table model reads
     * its size and the report type.
     */
    public CommandsReportDialog(int type, ArrayList<CommandReportEntry> data) {
        this.reportType = type;
        // The caller's list is reversed in place by this call.
        this.data = sortAndUniqueCommandReportDataByQueuedDate(data);
        initComponents();
        setPreferredSize(new Dimension(1240, 570));
        // Only these two types run closeWindow when the window's close button is used; accept and
        // reject run it for every type.
        if (this.reportType == MIXEDREPORTTYPE || this.reportType == GPIOREPORTSTATE) {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeWindow();
                }
            });
        }
    }

    @Override
    public void accept() {
        closeWindow();
    }

    @Override
    public void reject() {
        closeWindow();
    }

    private void closeWindow() {
        // the GPIO/SMS window is opened anew at the next event
        if (MainWindow.crdg == this) {
            MainWindow.crdg = null;
        }
        // only the "sent commands" window stops its refresh
        if (MainWindow.crd != this) {
            return;
        }
        // At this point crd is this dialog, so the lock is the same monitor that the synchronized
        // addData and updData hold, and the refresh is not cleared while an update is running.
        try {
            synchronized (MainWindow.crd) {
                DBHelper.setRefreshCommandsToNull();
            }
            MainWindow.crd = null;
        } catch (NullPointerException ee) {
            Logger.log(StandardError.DATA, ee);
            MainWindow.crd = null;
        }
    }

    public int getAllCount() {
        return data.size();
    }

    /**
     * Counts entries whose isComplete() is true; updData compares this count before and after a
     * refresh to decide whether to show the window again.
     */
    public int getCompleteCount() {
        int c = 0;
        for (CommandReportEntry aData : data) {
            if (aData.isComplete()) {
                c++;
            }
        }
        return c;
    }

    @SuppressWarnings("serial")
    private void initComponents() {

        JPanel contentPanel = new JPanel();
        jScrollPane6 = new JScrollPane();
        // The renderer override applies to every cell, so the stripes and tooltips hold whatever
        // renderer a column uses.
        commandsTable = new JTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new Color(88, 99, 105));
                // Stripes follow the view row index: even rows grey, odd rows white.
                c.setBackground(row % 2 == 0 ? new Color(231, 233, 234) : Color.WHITE);

                JComponent jc = ((JComponent) c);
                try {
                    jc.setToolTipText(this.getValueAt(row, column).toString());
                } catch (NullPointerException e) {
                    // cells without a value get no tooltip
                }
                return jc;
            }
        };
        // The labels come from fixed MainWindow.language indexes; setLanguage re-applies the same
        // indexes when the language changes.
        commandsToExcelButton = new GradientButton(MainWindow.language[81],
                null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        commandsToXmlButton = new GradientButton(MainWindow.language[135],
                null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(1240, 570));
        setResizable(false);

        setPreferredSize(new java.awt.Dimension(1240, 570));

        contentPanel.setBackground(new java.awt.Color(242, 245, 236));
        contentPanel.setPreferredSize(new java.awt.Dimension(700, 600));

        jScrollPane6.setBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 0, new java.awt.Color(160, 159, 159)));
        jScrollPane6.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane6.setPreferredSize(new java.awt.Dimension(580, 402));
        jScrollPane6.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom vertical scroll bar to 23 pixels and keeps its own preferred height.
        Dimension scrollBarDim = new Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim);
        // Fills the gap above the vertical scroll bar beside the table header.
        JPanel corner = new JPanel();
        corner.setBackground(new Color(17, 79, 143));
        corner.setPreferredSize(new Dimension(20, 20));
        corner.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(129, 128, 128)));
        jScrollPane6.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, corner);
        commandsTable.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        commandsTable.setForeground(new java.awt.Color(88, 99, 105));

        tableModel = new CommandTableModel();
        commandsTable.setModel(tableModel);
        commandsTable.setRowSelectionAllowed(true);
        commandsTable.setShowHorizontalLines(false);
        // A click copies the clicked cell through Copier; the selection listener below copies
        // again when the selection changes.
        commandsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                Copier.copyTableCell(commandsTable);
            }
        });
        // selected rows are expanded so that their wrapped text fits
        commandsTable.getSelectionModel().addListSelectionListener(e -> {
            Copier.copyTableCell(commandsTable);
            // First every row goes back to 16 pixels, so rows that were selected before shrink
            // again.
            for (int row = 0; row < commandsTable.getRowCount(); row++) {
                commandsTable.setRowHeight(row, 16);
            }
            // Height is estimated at 12 pixels per character of column width. A 240-pixel column
            // fits 20 characters, so a 50-character value gives 50/20+1 = 3 lines and a row of 48
            // pixels.
            for (int row : commandsTable.getSelectedRows()) {
                int h = 1;
                for (int column = 0; column < commandsTable.getColumnCount(); column++) {
                    String text = commandsTable.getValueAt(row, column).toString();
                    h = Math.max(h, text.length() / (commandsTable.getColumnModel().getColumn(column).getPreferredWidth() / 12) + 1);
                }
                commandsTable.setRowHeight(row, 16 * Math.max(1, h));
            }
        });
        // Run after the model is set, so the columns it styles already exist.
        customizeTableLook();
        jScrollPane6.setViewportView(commandsTable);

        initButton(commandsToExcelButton);
        commandsToExcelButton.setPreferredSize(new java.awt.Dimension(175, 23));
        commandsToExcelButton.addActionListener(evt -> commandsToExcelButtonActionPerformed());

        initButton(commandsToXmlButton);
        commandsToXmlButton.setPreferredSize(new java.awt.Dimension(175, 23));
        commandsToXmlButton.addActionListener(evt -> commandsToXmlButtonActionPerformed());

        // Fixed gaps and sizes place the 1215-pixel table above the two export buttons; the window
        // is not resizable, so these sizes hold.
        GroupLayout panelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelLayout.createSequentialGroup()
                                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(panelLayout.createSequentialGroup()
                                                .addGap(332, 332, 332)
                                                .addComponent(commandsToExcelButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                .addGap(137, 137, 137)
                                                .addComponent(commandsToXmlButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(panelLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, 1215, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap(34, Short.MAX_VALUE))
        );

        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                                .addGap(25, 25, 25)
                                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(commandsToExcelButton, GroupLayout.Alignment.TRAILING,
                                                GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(commandsToXmlButton, GroupLayout.Alignment.TRAILING,
                                                GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(84, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, 1250, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 593, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Suggests a file name taken from the window title with html tags removed and each <br> turned
     * into a space, so a title "<html>A<br>B</html>" gives "A B.xls".
     */
    private void commandsToExcelButtonActionPerformed() {
        CommonUtils.setFileChooserExcelMode(MainWindow.saveConfigFileChooser);
        MainWindow.saveConfigFileChooser.setSelectedFile(new File(getTitle().
                replaceAll("</?html>", "").
                replaceAll("<br>", " ") +
                ".xls"
        ));
        int returnVal = MainWindow.saveConfigFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfigFileChooser.getSelectedFile();
            // If the chosen file exists and the user declines to overwrite it, the method calls
            // itself to reopen the chooser; each decline adds one nested call.
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToExcelButtonActionPerformed();
                    return;
                }
            }
            WriteExcel comRep = new WriteExcel();
            comRep.setOutputFile(file.getAbsolutePath());
            try {
                // The spreadsheet is built from the table model, so it holds the same decoded text
                // the table shows; write failures are logged and reported in an error dialog.
                comRep.writeCommandReport(tableModel);
            } catch (IOException | WriteException ex) {
                Logger.log(StandardError.DATA, ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Same naming and overwrite flow as the Excel export, with an .xml extension.
     */
    private void commandsToXmlButtonActionPerformed() {
        CommonUtils.setFileChooserXmlMode(MainWindow.saveConfigFileChooser);
        MainWindow.saveConfigFileChooser.setSelectedFile(new File(getTitle().
                replaceAll("</?html>", "").
                replaceAll("<br>", " ") +
                ".xml"
        ));
        int returnVal = MainWindow.saveConfigFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfigFileChooser.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToXmlButtonActionPerformed();
                    return;
                }
            }
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                // Unlike the Excel export, the XML writer also gets the report type and the raw
                // entry list as well as the model; only FileNotFoundException is caught here.
                WriteXML.writeCommandsReport(this.reportType, tableModel, this.data);
            } catch (FileNotFoundException ex) {
                Logger.log(StandardError.FILE, ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Runs at build time and again, deferred, after each model change. fireTableStructureChanged
     * makes a JTable with default settings rebuild its columns, which drops the widths and
     * renderers set here.
     */
    private void customizeTableLook() {
        commandsTable.getTableHeader().setBackground(new java.awt.Color(160, 166, 170));
        commandsTable.getTableHeader().setForeground(Color.WHITE);
        commandsTable.getTableHeader().setFont(new java.awt.Font("Arial", 0, 12));
        int[] widths;
        // Each width array has as many entries as the header set for its type: 7 for mixed, GPIO
        // state and all commands, 6 for GPIO, 4 for state, 5 for all warnings, 3 for warnings, and
        // 5 for the settings type that reaches the final else.
        if (this.reportType == MIXEDREPORTTYPE || this.reportType == GPIOREPORTSTATE || this.reportType == ALLCOMMANDSREPORT) {
            widths = new int[]{120, 200, 120, 120, 240, 140, 250};
        } else if (this.reportType == GPIOREPORTTYPE) {
            widths = new int[]{120, 260, 90, 350, 120, 250};
        } else if (this.reportType == STATEREPORTTYPE) {
            widths = new int[]{180, 220, 180, 610};
        } else if (this.reportType == ALLWARNSREPORT) {
            widths = new int[]{120, 200, 120, 90, 660};
        } else if (this.reportType == WARNSREPORT) {
            widths = new int[]{120, 90, 980};
        } else {
            widths = new int[]{180, 280, 220, 180, 330};
        }
        TableRenderer.rowRender(widths, commandsTable);
        // A separate line-wrapping renderer per column, so long answers wrap inside the cell
        // instead of being cut off.
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setCellRenderer(new LineWrapTableCellRenderer());
        }
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
        // Row, column and single-cell selection are all enabled, so one cell can be selected and
        // copied.
        commandsTable.setRowSelectionAllowed(true);
        commandsTable.setColumnSelectionAllowed(true);
        commandsTable.setCellSelectionEnabled(true);
    }

    /**
     * Only the mixed type has a title rebuilt here, from the label and the complete and total
     * counts, e.g. "label 3(5)".
     */
    @Override
    public void setLanguage(final String[] language) {
        commandsToExcelButton.setText(language[81]);
        commandsToXmlButton.setText(language[135]);
        if (this.reportType == MIXEDREPORTTYPE) {
            setTitle(language[386] + " " + getCompleteCount() + "(" + getAllCount() + ")");
        }
        ((CommandTableModel) commandsTable.getModel()).setLanguage(language);
    }

    /**
     * Existing entries come first and new ones last; since deduplication keeps the last occurrence
     * of an id, a new entry replaces an older one with the same entryId.
     */
    public synchronized void addData(List<CommandReportEntry> data) {
        List<CommandReportEntry> merged = new ArrayList<>(this.data);
        merged.addAll(data);
        updData(merged);
    }

    public synchronized void updData(List<CommandReportEntry> data) {
        // The counts are read before the list is replaced so they can be compared with the new
        // ones below.
        int completed = getCompleteCount();
        int all = getAllCount();
        // Receives the caller's list, which is reversed in place as a side effect.
        this.data = sortAndUniqueCommandReportDataByQueuedDate(data);
        if (this.reportType == MIXEDREPORTTYPE) {
            setTitle(MainWindow.language[386] + " " + getCompleteCount() + "(" + getAllCount() + ")");
        }
        tableModel.dataChanged();
        // The window is shown if hidden, or shown again when the total or completed count changed;
        // on a window that is already visible, setVisible(true) brings it to the front.
        if (!isVisible() || all != getAllCount() || completed != getCompleteCount()) {
            setVisible(true);
        }
    }

    // keeps the last entry for each id, ordered by id
    private synchronized List<CommandReportEntry> sortAndUniqueCommandReportDataByQueuedDate(List<CommandReportEntry> data) {
        Set<Long> keySet = new HashSet<>();
        // Reversing puts the last occurrence of each id first, and HashSet.add returns true only
        // the first time an id appears, so that one survives. Ids [3, 1, 3'] become [3', 1, 3],
        // keep 3' and 1, then sort to [1, 3']. An empty list gives an empty result.
        Collections.reverse(data);
        return data.stream()
                .filter(x -> keySet.add(x.entryId))
                .sorted(Comparator.comparingLong(o -> o.entryId))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("serial")
    public class CommandTableModel extends AbstractTableModel implements GeneralTableModel, Translatable {

        private String[] columnNames;
        private final DateFormat dt;

        public CommandTableModel() {
            // Uses the DateFormat held in RemoteReportTableModel.df rather than one of its own.
            dt = RemoteReportTableModel.df;
            setLanguage(MainWindow.language);
        }

        /**
         * Notifies listeners that the rows changed, then restyles the table once the current event
         * has been processed.
         */
        public void dataChanged() {
            fireTableDataChanged();
            SwingUtilities.invokeLater(() -> customizeTableLook());
        }

        @Override
        public String[] getHeaders() {
            return columnNames;
        }

        @Override
        public void setLanguage(String[] language) {
            // Header arrays must match the widths in customizeTableLook and the column cases in
            // getValueAt for the same type; several types reuse the same language indexes for
            // columns that show the same field.
            if (CommandsReportDialog.this.reportType == GPIOREPORTTYPE) {
                columnNames = new String[]{language[355], language[356], language[370], language[337], language[358], language[359]};
            } else if (CommandsReportDialog.this.reportType == STATEREPORTTYPE) {
                columnNames = new String[]{language[355], language[356], language[358], language[359]};
            } else if (CommandsReportDialog.this.reportType == SETTINGSREPORTTYPE) {
                columnNames = new String[]{language[355], language[356], language[380], language[358], language[359]};
            } else if (CommandsReportDialog.this.reportType == MIXEDREPORTTYPE || CommandsReportDialog.this.reportType == ALLCOMMANDSREPORT) {
                columnNames = new String[]{language[22], language[78], language[383], language[355], language[356], language[384], language[359]};
            } else if (CommandsReportDialog.this.reportType == GPIOREPORTSTATE) {
                columnNames = new String[]{language[22], language[78], language[355], language[358], language[356], language[384], language[359]};
            } else if (CommandsReportDialog.this.reportType == ALLWARNSREPORT) {
                columnNames = new String[]{language[22], language[78], language[355], language[461], language[462]};
            } else if (CommandsReportDialog.this.reportType == WARNSREPORT) {
                columnNames = new String[]{language[355], language[461], language[462]};
            }
            // Called first from the constructor before the table is attached; the deferred
            // customizeTableLook then runs after the model is set.
            fireTableStructureChanged();
            SwingUtilities.invokeLater(() -> customizeTableLook());
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return CommandsReportDialog.this.data.size();
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            // The row picks the entry and the report type decides which field each column shows; a
            // column number with no case returns an empty string.
            CommandReportEntry entry = CommandsReportDialog.this.data.get(row);

            if (CommandsReportDialog.this.reportType == GPIOREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescription(entry.comId, entry.com);
                    case 2:
                        return getIOPart(entry);
                    case 3:
                        return getIOVal(entry);
                    case 4:
                        return getDate(entry.ansDate);
                    case 5:
                        return getAnswer(entry);
                }
            } else if (CommandsReportDialog.this.reportType == STATEREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescription(entry.comId, entry.com);
                    case 2:
                        return getDate(entry.ansDate);
                    case 3:
                        return getAnswer(entry);
                }
            } else if (CommandsReportDialog.this.reportType == SETTINGSREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescription(entry.comId, entry.com);
                    case 2:
                        // Command id 19 has no value column.
                        if (entry.comId == 19) {
                            return "";
                        }
                        // Takes the text after the first '=' and drops the last character, so
                        // "k=12;" gives "12". With no '=' the whole text is kept except its last
                        // character.
                        String c = new String(entry.com, UTF_8);
                        return c.substring(c.indexOf("=") + 1, c.length() - 1);
                    case 3:
                        return getDate(entry.ansDate);
                    case 4:
                        return getAnswer(entry);
                }
            } else if (CommandsReportDialog.this.reportType == MIXEDREPORTTYPE || CommandsReportDialog.this.reportType == ALLCOMMANDSREPORT) {
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description == null ? "" : entry.description;
                    case 2:
                        return getDate(entry.queued);
                    case 3:
                        return getDate(entry.comDate);
                    case 4:
                        return getCommandDescription(entry.comId, entry.com);
                    case 5:
                        return getCommandNote(entry);
                    case 6:
                        return getAnswer(entry);
                }
            } else if (CommandsReportDialog.this.reportType == GPIOREPORTSTATE) {
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description == null ? "" : entry.description;
                    case 2:
                        return getDate(entry.comDate);
                    case 3:
                        return getDate(entry.ansDate);
                    case 4:
                        return getCommandDescription(entry.comId, entry.com);
                    case 5:
                        return getCommandNote(entry);
                    case 6:
                        return getAnswer(entry);
                }
            } else if (CommandsReportDialog.this.reportType == ALLWARNSREPORT) {
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description == null ? "" : entry.description;
                    case 2:
                        return getDate(entry.ansDate);
                    case 3:
                        // Appends the first answer byte, read as a signed number, to a fixed
                        // label.
                        return MainWindow.language[349].concat(String.valueOf(entry.ans[0]));
                    case 4:
                        return DeliveryPanel.getGpioLabel(entry.ans[0]);
                }
            } else if (CommandsReportDialog.this.reportType == WARNSREPORT) {
                switch (col) {
                    case 0:
                        return getDate(entry.ansDate);
                    case 1:
                        return MainWindow.language[349].concat(String.valueOf(entry.ans[0]));
                    case 2:
                        return DeliveryPanel.getGpioLabel(entry.ans[0]);
                }
            }
            return "";
        }

        /**
         * Builds the extra note column for the mixed, all-commands and GPIO-state types; ids
         * without a case give an empty string.
         */
        private Object getCommandNote(CommandReportEntry entry) {
            switch (entry.comId) {
                // Ids 1 to 5 combine the I/O part and the value parsed from the command text, e.g.
                // "label 4, label 1".
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return MainWindow.language[370] + " " + this.getIOPart(entry) + ", " + MainWindow.language[385] + " " + getIOVal(entry);
                case 6:
                case 7:
                    return "";

                case 17:
                    String c = new String(entry.com, UTF_8);
                    // When the text holds "ipr", the part after it, minus the last character, gets
                    // each '=' replaced by ", ", so "ipr1=2;" becomes a label plus "1, 2".
                    // Otherwise the full text is returned.
                    c = (c.length() >= 4) && c.contains("ipr")
                            ? MainWindow.language[36] + c.substring(c.indexOf("ipr") + 3, c.length() - 1).replace("=", ", ")
                            : c;
                    return c;

                case 18:
                    c = new String(entry.com, UTF_8);
                    // Same rule as the settings value column: text after '=', minus the last
                    // character, but an empty string when there is no '='.
                    int i = c.indexOf("=");
                    if (i == -1) {
                        return "";
                    }
                    return c.substring(i + 1, c.length() - 1);

                case 20:
                    return MainWindow.language[370] + " " + getIOPart(entry);

                case 21:
                    // Decoded with the platform default charset, unlike the UTF-8 decoding used
                    // for the other ids; anything other than "ussd_sms" loses its first seven
                    // characters.
                    String ussd = new String(entry.com);
                    if ("ussd_sms".equals(ussd)) {
                        return "SMS";
                    }
                    ussd = ussd.substring(7);
                    return ussd;

                default:
                    return "";
            }
        }

        /**
         * A timestamp of 0 means the event has not happened and shows as blank; other values are
         * shifted through serverSettings.localTimeMillis before formatting.
         */
        private String getDate(long timestamp) {
            if (timestamp == 0) {
                return "";
            }
            return dt.format(new Date(MainWindow.serverSettings.localTimeMillis(timestamp)));
        }

        private String getAnswer(CommandReportEntry entry) {
            if (entry.ans == null || new String(entry.ans).equalsIgnoreCase("null")) {
                // The entry itself is changed, so later calls and the exports see an empty answer
                // instead of null or the text "null".
                entry.ans = new byte[0];
            }

            // The checks run in order: an error with bytes uses the last answer byte as its code,
            // so an error answer never reaches the attempt check or the per-command decoding.
            if (entry.error && entry.ans.length != 0) {
                return getErrorDescription(entry.ans[entry.ans.length - 1]);
            }

            // More than two attempts shows a fixed label even when answer bytes exist.
            if (entry.attempts > 2) {
                return MainWindow.language[382];
            }

            // With no answer bytes: a set answer date gives one label; otherwise the mixed type
            // shows blank, and other types show one label for an unsent command (comDate 0) and
            // another for a sent one.
            if (entry.ans.length == 0) {
                return entry.ansDate > 0 ? MainWindow.language[114] :
                        (CommandsReportDialog.this.reportType != MIXEDREPORTTYPE ?
                                (entry.comDate == 0 ? MainWindow.language[113] : MainWindow.language[382]) : "");
            }

            switch (entry.comId) {
                case 0:
                    return HexConverter.bytesToPrintableHex(entry.ans, true);

                case 6:
                case 7:
                    return getIOVal(entry);

                case 14:
                    return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";

                // The first byte is read unsigned and offset by 100, so 150 gives "50" and 80
                // gives "-20".
                case 16:
                    return String.valueOf(Byte.toUnsignedInt(entry.ans[0]) - 100);

                case 21:
                    // Decodes as Cp1251 and turns each run of whitespace, '|' or '?' into one
                    // space. The printable hex form is added on a second line when it starts with
                    // "HEX:".
                    String text = (new String(entry.ans, Charset.forName("Cp1251"))).replaceAll("[\\s|?]+", " ").trim();
                    String hex = HexConverter.bytesToPrintableHex(entry.ans);
                    if (hex.startsWith("HEX:")) {
                        return text + "\n" + hex;
                    }
                    return text;

                default:
                    return HexConverter.bytesToPrintableHex(entry.ans);
            }
        }

        /**
         * Ids 1 to 5 parse the command text, while 6 to 13 decode answer bytes; an id with no case
         * returns an empty string.
         */
        private String getIOVal(CommandReportEntry entry) {
            String c;
            byte[] ans = entry.ans;
            switch (entry.comId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Returns the single character after the first '=', so "abc4=1x" gives "1";
                    // any "null" text is removed.
                    c = new String(entry.com, UTF_8);
                    c = c.length() >= 2 && c.contains("=")
                            ? c.substring(c.indexOf("=") + 1, c.indexOf("=") + 2)
                            : c;
                    return c.replace("null", "");

                case 6:
                    // each enabled GPIO: bit 7 enabled, bit 6 direction, bits 2-4 value type
                    StringBuilder state = new StringBuilder();
                    // ind walks the bytes and gnum numbers the GPIO descriptors from 1. Extra
                    // value bytes advance ind but not gnum, and disabled descriptors are skipped
                    // while still taking a number.
                    int ind = 0;
                    int gnum = 1;
                    while (ind < ans.length) {
                        if (((ans[ind] >> 7) & 1) == 1) {
                            state.append(gnum).append("(").append(((ans[ind] >> 6) & 1) == 1 ? "O" : "I").append("): ");
                            if (((ans[ind] >> 2) & 7) == 0) {
                                state.append((ans[ind] >> 1) & 1).append(". ");
                            } else if (((ans[ind] >> 2) & 7) == 1) {
                                // Types 1 and 2 read the next two bytes as an unsigned big-endian
                                // value. For bytes [0x82, 0x00, 0x86, 0x01, 0x2C] the result is
                                // "1(I): 1. 3(I): 300 label.": GPIO 1 is type 0 with bit 1 set,
                                // GPIO 2 is disabled, and GPIO 3 is type 1 with value 0x012C.
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(MainWindow.language[371]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 2) {
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(MainWindow.language[372]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 7) == 3 && entry.protVer.compareTo("1.0") > 0) {
                                buf.put(ans, ind + 1, 4);
                                buf.flip();
                                state.append(buf.getInt()).append(" ").append(MainWindow.language[398]).append(" ");
                                ind += 4;
                                buf.clear();
                            } else {
                                // Any other type discards everything decoded so far and stops, so
                                // the cell is empty.
                                state = new StringBuilder();
                                break;
                            }
                        }
                        ind++;
                        gnum++;
                    }
                    // Removes the trailing space left by the last ". " or " ".
                    if (state.length() > 0) {
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    }
                    return state.toString();

                case 7:
                    ind = 0;
                    state = new StringBuilder();
                    int cnum = 1;
                    while (ind < ans.length) {
                        // Each byte is one port numbered from 1, with its low six bits shown as
                        // DCD down to RI; byte 0x21 gives DCD=1 and RI=1 with the rest 0. Ports
                        // are separated by "\r", and the last one is removed below.
                        state.append(cnum).append(": ").append("DCD=").append((ans[ind] >> 5) & 1).append(", ").append("DTR=").append((ans[ind] >> 4) & 1).append(", ").append("DSR=").append((ans[ind] >> 3) & 1).append(", ").append("RTS=").append((ans[ind] >> 2) & 1).append(", ").append("CTS=").append((ans[ind] >> 1) & 1).append(", ").append("RI=").append(ans[ind] & 1).append("\r");
                        ind++;
                        cnum++;
                    }
                    if (state.length() > 0) {
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    }
                    return state.toString();

                case 8:
                case 13:
                    // Ids 8 and 13 show the second answer byte as a signed number; answers shorter
                    // than two bytes give an empty string.
                    if (ans == null || ans.length < 2) {
                        return "";
                    }
                    return ans[1] + "";

                case 9:
                case 10:
                case 11:
                case 12:
                    if (ans == null || ans.length < 3) {
                        return "";
                    }
                    // Bytes 1 and 2 form an unsigned big-endian number; byte 0 is the I/O part
                    // shown by getIOPart.
                    buf.put(ans, 1, 2);
                    buf.flip();
                    state = new StringBuilder((buf.getShort() & 0xFFFF) + "");
                    buf.clear();
                    if (entry.comId == 9 || entry.comId == 11) {
                        state.append(" ").append(MainWindow.language[371]);
                    } else {
                        // Ids 10 and 12 put a decimal point before the last digit, padding one
                        // digit with a leading zero: 123 gives "12.3" and 5 gives "0.5".
                        if (state.length() == 1) {
                            state.insert(0, "0");
                        }
                        state = new StringBuilder(state.substring(0, state.length() - 1) + "."
                                + state.substring(state.length() - 1) + " " + MainWindow.language[372]);
                    }
                    return state.toString();
                case 20:
                    return "0";
            }
            return "";
        }

        /**
         * Mirrors getIOVal: ids 1 to 5 read the text before '=', ids 8 to 13 read the first answer
         * byte, and id 20 reads the character after "del c".
         */
        private String getIOPart(CommandReportEntry entry) {
            String c;
            switch (entry.comId) {
                case 1:
                    c = new String(entry.com, UTF_8);
                    // Id 1 takes the text from index 3 up to the next '=', so "abc4=1x" gives "4";
                    // ids 2 to 5 below start at index 1 instead, so "a3=0x" gives "3".
                    c = c.length() >= 4 && c.indexOf("=", 3) != -1
                            ? c.substring(3, c.indexOf("=", 3))
                            : c;
                    return c.replace("null", "");
                case 2:
                case 3:
                case 4:
                case 5:
                    c = new String(entry.com, UTF_8);
                    c = c.length() >= 2 && c.indexOf("=", 1) != -1
                            ? c.substring(1, c.indexOf("=", 1))
                            : c;
                    return c.replace("null", "");
                case 6:
                case 7:
                    return "";

                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (entry.ans == null || entry.ans.length == 0) {
                        return "";
                    }
                    return entry.ans[0] + "";

                case 20:
                    c = new String(entry.com, UTF_8);
                    // Takes the one character after "del c", so "del c2" gives "2"; without that
                    // text the whole command is kept.
                    c = c.length() >= 6 && c.contains("del c")
                            ? c.substring(c.indexOf("del c") + 5, c.indexOf("del c") + 6)
                            : c;
                    return c.replace("null", "");
            }
            return "";
        }

        /**
         * The code arrives as a sign-extended byte; values 1 to 5 have labels and anything else
         * falls back to language[12].
         */
        private String getErrorDescription(int code) {
            switch (code) {
                case 1:
                    return MainWindow.language[373];
                case 2:
                    return MainWindow.language[374];
                case 3:
                    return MainWindow.language[375];
                case 4:
                    return MainWindow.language[376];
                case 5:
                    // Appends the second token of language[423] after splitting on whitespace, '|'
                    // or ':'.
                    return MainWindow.language[375] + MainWindow.language[423].split("[\\s|:]+")[1];
            }
            return MainWindow.language[12];
        }

        /**
         * Ids 1 to 21 map to fixed labels, with 2 to 5 sharing one; any other id shows the command
         * bytes as printable hex, with the extra flag set only for id 0.
         */
        private String getCommandDescription(int comId, byte[] com) {
            switch (comId) {
                case 1:
                    return MainWindow.language[360];
                case 2:
                case 3:
                case 4:
                case 5:
                    return MainWindow.language[361];
                case 6:
                    return MainWindow.language[362];
                case 7:
                    return MainWindow.language[363];
                case 8:
                    return MainWindow.language[364];
                case 9:
                    return MainWindow.language[365];
                case 10:
                    return MainWindow.language[366];
                case 11:
                    return MainWindow.language[367];
                case 12:
                    return MainWindow.language[368];
                case 13:
                    return MainWindow.language[369];
                case 14:
                    return MainWindow.language[344];
                case 15:
                    return MainWindow.language[377];
                case 16:
                    return MainWindow.language[378];
                case 17:
                    return MainWindow.language[332];
                case 18:
                    return MainWindow.language[333];
                case 19:
                    return MainWindow.language[394];
                case 20:
                    return MainWindow.language[397];
                case 21:
                    return "USSD";
                default:
                    String s = HexConverter.bytesToPrintableHex(com, (comId == 0));
                    return s.isEmpty() ? "" : s;
            }
        }

        @Override
        public Class<?> getColumnClass(int c) {
            // Reports each column's class from the first row's value, so the type follows that
            // row's cell; display itself uses the wrapping renderer set per column.
            return getValueAt(0, c).getClass();
        }

    }
}
