/*
 * Dialog that saves or deletes the service password for the devices selected in
 * MainWindow.devicesTable. Each time the dialog is shown, formComponentShown clears the password
 * field, unticks the delete box, and lists the IMEIs of the selected devices in a read-only area.
 * On save, the password is validated unless deleting; the selected view rows are then mapped to
 * model rows, and their IMEIs go to ParseFiles to delete or remember the password before the
 * dialog closes. The selection is read once when the dialog is shown and again on save, so it can
 * change in between.
 */
package gui;

import clientapp.DeviceTableModel;
import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.Validation;

public class SavePassDialog extends AbstractDialog {

	private JCheckBox delPassBox;
	private JPasswordField jPasswordField1;
	private JButton passCancelButton;
	/**
	 * Static, so each dialog's initComponents reassigns it and it refers to the area of the most
	 * recently built dialog.
	 */
	public static JTextArea passDevsImeis;
	private JLabel passDevsLabel;
	private JLabel passHint;
	private JButton passSaveButton;
	private JLabel savePassLabel;

	/**
	 * Creates the dialog for saving or deleting the service password of the
	 * selected devices.
	 */
	public SavePassDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// Builds the components only once; field contents are reset each time the dialog is shown,
		// not here.
		initComponents();
	}

	@Override
	public void accept() {
		this.dispose();
	}

	@Override
	public void reject() {
		this.dispose();
	}

	private void initComponents() {

		JPanel jPanel18 = new JPanel();
		JPanel jPanel19 = new JPanel();
		passHint = new JLabel();
		jPasswordField1 = new JPasswordField();
		passSaveButton = new GradientButton(MainWindow.language[114], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
		passCancelButton = new GradientButton(MainWindow.language[1], null, MainWindow.lButStartCol, MainWindow.lButEndCol);
		delPassBox = new JCheckBox();
		passDevsLabel = new JLabel();
		JScrollPane jScrollPane8 = new JScrollPane();
		passDevsImeis = new JTextArea();
		savePassLabel = new JLabel();

		// Fires on every showing, so the dialog reopens with no leftover password or device list
		// from last time.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent evt) {
				formComponentShown();
			}
		});

		jPanel18.setBackground(new Color(242, 245, 236));
		jPanel18.setPreferredSize(new Dimension(650, 235));

		jPanel19.setBackground(new Color(230, 230, 230));
		jPanel19.setBorder(BorderFactory.createLineBorder(new Color(154, 154, 154)));

		initHint(passHint, MainWindow.language[245]);

		GroupLayout jPanel19Layout = new GroupLayout(jPanel19);
		jPanel19.setLayout(jPanel19Layout);
		jPanel19Layout.setHorizontalGroup(
			jPanel19Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel19Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(passHint, GroupLayout.DEFAULT_SIZE, 577, Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanel19Layout.setVerticalGroup(
			jPanel19Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel19Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(passHint, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE)
				.addContainerGap())
		);

		initTextField(jPasswordField1, "");
		// Runs after the typed or pasted text is already in the field, which lets
		// jPasswordField1KeyReleased trim any overflow.
		jPasswordField1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				jPasswordField1KeyReleased();
			}
		});

		initButton(passSaveButton);
		passSaveButton.addActionListener(evt -> passSaveButtonActionPerformed());

		initButton(passCancelButton);
		passCancelButton.addActionListener(evt -> passCancelButtonActionPerformed());

		initCheck(delPassBox, MainWindow.language[246]);
		// Ticking the box switches the dialog into delete mode; see delPassBoxActionPerformed.
		delPassBox.addActionListener(evt -> delPassBoxActionPerformed());

		initLabel(passDevsLabel, MainWindow.language[247]);

		jScrollPane8.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane8.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		jScrollPane8.getVerticalScrollBar().setUI(new MyScrollBarUI());
		Dimension scrollBarDim8 = new Dimension(23, jScrollPane8.getVerticalScrollBar().getPreferredSize().height);
		jScrollPane8.getVerticalScrollBar().setPreferredSize(scrollBarDim8);

		JPanel corner8 = new JPanel();
		corner8.setBackground(new Color(17, 79, 143));
		corner8.setPreferredSize(new Dimension(113, 23));
		corner8.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(129, 128, 128)));
		jScrollPane8.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner8);

		jScrollPane8.setBorder(null);
		initArea(passDevsImeis);
		// Read-only; its text is set only by formComponentShown.
		passDevsImeis.setEditable(false);
		jScrollPane8.setViewportView(passDevsImeis);

		initLabel(savePassLabel, MainWindow.language[31]);
		savePassLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		GroupLayout jPanel18Layout = new GroupLayout(jPanel18);
		jPanel18.setLayout(jPanel18Layout);
		// The buttons row starts 187 px in, the label column 50 px in, the field is 155 px wide
		// and the device list 367 px wide.
		jPanel18Layout.setHorizontalGroup(
			jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel18Layout.createSequentialGroup()
				.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(jPanel18Layout.createSequentialGroup()
						.addGap(187, 187, 187)
						.addComponent(passSaveButton, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
						.addGap(50, 50, 50)
						.addComponent(passCancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(jPanel18Layout.createSequentialGroup()
						.addGap(50, 50, 50)
						.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(passDevsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(savePassLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addGap(15, 15, 15)
						.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(jPanel18Layout.createSequentialGroup()
								.addComponent(jPasswordField1, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(delPassBox))
							.addComponent(jScrollPane8, GroupLayout.PREFERRED_SIZE, 367, GroupLayout.PREFERRED_SIZE)))
					.addGroup(jPanel18Layout.createSequentialGroup()
						.addGap(20, 20, 20)
						.addComponent(jPanel19, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(31, Short.MAX_VALUE))
		);
		jPanel18Layout.setVerticalGroup(
			jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel18Layout.createSequentialGroup()
				.addGap(23, 23, 23)
				.addComponent(jPanel19, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(passDevsLabel)
					.addComponent(jScrollPane8, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jPasswordField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(delPassBox)
					.addComponent(savePassLabel))
				.addGap(35, 35, 35)
				.addGroup(jPanel18Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(passSaveButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
					.addComponent(passCancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jPanel18, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, Short.MAX_VALUE))
		);
		// The panel is held at 333 px tall, taller than its 235 px preferred size.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel18, GroupLayout.PREFERRED_SIZE, 333, GroupLayout.PREFERRED_SIZE)
		);

		pack();
	}

	/**
	 * With no selected rows nothing is stored, but the dialog still closes. An invalid password is
	 * the only path that leaves the dialog open.
	 */
	private void passSaveButtonActionPerformed() {
		int[] rows = MainWindow.devicesTable.getSelectedRows();
		if (rows == null) {
			return;
		}

		if (rows.length > 0) {
			if (!delPassBox.isSelected()) {
				// Surrounding whitespace is trimmed before validation; showValid marks the field
				// as invalid or valid accordingly.
				String password = new String(jPasswordField1.getPassword()).trim();
				if (!Validation.isServiceModePassword(password)) {
					MainWindow.showValid(jPasswordField1, false);
					return;
				} else {
					MainWindow.showValid(jPasswordField1, true);
				}
			}

			// Read again for both modes; in delete mode the field has been cleared and disabled,
			// and only the delete branch uses newIms.
			String pass = new String(jPasswordField1.getPassword()).trim();
			// IMEIs keep the order of the selected view rows; for example, view rows {4, 1} become
			// two model rows, and their IMEIs are stored in that order.
			String[] newIms = new String[rows.length];

			for (int i = 0; i < rows.length; i++) {
				// Converted to model indexes so the right devices are picked when the table is
				// sorted or filtered. The model's IMEI column supplies the value passed on.
				rows[i] = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
				newIms[i] = MainWindow.devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.IMEIcolumn).toString();
			}

			if (delPassBox.isSelected()) {
				// Deletion needs only the IMEIs; the password is ignored.
				ParseFiles.deleteServicePass(newIms);
			} else {
				ParseFiles.rememberServicePass(newIms, pass);
			}
		}

		this.dispose();
	}

	public void passCancelButtonActionPerformed() {
		this.dispose();
	}

	private void delPassBoxActionPerformed() {
		if (delPassBox.isSelected()) {
			// Cleared and disabled, so no password can be typed while deleting.
			jPasswordField1.setText("");
			jPasswordField1.setEnabled(false);
		} else {
			jPasswordField1.setEnabled(true);
		}
	}

	private void formComponentShown() {
		// Resets any invalid marking left from the previous showing.
		MainWindow.showValid(jPasswordField1, true);

		jPasswordField1.setText("");
		delPassBox.setSelected(false);
		// setSelected does not fire action events, so the handler is called directly to re-enable
		// the field.
		delPassBoxActionPerformed();

		int[] rows = MainWindow.devicesTable.getSelectedRows();
		// A null selection hides the dialog instead of showing an empty list.
		if (rows == null) {
			this.setVisible(false);
			return;
		}

		if (rows.length > 0) {

			for (int i = 0; i < rows.length; i++) {
				rows[i] = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
			}

			// Joins the model rows' IMEIs with ", ", then drops the trailing two characters; "A,
			// B, " becomes "A, B". This block runs only when at least one row is selected, so the
			// cut never goes below zero.
			StringBuilder devices = new StringBuilder();

			for (int row : rows) {
				devices.append(MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.IMEIcolumn)).append(", ");
			}

			devices = new StringBuilder(devices.substring(0, devices.length() - 2));
			passDevsImeis.setText(devices.toString());

		} else {
			passDevsImeis.setText("");
		}
	}

	private void jPasswordField1KeyReleased() {
		// the password is limited to 6 characters
		if (jPasswordField1.getPassword().length > 6) {
			jPasswordField1.setText(new String(Arrays.copyOf(jPasswordField1.getPassword(), 6)));
		}
	}

	/**
	 * Updates every visible text to the given language and sets the dialog title from entry 218.
	 */
	@Override
	public void setLanguage(String[] language) {

		delPassBox.setText(language[246]);
		passHint.setText(MainWindow.language[245]);
		passSaveButton.setText(language[114]);
		passCancelButton.setText(language[1]);
		passDevsLabel.setText(language[247]);
		savePassLabel.setText(language[31]);
		this.setTitle(language[218]);

	}
}
