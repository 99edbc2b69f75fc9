/*
 * Swing panel that edits the exchange-directory settings held in AgentConfig: whether exchange is
 * on, its directory, the invoice export method, and the directives flag and QR code image format.
 * The constructor lays out label/control pairs in a GridBagLayout and then calls populateUI, which
 * loads stored values into the controls and wires the listeners that enable or disable dependent
 * controls. The directives and QR format controls are active only while exchange is on and the
 * export method is JournalAndQrCode. getConfiguration reads the controls back into a key/value map
 * and warns about a restart when the enabled flag or path differs from the values read at
 * construction.
 */
package rs.rensania.sdcagent.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.service.ExchangeService;
import rs.rensania.sdcagent.service.ExchangeService.InvoiceExportType;

public class ExchangeConfigPanel extends JPanel {
	private static final long serialVersionUID = -673985287951062703L;

	private JLabel lblExchangeDirectory;
	private JTextField txtExchangeDirectory;
	private JButton btnExchangeDirectory;
	private JLabel lblQrCodeFormat;
	private JComboBox<String> cbQrCodeFormat;
	private JLabel lblExchangeEnabled;
	private JCheckBox cbExchangeEnabled;

	private AgentConfig agentConfig;
	/**
	 * Snapshot of the enabled flag taken at construction; getConfiguration compares the checkbox
	 * against it to decide whether to show the restart alert.
	 */
	private Boolean exchangeEnabled;
	/**
	 * Path as read at construction; it is the chooser's starting directory and the baseline for
	 * the restart check, and is not updated when the user picks another directory.
	 */
	private String exchangeDirectory;
	private JCheckBox cbDirectives;
	private JLabel lblInvoiceExportMethod;
	private JComboBox<CBValue> cbExportMethod;
	private JLabel lblExportDirectives;

	public ExchangeConfigPanel(final AgentConfig agentConfig) {
		super();
		this.agentConfig = agentConfig;

		this.exchangeEnabled = Boolean.valueOf(agentConfig.get("exchange-directory.enabled", "true"));
		this.exchangeDirectory = agentConfig.get("exchange-directory.path", "exchange");

		this.setBorder(new EmptyBorder(10, 10, 10, 10));

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		// Only column 1 has weight, so it takes all extra width and the text field and
		// export-method combo stretch while labels and the "..." button keep their preferred size.
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		this.setLayout(gridBagLayout);

		lblExchangeEnabled = new JLabel(agentConfig.getMessage("agent.label.exchange.enabled"));
		GridBagConstraints gbc_lblExchangeEnabled = new GridBagConstraints();
		gbc_lblExchangeEnabled.anchor = GridBagConstraints.WEST;
		gbc_lblExchangeEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_lblExchangeEnabled.gridx = 0;
		gbc_lblExchangeEnabled.gridy = 0;
		this.add(lblExchangeEnabled, gbc_lblExchangeEnabled);

		cbExchangeEnabled = new JCheckBox("");
		GridBagConstraints gbc_cbExchangeEnabled = new GridBagConstraints();
		gbc_cbExchangeEnabled.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbExchangeEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_cbExchangeEnabled.gridx = 1;
		gbc_cbExchangeEnabled.gridy = 0;
		this.add(cbExchangeEnabled, gbc_cbExchangeEnabled);

		lblExchangeDirectory = new JLabel(agentConfig.getMessage("agent.label.exchange.directory"));
		GridBagConstraints gbc_lblExchangeDirectory = new GridBagConstraints();
		gbc_lblExchangeDirectory.insets = new Insets(0, 0, 5, 5);
		gbc_lblExchangeDirectory.anchor = GridBagConstraints.WEST;
		gbc_lblExchangeDirectory.gridx = 0;
		gbc_lblExchangeDirectory.gridy = 1;
		this.add(lblExchangeDirectory, gbc_lblExchangeDirectory);

		txtExchangeDirectory = new JTextField();
		// Read-only, so the path can change only through the directory chooser wired in
		// populateUI.
		txtExchangeDirectory.setEditable(false);
		GridBagConstraints gbc_txtExchangeDirectory = new GridBagConstraints();
		gbc_txtExchangeDirectory.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtExchangeDirectory.insets = new Insets(0, 0, 5, 5);
		gbc_txtExchangeDirectory.gridx = 1;
		gbc_txtExchangeDirectory.gridy = 1;
		this.add(txtExchangeDirectory, gbc_txtExchangeDirectory);
		txtExchangeDirectory.setColumns(10);

		btnExchangeDirectory = new JButton("...");
		btnExchangeDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		GridBagConstraints gbc_btnExchangeDirectory = new GridBagConstraints();
		gbc_btnExchangeDirectory.insets = new Insets(0, 0, 5, 0);
		gbc_btnExchangeDirectory.gridx = 2;
		gbc_btnExchangeDirectory.gridy = 1;
		this.add(btnExchangeDirectory, gbc_btnExchangeDirectory);

		lblInvoiceExportMethod = new JLabel(agentConfig.getMessage("agent.label.exchange.export.method"));
		GridBagConstraints gbc_lblInvoiceExportMethod = new GridBagConstraints();
		gbc_lblInvoiceExportMethod.anchor = GridBagConstraints.WEST;
		gbc_lblInvoiceExportMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblInvoiceExportMethod.gridx = 0;
		gbc_lblInvoiceExportMethod.gridy = 2;
		this.add(lblInvoiceExportMethod, gbc_lblInvoiceExportMethod);

		cbExportMethod = new JComboBox<>();
		GridBagConstraints gbc_cbExportMethod = new GridBagConstraints();
		gbc_cbExportMethod.insets = new Insets(0, 0, 5, 5);
		gbc_cbExportMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbExportMethod.gridx = 1;
		gbc_cbExportMethod.gridy = 2;
		this.add(cbExportMethod, gbc_cbExportMethod);

		lblExportDirectives = new JLabel(agentConfig.getMessage("agent.label.exchange.export.directives"));
		GridBagConstraints gbc_lblExportDirectives = new GridBagConstraints();
		gbc_lblExportDirectives.anchor = GridBagConstraints.WEST;
		gbc_lblExportDirectives.insets = new Insets(0, 0, 5, 5);
		gbc_lblExportDirectives.gridx = 0;
		gbc_lblExportDirectives.gridy = 3;
		this.add(lblExportDirectives, gbc_lblExportDirectives);

		cbDirectives = new JCheckBox("");
		GridBagConstraints gbc_cbDirectives = new GridBagConstraints();
		gbc_cbDirectives.anchor = GridBagConstraints.WEST;
		gbc_cbDirectives.insets = new Insets(0, 0, 5, 5);
		gbc_cbDirectives.gridx = 1;
		gbc_cbDirectives.gridy = 3;
		this.add(cbDirectives, gbc_cbDirectives);

		lblQrCodeFormat = new JLabel(agentConfig.getMessage("agent.label.exchange.export.qr-code.format"));
		GridBagConstraints gbc_lblQrCodeFormat = new GridBagConstraints();
		gbc_lblQrCodeFormat.anchor = GridBagConstraints.WEST;
		gbc_lblQrCodeFormat.insets = new Insets(0, 0, 5, 5);
		gbc_lblQrCodeFormat.gridx = 0;
		gbc_lblQrCodeFormat.gridy = 4;
		this.add(lblQrCodeFormat, gbc_lblQrCodeFormat);

		cbQrCodeFormat = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeFormat = new GridBagConstraints();
		gbc_cbQrCodeFormat.anchor = GridBagConstraints.WEST;
		gbc_cbQrCodeFormat.insets = new Insets(0, 0, 5, 5);
		gbc_cbQrCodeFormat.gridx = 1;
		gbc_cbQrCodeFormat.gridy = 4;
		this.add(cbQrCodeFormat, gbc_cbQrCodeFormat);

		// Registered before populateUI, so the setSelected call there also runs
		// setComponentsEnabled; a ChangeListener can fire several times per click, which is
		// harmless because setComponentsEnabled only sets enabled flags.
		cbExchangeEnabled.addChangeListener(e -> setComponentsEnabled(cbExchangeEnabled.isSelected()));

		populateUI();

	}

	private void populateUI() {

		cbExchangeEnabled.setSelected(Boolean.valueOf(agentConfig.get("exchange-directory.enabled", "true")));
		// Runs before the export-method model exists, so no item is selected and
		// setComponentsEnabled treats the method as Original, leaving directives and QR format
		// disabled until a method is selected.
		this.setComponentsEnabled(cbExchangeEnabled.isSelected());
		txtExchangeDirectory.setText(agentConfig.get("exchange-directory.path", "exchange"));

		// Builds one entry per InvoiceExportType, keeping the enum name as the stored value and
		// using a localized label looked up under "agent.label.exchange.export.method." plus that
		// name.
		Vector<CBValue> exportMethods = new Vector<>(
				Arrays.asList(ExchangeService.InvoiceExportType.values()).stream()
						.map(m -> new CBValue(m.name(),
								agentConfig.getMessage("agent.label.exchange.export.method." + m.name())))
						.collect(Collectors.toList()));

		cbExportMethod.setModel(new DefaultComboBoxModel<>(exportMethods));
		// The new model preselects its first entry; clearing it ensures the setSelectedItem below
		// is a real change, so the item listener fires and sets the dependent controls for the
		// stored method.
		cbExportMethod.setSelectedIndex(-1);
		cbExportMethod.addItemListener(e -> {
			// Both DESELECTED and SELECTED events reach this listener; the SELECTED event for the
			// new item comes last, so the new method decides the final enabled state.
			CBValue selected = (CBValue) e.getItem();
			if (selected.value.equals(ExchangeService.InvoiceExportType.JournalAndQrCode.name())) {
				cbDirectives.setEnabled(true);
				cbQrCodeFormat.setEnabled(true);
			} else {
				cbDirectives.setEnabled(false);
				cbQrCodeFormat.setEnabled(false);
			}
		});
		// The label passed here does not matter because CBValue equality uses only value;
		// JComboBox finds the model entry with the same enum name and selects it. A stored name
		// matching no entry leaves nothing selected.
		cbExportMethod
				.setSelectedItem(new CBValue(agentConfig.get("exchange-directory.export-method",
						ExchangeService.DEFAULT_EXCHANGE_EXPORT_METHOD), ExchangeService.DEFAULT_EXCHANGE_EXPORT_METHOD));

		cbQrCodeFormat.setModel(new DefaultComboBoxModel<>(new String[] { "GIF", "PNG", "BMP", "JPEG" }));
		// The new model starts with "GIF" selected, so a stored format that is not one of the four
		// listed keeps "GIF".
		cbQrCodeFormat.setSelectedItem(agentConfig.get("exchange-directory.export-qr-code.format", "GIF"));

		cbDirectives.setSelected(Boolean.valueOf(agentConfig.get("exchange-directory.export-directives", "true")));

		btnExchangeDirectory.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(new File(exchangeDirectory));
			chooser.setDialogTitle(agentConfig.getMessage("agent.label.exchange.directory.title"));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);

			// Only an approved dialog replaces the text; cancelling keeps the current path.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtExchangeDirectory.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});

	}

	/**
	 * Also called directly from outside the panel; the dependent controls need both conditions.
	 * For example, enabled true with JournalAndQrCode selected enables them, while enabled true
	 * with any other method, or no selection, disables them.
	 */
	public void setComponentsEnabled(boolean enabled) {
		txtExchangeDirectory.setEnabled(enabled);
		btnExchangeDirectory.setEnabled(enabled);
		cbExportMethod.setEnabled(enabled);

		CBValue selected = (CBValue) cbExportMethod.getSelectedItem();
		InvoiceExportType method = selected != null ? InvoiceExportType.valueOf(selected.value) : InvoiceExportType.Original;

		cbDirectives.setEnabled(enabled && method == InvoiceExportType.JournalAndQrCode);
		cbQrCodeFormat.setEnabled(enabled && method == InvoiceExportType.JournalAndQrCode);

	}

	/**
	 * Values are returned as strings under the same keys that populateUI reads, so saving this map
	 * and rebuilding the panel shows the same selections.
	 */
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		params.put("exchange-directory.enabled", String.valueOf(cbExchangeEnabled.isSelected()));
		params.put("exchange-directory.path", txtExchangeDirectory.getText());
		params.put("exchange-directory.export-method", ((CBValue) cbExportMethod.getSelectedItem()).value);
		params.put("exchange-directory.export-qr-code.format", cbQrCodeFormat.getSelectedItem().toString());
		params.put("exchange-directory.export-directives", String.valueOf(cbDirectives.isSelected()));

		// exchangeEnabled is unboxed for the comparison. Changing the export method, directives or
		// QR format alone shows no restart alert; only the enabled flag or the path does.
		if (exchangeEnabled != cbExchangeEnabled.isSelected() || !exchangeDirectory.equals(txtExchangeDirectory.getText())) {
			JOptionPane.showMessageDialog(this, agentConfig.getMessage("agent.alert.restart-required"));
		}
		return params;
	}

	/**
	 * Combo entry pairing a stored value (an enum name) with its display label; toString gives the
	 * label the combo shows, and equality and hash use only value.
	 */
	private static class CBValue {
		private String value;
		private String label;

		public CBValue(String value, String label) {
			super();
			this.value = value;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public int hashCode() {
			// With a null value the hash is 31; otherwise it is 31 plus value's hash, consistent
			// with equals ignoring label.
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
			if (getClass() != obj.getClass())
				return false;
			CBValue other = (CBValue) obj;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

	}

}
