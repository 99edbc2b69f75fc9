/*
 * Builds a panel for choosing a USB printer from the devices PrinterUtil reports and for setting
 * shared ESC/POS options through a nested EscPosConfigPanel. The constructor lays out an optional
 * Windows-only notice and the printer label and combo box in row 0, and the nested panel in row 2.
 * It also restores the stored printer from AgentConfig. getConfiguration merges the selected
 * printer's string form with the nested panel's map, and setEnabled forwards to both inputs.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import rs.rensania.opensdc.util.OS;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosUsbPrinter;
import rs.rensania.sdcagent.util.PrinterUtil;

/**
 * UI panel for configuring USB ESC/POS printer. On Windows a note that libusbK is required is shown.
 *
 */
public class EscPosUsbPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -8681055342650157971L;
	private JLabel lblPrinter;
	private EscPosConfigPanel pnlEscPosConfig;
	private JComboBox<String> cbPrinter;
	private JLabel lblLbllibusbk;
	
	/**
	 * Constructs new instance and populates all controls.
	 * @param agentConfig
	 */
	public EscPosUsbPrinterConfigPanel(AgentConfig agentConfig) {
		setBorder(new EmptyBorder(10, 0, 0, 0));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		// The libusbK notice is created only on Windows; elsewhere lblLbllibusbk stays null.
		if(OS.OS_2.isWindows()) { 
			lblLbllibusbk = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.usb.libusbK-required"));
			lblLbllibusbk.setFont(lblLbllibusbk.getFont().deriveFont(12f));
			GridBagConstraints gbc_lblLbllibusbk = new GridBagConstraints();
			gbc_lblLbllibusbk.anchor = GridBagConstraints.WEST;
			gbc_lblLbllibusbk.gridwidth = 3;
			gbc_lblLbllibusbk.insets = new Insets(0, 0, 5, 5);
			// Placed at column 2 of row 0, to the right of the printer label and combo box,
			// spanning three columns.
			gbc_lblLbllibusbk.gridx = 2;
			gbc_lblLbllibusbk.gridy = 0;
			add(lblLbllibusbk, gbc_lblLbllibusbk);
		}
		
		lblPrinter = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.usb"));
		GridBagConstraints gbc_lblPrinter = new GridBagConstraints();
		gbc_lblPrinter.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrinter.gridx = 0;
		gbc_lblPrinter.gridy = 0;
		add(lblPrinter, gbc_lblPrinter);
		
		cbPrinter = new JComboBox<String>();
		GridBagConstraints gbc_cbPrinter = new GridBagConstraints();
		gbc_cbPrinter.insets = new Insets(0, 0, 5, 5);
		gbc_cbPrinter.gridx = 1;
		gbc_cbPrinter.gridy = 0;
		add(cbPrinter, gbc_cbPrinter);
		
		// Each device is listed by its toString() text, which is also the value getConfiguration
		// saves and the value matched against the stored setting.
		cbPrinter.setModel(new DefaultComboBoxModel<String>(new Vector<>(PrinterUtil.getAvailableUsbPrinters().stream().map(p -> p.toString()).collect(Collectors.toList()))));
		
		String printer = agentConfig.get(EscPosUsbPrinter.PROP_USB_PRINTER.getName(), "");
		// JComboBox selects only an item present in the list. If the stored string (default "")
		// matches no device, the model's initial selection is kept, which is the first device when
		// any exist.
		cbPrinter.setSelectedItem(printer);
		
		pnlEscPosConfig = new EscPosConfigPanel(agentConfig);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 2;
		gbc_panel.gridwidth = 3;
		add(pnlEscPosConfig, gbc_panel);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		cbPrinter.setEnabled(enabled);
		pnlEscPosConfig.setEnabled(enabled);
	}
	
	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<String, String>();
		// Unlike the standard panel, the nested ESC/POS options are returned even when no USB
		// printer is selected.
		if(cbPrinter.getSelectedItem() != null) {
			params.put(EscPosUsbPrinter.PROP_USB_PRINTER.getName(), cbPrinter.getSelectedItem().toString());
		}
		params.putAll(pnlEscPosConfig.getConfiguration());
		return params;
	}
	
}
