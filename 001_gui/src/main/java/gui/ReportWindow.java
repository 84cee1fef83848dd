/*
 * Shows per-device connection report rows in a fixed-size table, adds one totals row at the end,
 * and exports the report to a spreadsheet or an XML file. The constructor stores the data before
 * calling initComponents, because initComponents already builds an AllConnectionsTableModel from
 * those fields. For ALLCONNECTIONSTYPE the constructor then installs a fresh model, shrinks the
 * scroll pane and moves both buttons. Both export handlers share MainWindow.saveConfigFileChooser,
 * suggest a file name taken from the window title, and ask before overwriting an existing file.
 * The Excel export reads the table model, while the XML export reads the raw entries and totals.
 */
package gui;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;

import enums.StandardError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reports.AllConnectionsReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.CommonUtils;
import utils.Logger;

@SuppressWarnings("serial")
public class ReportWindow extends AbstractFrame {

	/**
	 * The only type value for which column names, column widths, sizes and the Excel export are
	 * set up.
	 */
	public static final int ALLCONNECTIONSTYPE = 0;

	private final int type;
	private final ArrayList<AllConnectionsReportEntry> data;
	/**
	 * Total duration, formatted by GPRSTableModel.formatTimeLength in the totals row and passed
	 * unformatted to the XML writer.
	 */
	private final long allTime;
	/**
	 * Total traffic, shown as the raw number in the totals row.
	 */
	private final long allTraffic;

	/**
	 * gprsTable and jScrollPane6 belong to each ReportWindow and are assigned in
	 * initComponents.
	 */
	public JTable gprsTable;
	private JButton gprsToExcelButton;
	private JButton gprsToXmlButton;
	public JScrollPane jScrollPane6;

	/**
	 * Constructor; the fields must be assigned before initComponents runs, since the first table
	 * model is built from them there.
	 */
	public ReportWindow(int type, ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
		this.type = type;
		this.allTime = allTime;
		this.data = data;
		this.allTraffic = allTraffic;

		initComponents();
		if (type == ALLCONNECTIONSTYPE) {
			jScrollPane6.setSize(782, 450);
			// Replaces the model created in initComponents; its setLanguage call queues another
			// customizeTableLook, so the column widths are applied again.
			gprsTable.setModel(new AllConnectionsTableModel(data, allTime, allTraffic));

			// Only the x position changes here (y becomes 520); width and height keep the sizes
			// the layout gave the buttons.
			gprsToExcelButton.setBounds(70, 520, gprsToExcelButton.getWidth(), gprsToExcelButton.getHeight());
			gprsToXmlButton.setBounds(500, 520, gprsToXmlButton.getWidth(), gprsToXmlButton.getHeight());
			this.setPreferredSize(new Dimension(802, 600));
		}

		// For ALLCONNECTIONSTYPE this is 802x600; for any other type it is whatever preferred size
		// pack produced.
		this.setSize(getPreferredSize());
		this.setIconImages(MainWindow.windowIcons);
	}

	@Override
	public void setLanguage(String[] language) {

	}

	@Override
	public void accept() {
		// Accept and reject both just close the window; nothing is saved.
		this.dispose();
	}

	@Override
	public void reject() {
		this.dispose();
	}

	/**
	 * Styles the header, fixes the five column widths (151+140+181+140+140 = 752 px) with
	 * auto-resize off, and locks column resizing and reordering. It must run again after every
	 * table structure change, because Swing rebuilds the columns from the model and drops the
	 * widths. The width loop expects the model to have at least five columns.
	 */
	private void customizeTableLook() {
		gprsTable.getTableHeader().setBackground(new Color(160, 166, 170));
		gprsTable.getTableHeader().setForeground(Color.white);
		gprsTable.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 12));

		if (type == ALLCONNECTIONSTYPE) {
			int[] width3 = { 151, 140, 181, 140, 140 };
			gprsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			for (int i = 0; i < width3.length; i++) {
				gprsTable.getColumnModel().getColumn(i).setPreferredWidth(width3[i]);
			}
		}

		gprsTable.getTableHeader().setResizingAllowed(false);
		gprsTable.getTableHeader().setReorderingAllowed(false);

		TableRenderer.columnRender(gprsTable);

		gprsTable.setRowSelectionAllowed(false);

	}

	private void initComponents() {
		JPanel jPanel1 = new JPanel();
		jScrollPane6 = new JScrollPane();
		// The renderer override stripes rows by view index: even rows are light grey and odd rows
		// white, with one text colour for every cell.
		gprsTable = new JTable() {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				c.setForeground(new Color(88, 99, 105));
				c.setBackground((row % 2 == 0) ? new Color(231, 233, 234) : Color.WHITE);
				return c;
			}
		};

		gprsToExcelButton = new GradientButton(MainWindow.language[81], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
		gprsToXmlButton = new GradientButton(MainWindow.language[135], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

		setResizable(false);
		getContentPane().setLayout(new AbsoluteLayout());

		jPanel1.setBackground(new Color(242, 245, 236));
		jPanel1.setLayout(new AbsoluteLayout());

		jScrollPane6.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
		jScrollPane6.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane6.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane6.setPreferredSize(new Dimension(720, 402));

		jScrollPane6.getVerticalScrollBar().setUI(new MyScrollBarUI());
		// Widens the custom vertical scrollbar to 23 px and keeps its default height.
		Dimension scrollBarDim3 = new Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);
		jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim3);

		JPanel corner3 = new JPanel();
		corner3.setBackground(new Color(17, 79, 143));
		corner3.setPreferredSize(new Dimension(20, 20));
		corner3.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(129, 128, 128)));
		jScrollPane6.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner3);

		gprsTable.setFont(new Font("Arial", Font.PLAIN, 10));
		gprsTable.setForeground(new Color(88, 99, 105));
		// A model is needed here so customizeTableLook has five columns to size on the next line.
		gprsTable.setModel(new AllConnectionsTableModel(data, allTime, allTraffic));
		gprsTable.setShowHorizontalLines(false);
		customizeTableLook();

		jScrollPane6.setViewportView(gprsTable);

		jPanel1.add(jScrollPane6, new AbsoluteConstraints(10, 11, 776, 490));

		initButton(gprsToExcelButton);
		gprsToExcelButton.setPreferredSize(new Dimension(175, 23));
		gprsToExcelButton.addActionListener(evt -> gprsToExcelButtonActionPerformed());
		jPanel1.add(gprsToExcelButton, new AbsoluteConstraints(63, 521, -1, -1));

		initButton(gprsToXmlButton);
		gprsToXmlButton.setPreferredSize(new Dimension(175, 23));
		gprsToXmlButton.addActionListener(evt -> gprsToXmlButtonActionPerformed());
		jPanel1.add(gprsToXmlButton, new AbsoluteConstraints(501, 521, -1, -1));

		// The content panel is larger (1130x620) than the frame; the frame size set in the
		// constructor crops it.
		getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 1130, 620));
		pack();
	}

	/**
	 * On approval, a declined overwrite reopens the chooser; a cancelled chooser does nothing. The
	 * title cleanup turns "<html>All<br>connections</html>" into "All connections.xls".
	 */
	private void gprsToExcelButtonActionPerformed() {
		CommonUtils.setFileChooserExcelMode(MainWindow.saveConfigFileChooser);
		MainWindow.saveConfigFileChooser.setSelectedFile(new File(
				this.getTitle().replaceAll("</?html>", "").replaceAll("<br>", " ")
				+ ".xls"));
		int returnVal = MainWindow.saveConfigFileChooser.showDialog(ReportWindow.this, MainWindow.language[90]);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = MainWindow.saveConfigFileChooser.getSelectedFile();
			if (file.exists()) {
				MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
				boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
				if (!res) {
					// overwrite declined, let the user pick another file
					gprsToExcelButtonActionPerformed();
					return;
				}
			}

			WriteExcel comRep = new WriteExcel();
			comRep.setOutputFile(file.getAbsolutePath());
			try {
				if (type == ALLCONNECTIONSTYPE) {
					// The cast relies on AllConnectionsTableModel implementing GeneralTableModel;
					// the writer receives every model row, including the totals row.
					comRep.writeCommandReport((GeneralTableModel) gprsTable.getModel());
				}
			} catch (IOException | WriteException ex) {
				Logger.log(StandardError.DATA, ex);
				MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
			}
		}
	}

	/**
	 * Follows the same chooser and overwrite flow as the Excel export, but writes directly from
	 * data, allTime and allTraffic instead of the table model.
	 */
	private void gprsToXmlButtonActionPerformed() {
		CommonUtils.setFileChooserXmlMode(MainWindow.saveConfigFileChooser);
		MainWindow.saveConfigFileChooser.setSelectedFile(new File(
				this.getTitle().replaceAll("</?html>", "").replaceAll("<br>", " ")
				+ ".xml"));
		int returnVal = MainWindow.saveConfigFileChooser.showDialog(ReportWindow.this, MainWindow.language[90]);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = MainWindow.saveConfigFileChooser.getSelectedFile();
			if (file.exists()) {
				MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
				boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
				if (!res) {
					// overwrite declined, let the user pick another file
					gprsToXmlButtonActionPerformed();
					return;
				}
			}
			// WriteXML keeps its output path statically, so it has to be set immediately before
			// each write.
			WriteXML.setOutputFile(file.getAbsolutePath());
			try {
				WriteXML.writeAllConnectionsReport(data, allTime, allTraffic);
			} catch (FileNotFoundException ex) {
				Logger.log(StandardError.FILE, ex);
				MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
			}

		}
	}

	/**
	 * Inner class, so it reads the window's type and calls customizeTableLook on the window that
	 * owns the table.
	 */
	public class AllConnectionsTableModel extends AbstractTableModel implements GeneralTableModel, Translatable {

		/**
		 * Null until setLanguage runs; the constructor calls setLanguage, so column methods can
		 * rely on it afterwards.
		 */
		private String[] columnNames;

		private final ArrayList<AllConnectionsReportEntry> data;
		private final long allTime;
		private final long allTraffic;

		public AllConnectionsTableModel(ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
			this.data = data;
			this.allTime = allTime;
			this.allTraffic = allTraffic;
			this.setLanguage(MainWindow.language);
		}

		@Override
		public String[] getHeaders() {
			return columnNames;
		}

		@Override
		public void setLanguage(String[] language) {
			if (type == ALLCONNECTIONSTYPE) {
				columnNames = new String[] { language[22], language[78], language[389], language[390], language[391] };
			}
			// Tells the table that the column set changed, so the new headers appear.
			this.fireTableStructureChanged();
			// Deferred so the widths are applied after the table has rebuilt its columns, and
			// after the model is actually attached during construction.
			SwingUtilities.invokeLater(() -> {
				customizeTableLook();
			});
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			// One extra row for the totals; with no entries the table shows only the totals row.
			return data.size() + 1;
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {

			// the extra last row holds the totals
			if (row == data.size()) {
				// Columns 1 and 2 have no total and show an empty string.
				switch (col) {
				case 0:
					return MainWindow.language[388];
				case 3:
					return GPRSTableModel.formatTimeLength(allTime);
				case 4:
					return allTraffic;
				default:
					return "";
				}
			}

			AllConnectionsReportEntry entry = data.get(row);
			switch (col) {
			case 0:
				return entry.imei;
			case 1:
				return entry.description;
			case 2:
				return entry.count;
			case 3:
				return GPRSTableModel.formatTimeLength(entry.duration);
			case 4:
				return entry.traffic;
			default:
				return "";
			}
		}

		@Override
		public Class<?> getColumnClass(int c) {
			// The column class comes from row 0. With no entries, row 0 is the totals row, so
			// columns 1 and 2 report String.
			return this.getValueAt(0, c).getClass();
		}

	}
}
