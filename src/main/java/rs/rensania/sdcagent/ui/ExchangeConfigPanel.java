/*
 * Swing panel that loads the agent's exchange settings from AgentConfig into form controls, lets
 * the user edit them, and returns them as a map from parameter name to string. The constructor
 * lays out a seven-row, three-column grid and then calls populateUI, which fills the controls and
 * attaches listeners. The exchange-enabled checkbox gates the other controls through
 * setComponentsEnabled, and the selected export method decides which export options can be used.
 * getConfiguration reads every control back and compares the enabled flag and directory with the
 * values captured at construction to decide whether to show a restart notice.
 */
package rs.rensania.sdcagent.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.exchange.InvoiceExportMethod;

/**
 * Configuration panel for agent invoice import/export.
 */
public class ExchangeConfigPanel extends JPanel {
	private static final long serialVersionUID = -673985287951062703L;
	
	private JLabel lblExchangeDirectory; // NOSONAR SONARLINT
	private JTextField txtExchangeDirectory;
	private JButton btnExchangeDirectory;
	private JLabel lblQrCodeFormat;
	private JComboBox<String> cbQrCodeFormat;
	private JLabel lblExchangeEnabled;
	private JCheckBox cbExchangeEnabled;
	private AgentConfig agentConfig;
	/**
	 * Enabled flag as loaded at construction; getConfiguration compares it with the checkbox to
	 * detect a change that needs a restart.
	 */
	private Boolean exchangeEnabled;
	/**
	 * Directory as loaded at construction; used both for the restart check and as the chooser's
	 * starting folder.
	 */
	private String exchangeDirectory;
	private JCheckBox cbDirectives;
	private JLabel lblInvoiceExportMethod;
	/**
	 * Items are CBValue pairs: the enum constant name is what gets saved, and the localized label
	 * is what is shown.
	 */
	private JComboBox<CBValue> cbExportMethod;
	private JLabel lblExportDirectives;
	private JLabel lblExportImage;
	private JCheckBox cbExportImage;
	private JLabel lblTimeout;
	private JComboBox<String> cbTimeout;

	/**
	 * Create the panel.
	 */
	public ExchangeConfigPanel(final AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		// Boolean.valueOf yields true only for the text "true" in any case, so a missing or other
		// value reads as disabled.
		this.exchangeEnabled = Boolean.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_ENABLED));
		this.exchangeDirectory = agentConfig.get(AgentParameter.PROP_EXCHANGE_DIRECTORY);

		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Each array has one more slot than the three columns and seven rows in use. Column 1,
		// which holds the value controls, gets weight 1.0 and so takes all extra width.
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		// Exchange enabled
		lblExchangeEnabled = new JLabel(agentConfig.getMessage("agent.label.exchange.enabled"));
		GridBagConstraints gbc_lblExchangeEnabled = new GridBagConstraints();
		gbc_lblExchangeEnabled.anchor = GridBagConstraints.WEST;
		gbc_lblExchangeEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_lblExchangeEnabled.gridx = 0;
		gbc_lblExchangeEnabled.gridy = 0;
		add(lblExchangeEnabled, gbc_lblExchangeEnabled);
		
		cbExchangeEnabled = new JCheckBox("");
		GridBagConstraints gbc_cbExchangeEnabled = new GridBagConstraints();
		gbc_cbExchangeEnabled.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbExchangeEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_cbExchangeEnabled.gridx = 1;
		gbc_cbExchangeEnabled.gridy = 0;
		add(cbExchangeEnabled, gbc_cbExchangeEnabled);
		
		// exchange directory
		lblExchangeDirectory = new JLabel(agentConfig.getMessage("agent.label.exchange.directory"));
		GridBagConstraints gbc_lblExchangeDirectory = new GridBagConstraints();
		gbc_lblExchangeDirectory.insets = new Insets(0, 0, 5, 5);
		gbc_lblExchangeDirectory.anchor = GridBagConstraints.WEST;
		gbc_lblExchangeDirectory.gridx = 0;
		gbc_lblExchangeDirectory.gridy = 1;
		add(lblExchangeDirectory, gbc_lblExchangeDirectory);

		txtExchangeDirectory = new JTextField();
		txtExchangeDirectory.setEditable(false);
		GridBagConstraints gbc_txtExchangeDirectory = new GridBagConstraints();
		gbc_txtExchangeDirectory.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtExchangeDirectory.insets = new Insets(0, 0, 5, 5);
		gbc_txtExchangeDirectory.gridx = 1;
		gbc_txtExchangeDirectory.gridy = 1;
		add(txtExchangeDirectory, gbc_txtExchangeDirectory);
		txtExchangeDirectory.setColumns(10);

		// The listener that actually opens the directory chooser is attached later, in populateUI.
		btnExchangeDirectory = new JButton("...");
		btnExchangeDirectory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		GridBagConstraints gbc_btnExchangeDirectory = new GridBagConstraints();
		// No right inset because this button sits in the last column.
		gbc_btnExchangeDirectory.insets = new Insets(0, 0, 5, 0);
		gbc_btnExchangeDirectory.gridx = 2;
		gbc_btnExchangeDirectory.gridy = 1;
		add(btnExchangeDirectory, gbc_btnExchangeDirectory);
		
		// invoice export method
		lblInvoiceExportMethod = new JLabel(agentConfig.getMessage("agent.label.exchange.export.method"));
		GridBagConstraints gbc_lblInvoiceExportMethod = new GridBagConstraints();
		gbc_lblInvoiceExportMethod.anchor = GridBagConstraints.WEST;
		gbc_lblInvoiceExportMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblInvoiceExportMethod.gridx = 0;
		gbc_lblInvoiceExportMethod.gridy = 2;
		add(lblInvoiceExportMethod, gbc_lblInvoiceExportMethod);
		
		cbExportMethod = new JComboBox<CBValue>();
		GridBagConstraints gbc_cbExportMethod = new GridBagConstraints();
		gbc_cbExportMethod.insets = new Insets(0, 0, 5, 5);
		gbc_cbExportMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbExportMethod.gridx = 1;
		gbc_cbExportMethod.gridy = 2;
		add(cbExportMethod, gbc_cbExportMethod);
		
		// export directives
		lblExportDirectives = new JLabel(agentConfig.getMessage("agent.label.exchange.export.directives"));
		GridBagConstraints gbc_lblExportDirectives = new GridBagConstraints();
		gbc_lblExportDirectives.anchor = GridBagConstraints.WEST;
		gbc_lblExportDirectives.insets = new Insets(0, 0, 5, 5);
		gbc_lblExportDirectives.gridx = 0;
		gbc_lblExportDirectives.gridy = 3;
		add(lblExportDirectives, gbc_lblExportDirectives);
		
		cbDirectives = new JCheckBox("");
		GridBagConstraints gbc_cbDirectives = new GridBagConstraints();
		gbc_cbDirectives.anchor = GridBagConstraints.WEST;
		gbc_cbDirectives.insets = new Insets(0, 0, 5, 5);
		gbc_cbDirectives.gridx = 1;
		gbc_cbDirectives.gridy = 3;
		add(cbDirectives, gbc_cbDirectives);
		
		// qr-code format
		lblQrCodeFormat = new JLabel(agentConfig.getMessage("agent.label.exchange.export.qr-code.format"));
		GridBagConstraints gbc_lblQrCodeFormat = new GridBagConstraints();
		gbc_lblQrCodeFormat.anchor = GridBagConstraints.WEST;
		gbc_lblQrCodeFormat.insets = new Insets(0, 0, 5, 5);
		gbc_lblQrCodeFormat.gridx = 0;
		gbc_lblQrCodeFormat.gridy = 4;
		add(lblQrCodeFormat, gbc_lblQrCodeFormat);
		
		cbQrCodeFormat = new JComboBox<String>();
		GridBagConstraints gbc_cbQrCodeFormat = new GridBagConstraints();
		gbc_cbQrCodeFormat.anchor = GridBagConstraints.WEST;
		gbc_cbQrCodeFormat.insets = new Insets(0, 0, 5, 5);
		gbc_cbQrCodeFormat.gridx = 1;
		gbc_cbQrCodeFormat.gridy = 4;
		add(cbQrCodeFormat, gbc_cbQrCodeFormat);
		
		// export receipt
		lblExportImage = new JLabel(agentConfig.getMessage("agent.label.exchange.export.receipt"));
		GridBagConstraints gbc_lblExportImage = new GridBagConstraints();
		gbc_lblExportImage.anchor = GridBagConstraints.WEST;
		gbc_lblExportImage.insets = new Insets(0, 0, 5, 5);
		gbc_lblExportImage.gridx = 0;
		gbc_lblExportImage.gridy = 5;
		add(lblExportImage, gbc_lblExportImage);
		

		cbExportImage = new JCheckBox("");
		GridBagConstraints gbc_cbExportImage = new GridBagConstraints();
		gbc_cbExportImage.anchor = GridBagConstraints.WEST;
		gbc_cbExportImage.insets = new Insets(0, 0, 5, 5);
		gbc_cbExportImage.gridx = 1;
		gbc_cbExportImage.gridy = 5;
		add(cbExportImage, gbc_cbExportImage);
		
		// read timeout
		lblTimeout = new JLabel(agentConfig.getMessage("agent.label.exchange.import.read-timeout"));
		GridBagConstraints gbc_lblTimeout = new GridBagConstraints();
		gbc_lblTimeout.anchor = GridBagConstraints.WEST;
		// The last row has no bottom inset, unlike the rows above it.
		gbc_lblTimeout.insets = new Insets(0, 0, 0, 5);
		gbc_lblTimeout.gridx = 0;
		gbc_lblTimeout.gridy = 6;
		add(lblTimeout, gbc_lblTimeout);
		
		cbTimeout = new JComboBox<String>();
		GridBagConstraints gbc_cbTimeout = new GridBagConstraints();
		gbc_cbTimeout.anchor = GridBagConstraints.WEST;
		gbc_cbTimeout.insets = new Insets(0, 0, 0, 5);
		gbc_cbTimeout.gridx = 1;
		gbc_cbTimeout.gridy = 6;
		add(cbTimeout, gbc_cbTimeout);
		
		// A change listener fires on any button-model change, such as rollover or press, not only
		// on selection. setComponentsEnabled derives everything from the current state, so
		// repeated calls give the same result. Because it is registered before populateUI, the
		// initial setSelected also reaches it.
		cbExchangeEnabled.addChangeListener((ChangeEvent e) -> {setComponentsEnabled(cbExchangeEnabled.isSelected());});

		// Must run after every component above exists, since populateUI and its listeners touch
		// all of them.
		populateUI();
	}
	
	private void populateUI() {
		// exchange enabled
		cbExchangeEnabled.setSelected(Boolean.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_ENABLED)));
		// At this point cbExportMethod has no items yet, so setComponentsEnabled sees no selection
		// and disables the directives and QR-format controls.
		setComponentsEnabled(cbExchangeEnabled.isSelected());
		// exchange directory
		txtExchangeDirectory.setText(agentConfig.get(AgentParameter.PROP_EXCHANGE_DIRECTORY));
		// invoice export method
		
		Vector<CBValue> exportMethods = new Vector<CBValue>(Arrays.asList(InvoiceExportMethod.values()).stream().map(m -> new CBValue(m.name(), agentConfig.getMessage("agent.label.exchange.export.method." + m.name()))).collect(Collectors.toList()));
		cbExportMethod.setModel(new DefaultComboBoxModel<CBValue>(exportMethods));
		// A non-empty DefaultComboBoxModel preselects its first item. Clearing the selection here
		// makes the setSelectedItem below a real change, which fires the item listener and sets
		// the initial visibility.
		cbExportMethod.setSelectedIndex(-1);
		// The listener ignores the event's state change, so it runs for both the DESELECTED event
		// of the old item and the SELECTED event of the new one. The SELECTED event comes last, so
		// the new method decides the final state.
		cbExportMethod.addItemListener((ItemEvent e) -> {
			CBValue selected = (CBValue) e.getItem();
			// JournalAndQrCode enables the directives and QR-format controls, shows the image
			// checkbox, and restores its stored value. Any other method hides the image checkbox
			// and clears it, so getConfiguration then saves "false".
			if (selected.value.equals(InvoiceExportMethod.JournalAndQrCode.name())) {
				cbExportImage.setSelected(Boolean.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_IMAGE)));
				cbDirectives.setEnabled(true);				
				cbQrCodeFormat.setEnabled(true);
				lblExportImage.setVisible(true);
				cbExportImage.setVisible(true);
			} else {
				cbDirectives.setEnabled(false);
				cbQrCodeFormat.setEnabled(false);
				lblExportImage.setVisible(false);
				cbExportImage.setVisible(false);
				cbExportImage.setSelected(false);
			}
		});
		// The probe matches by value only, so its label is irrelevant. For example, a stored value
		// of "JournalAndQrCode" selects the model entry with that name. A stored name that matches
		// no entry leaves the selection empty.
		cbExportMethod.setSelectedItem(new CBValue(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_METHOD), AgentParameter.PROP_EXCHANGE_EXPORT_METHOD.getDefaultValue()));
		// qr-code format
		cbQrCodeFormat.setModel(new DefaultComboBoxModel<String>(new String[] {"GIF", "PNG", "BMP", "JPEG"}));
		// Matching uses String.equals against the four upper-case names. A stored "png", for
		// example, finds no match, and the preselected "GIF" stays selected.
		cbQrCodeFormat.setSelectedItem(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT));
		// export directives
		cbDirectives.setSelected(Boolean.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_DIRECTIVES)));
		
		// directory chooser
		btnExchangeDirectory.addActionListener((ActionEvent e) -> {
			JFileChooser chooser = new JFileChooser();
			// Starts from the directory captured at construction, not from whatever the text field
			// currently shows.
			chooser.setCurrentDirectory(new File(exchangeDirectory));
			chooser.setDialogTitle(agentConfig.getMessage("agent.label.exchange.directory.title"));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);
			if (chooser.showOpenDialog(ExchangeConfigPanel.this) == JFileChooser.APPROVE_OPTION) {
				// Only an approved choice updates the field; cancelling leaves it unchanged.
				txtExchangeDirectory.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		// timeout
		cbTimeout.setModel(new DefaultComboBoxModel<>(AgentParameter.PROP_EXCHANGE_READ_TIMEOUT.getOptions()));
		// Like the QR format, this selects an option only when the stored text equals one of the
		// parameter's options exactly.
		cbTimeout.setSelectedItem(agentConfig.get(AgentParameter.PROP_EXCHANGE_READ_TIMEOUT));
	}
	
	/**
	 * The directory, button and method controls follow the enabled flag directly. The directives
	 * and QR-format controls additionally require JournalAndQrCode as the method. With no method
	 * selected the code assumes Original, which keeps those two disabled. Visibility of the image
	 * checkbox is left to the export-method listener.
	 */
	public void setComponentsEnabled(boolean enabled) {
		txtExchangeDirectory.setEnabled(enabled);
		btnExchangeDirectory.setEnabled(enabled);
		cbExportMethod.setEnabled(enabled);
		CBValue selected = (CBValue) cbExportMethod.getSelectedItem();
		InvoiceExportMethod method = selected != null ? InvoiceExportMethod.valueOf(selected.value) : InvoiceExportMethod.Original;  
		cbDirectives.setEnabled(enabled && method == InvoiceExportMethod.JournalAndQrCode);		
		cbQrCodeFormat.setEnabled(enabled && method == InvoiceExportMethod.JournalAndQrCode);
	}
	
	/**
	 * Builds a new map keyed by each parameter's name, with booleans written as "true" or "false".
	 * Each call may also show a modal dialog, so calling it opens the restart notice whenever the
	 * condition below holds.
	 */
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		
		params.put(AgentParameter.PROP_EXCHANGE_ENABLED.getName(), String.valueOf(cbExchangeEnabled.isSelected()));
		params.put(AgentParameter.PROP_EXCHANGE_DIRECTORY.getName(), txtExchangeDirectory.getText());
		params.put(AgentParameter.PROP_EXCHANGE_EXPORT_METHOD.getName(), ((CBValue) cbExportMethod.getSelectedItem()).value);
		params.put(AgentParameter.PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT.getName(), cbQrCodeFormat.getSelectedItem().toString());
		params.put(AgentParameter.PROP_EXCHANGE_EXPORT_DIRECTIVES.getName(), String.valueOf(cbDirectives.isSelected()));
		params.put(AgentParameter.PROP_EXCHANGE_READ_TIMEOUT.getName(), cbTimeout.getSelectedItem().toString());
		params.put(AgentParameter.PROP_EXCHANGE_EXPORT_IMAGE.getName(), String.valueOf(cbExportImage.isSelected()));
		
		// Only the enabled flag and the directory trigger the notice; changes to the other
		// settings do not. For example, switching from disabled to enabled with the same directory
		// shows it, and so does choosing a new directory with the flag unchanged.
		if (exchangeEnabled.booleanValue() != cbExchangeEnabled.isSelected() || !exchangeDirectory.equals(txtExchangeDirectory.getText())) {
			JOptionPane.showMessageDialog(this, agentConfig.getMessage("agent.alert.restart-required"));
		}
		
		return params;
	}
	
	/**
	 * Pairs a stored value with its display label. toString returns the label so the combo box
	 * shows it, while equality rests on the value alone, so a probe built from a stored name can
	 * select the matching entry.
	 */
	private static class CBValue {
		private String value;
		private String label;
		
		public CBValue(String value, String label) {
			this.value = value;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public int hashCode() {
			// The hash is built from the value alone, matching equals, so two entries with the
			// same value and different labels hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Compares exact runtime classes, so only another CBValue can be equal.
			if (getClass() != obj.getClass())
				return false;
			CBValue other = (CBValue) obj;
			// Two null values count as equal; otherwise the values are compared with
			// String.equals.
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}
	}
}
