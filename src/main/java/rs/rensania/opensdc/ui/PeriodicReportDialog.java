/*
 * Dialog that asks for a date range and a UID for a periodic report. Two masked text fields take
 * dates typed as dd.MM.yyyy and are prefilled with today. A combo box lists the given UIDs, with
 * one optionally preselected. OK checks both dates and the UID, turns the dates into yyyy-MM-dd
 * strings and stores them in a Period before disposing the dialog, while Cancel clears the result.
 * The caller shows the dialog and then reads getPeriod, which is null unless OK succeeded.
 */
package rs.rensania.opensdc.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.springframework.context.MessageSource;

public class PeriodicReportDialog extends JDialog {

	private static final long serialVersionUID = 6694028394541422221L;
	private final JPanel contentPanel = new JPanel();
	private JFormattedTextField txtEndDate;
	private JFormattedTextField txtStartDate;
	private JComboBox<String> cbUid;

	/**
	 * Result handed to the caller; it stays null until OK passes validation, so Cancel or closing
	 * the window leaves it null.
	 */
	private Period period;

	private MessageSource messages;

	public PeriodicReportDialog(MessageSource messages, JFrame parent, String title, List<String> allUids, String selectedUid) {
		super(parent);
		
		this.messages = messages;
		
		setTitle(title);
		
		setBounds(100, 100, 265, 170);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// Columns 0 and 3 are fixed-width gutters, labels sit in column 1 and inputs in column 2,
		// across three rows.
		gbl_contentPanel.columnWidths = new int[] { 36, 0, 114, 37, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);
		
		MaskFormatter formatter = null;
		try {
			// The mask accepts digits only, in the positions of dd.MM.yyyy, so the dots are always
			// in place; digits can still form an impossible date, which validateDate rejects.
			formatter = new MaskFormatter("##.##.####");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// One formatter instance serves both date fields for the default, display and edit states.
		DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
		// Invalid keystrokes are refused outright, and edits are not committed while typing,
		// because the dialog later reads the raw text rather than the committed value.
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(false);						
		
		JLabel lblStartDate = new JLabel(messages.getMessage("report.periodic-report.start-date", null, null));
		GridBagConstraints gbc_lblStartDate = new GridBagConstraints();
		gbc_lblStartDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblStartDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblStartDate.gridx = 1;
		gbc_lblStartDate.gridy = 0;
		contentPanel.add(lblStartDate, gbc_lblStartDate);		
				
		txtStartDate = new JFormattedTextField(createDateFormat());
		txtStartDate.setColumns(10);
		txtStartDate.setFormatterFactory(factory);
		// PERSIST keeps uncommitted text when focus leaves, so getText still returns what the user
		// typed.
		txtStartDate.setFocusLostBehavior(JFormattedTextField.PERSIST);
		txtStartDate.setHorizontalAlignment(JFormattedTextField.CENTER);
		// Prefilled with today in the same dd.MM.yyyy pattern that the mask and getDate expect.
		txtStartDate.setValue(createDateFormat().format(new Date()));
		GridBagConstraints gbc_txtStartDate = new GridBagConstraints();
		gbc_txtStartDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtStartDate.insets = new Insets(0, 0, 5, 5);
		gbc_txtStartDate.gridx = 2;
		gbc_txtStartDate.gridy = 0;
		contentPanel.add(txtStartDate, gbc_txtStartDate);				
		
		JLabel lblEndDate = new JLabel(messages.getMessage("report.periodic-report.end-date", null, null));
		GridBagConstraints gbc_lblEndDate = new GridBagConstraints();
		gbc_lblEndDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblEndDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblEndDate.gridx = 1;
		gbc_lblEndDate.gridy = 1;
		contentPanel.add(lblEndDate, gbc_lblEndDate);
		
		txtEndDate = new JFormattedTextField(createDateFormat());
		txtEndDate.setColumns(10);
		txtEndDate.setFormatterFactory(factory);
		txtEndDate.setFocusLostBehavior(JFormattedTextField.PERSIST);
		txtEndDate.setHorizontalAlignment(JFormattedTextField.CENTER);
		txtEndDate.setValue(createDateFormat().format(new Date()));
		GridBagConstraints gbc_txtEndDate = new GridBagConstraints();
		gbc_txtEndDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtEndDate.insets = new Insets(0, 0, 5, 5);
		gbc_txtEndDate.gridx = 2;
		gbc_txtEndDate.gridy = 1;
		contentPanel.add(txtEndDate, gbc_txtEndDate);				
		
		JLabel lblUid = new JLabel(messages.getMessage("status.uid", null, null));
		GridBagConstraints gbc_lblUid = new GridBagConstraints();
		gbc_lblUid.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblUid.insets = new Insets(0, 0, 0, 5);
		gbc_lblUid.gridx = 1;
		gbc_lblUid.gridy = 2;
		contentPanel.add(lblUid, gbc_lblUid);
		
		cbUid = new JComboBox<>();
		// With an empty UID list the combo box has no selection, and validateUid then blocks OK.
		cbUid.setModel(new DefaultComboBoxModel<>(allUids.toArray(new String[0])));
		cbUid.setSelectedItem(selectedUid);
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 0, 5);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 2;
		gbc_comboBox.gridy = 2;
		contentPanel.add(cbUid, gbc_comboBox);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton btnOk = new JButton("OK");
		btnOk.setActionCommand("OK");
		buttonPane.add(btnOk);
		// OK closes the dialog only if commitDates accepts the input; on an error the dialog stays
		// open so the user can correct it.
		btnOk.addActionListener(e -> commitDates());

		getRootPane().setDefaultButton(btnOk);
		
		JButton btnCancel = new JButton(messages.getMessage("cancel", null, null));
		btnCancel.setActionCommand("Cancel");
		// Cancel resets period to null before closing, so getPeriod reports that nothing was
		// chosen.
		btnCancel.addActionListener(e -> {period = null; dispose();});
		buttonPane.add(btnCancel);
		
	}
	
	/**
	 * Read after the dialog has closed; null means the user cancelled or closed the window.
	 */
	public Period getPeriod() {
		return period;
	}
	
	// Dates are handed over in ISO format (yyyy-MM-dd)
	private void commitDates() {
		// The checks short-circuit, so only the first failing input shows an error message, and
		// period is left untouched.
		if (validateDate(txtStartDate) && validateDate(txtEndDate) && validateUid()) {
			Date startDate = getDate(txtStartDate);
			Date endDate = getDate(txtEndDate);
			// The dd.MM.yyyy text is parsed and then reformatted, so typed text 05.03.YYYY is
			// handed over as YYYY-03-05.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			period = new Period(df.format(startDate), df.format(endDate),(String)cbUid.getSelectedItem());
			dispose();
		}
	}
		
	/**
	 * Shows an error that includes the rejected text and returns false when getDate cannot parse
	 * the field.
	 */
	private boolean validateDate(JFormattedTextField field) {		
		DateFormat df = createDateFormat();
		df.setLenient(false);
		Date date = getDate(field);
		if (date == null) {
			JOptionPane.showMessageDialog(this, messages.getMessage("report.periodic-report.invalid-date", null, null) + " " + field.getText(), "", JOptionPane.ERROR_MESSAGE);
		}
		return date != null;
	}
	
	private boolean validateUid() {		
		Object selected = cbUid.getSelectedItem();
		// Null occurs when the list of UIDs was empty or nothing could be selected.
		if (selected == null) {
			JOptionPane.showMessageDialog(this, messages.getMessage("report.periodic-report.uid-required", null, null), "", JOptionPane.ERROR_MESSAGE);
		}
		return selected != null;
	}

	/**
	 * Parses the field's raw text strictly: with leniency off, day 31 in month 02 fails instead of
	 * rolling into the next month, and every parse failure becomes null rather than an exception.
	 */
	private Date getDate(JFormattedTextField field) {
		DateFormat df = createDateFormat();
		df.setLenient(false);
		try {
			return df.parse(field.getText());
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Returns a new dd.MM.yyyy format on each call, matching the digit positions of the input
	 * mask.
	 */
	private DateFormat createDateFormat() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	
	/**
	 * Holds both dates as yyyy-MM-dd strings plus the chosen UID; there are no setters, so values
	 * are fixed at construction.
	 */
	public static class Period {
		
		private String startDate;
		private String endDate;
		private String uid;

		public Period(String startDate, String endDate, String uid) {
			this.startDate = startDate;
			this.endDate = endDate;
			this.uid = uid;
		}

		public String getStartDate() {
			return startDate;
		}
	
		public String getEndDate() {
			return endDate;
		}

		public String getUid() {
			return uid;
		}

		@Override
		public String toString() {
			return String.format("Period [startDate=%s, endDate=%s, uid=%s]", startDate, endDate, uid);
		}

	}

}
