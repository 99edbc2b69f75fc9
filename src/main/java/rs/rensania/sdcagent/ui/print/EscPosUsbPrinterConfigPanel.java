/*
 * Builds the settings form for an ESC/POS printer reached over USB. It has a row with a label and
 * a combo of USB printers, a row showing a driver note from the message bundle, and a nested
 * EscPosConfigPanel filling the rest. The combo is filled once from
 * PrinterUtil.getAvailableUsbPrinters, showing each entry by its toString, and is preselected from
 * the printer.usb-printer setting. getConfiguration merges that choice with the nested panel's
 * map, and setEnabled passes the enabled state down to both inputs.
 */
package rs.rensania.sdcagent.ui.print;

import java.awt.FlowLayout;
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

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.util.PrinterUtil;

public class EscPosUsbPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -8681055342650157971L;
	private JLabel lblPrinter;
	private EscPosConfigPanel pnlEscPosConfig;
	private JPanel panel;
	private JComboBox<String> cbPrinter;
	private JLabel lblLbllibusbk;
	
	
	public EscPosUsbPrinterConfigPanel(AgentConfig agentConfig) {
		
		setBorder(new EmptyBorder(10, 0, 0, 0));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 2 and row 2 carry the weight, so the nested config panel in row 2 takes the spare
		// space while the rows above keep their natural height.
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblLbllibusbk = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.usb.libusbK-required"));
		GridBagConstraints gbc_lblLbllibusbk = new GridBagConstraints();
		gbc_lblLbllibusbk.anchor = GridBagConstraints.WEST;
		gbc_lblLbllibusbk.gridwidth = 3;
		gbc_lblLbllibusbk.insets = new Insets(0, 0, 5, 5);
		gbc_lblLbllibusbk.gridx = 0;
		gbc_lblLbllibusbk.gridy = 1;
		add(lblLbllibusbk, gbc_lblLbllibusbk);
		
		pnlEscPosConfig = new EscPosConfigPanel(agentConfig);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 2;
		gbc_panel.gridwidth = 3;
		add(pnlEscPosConfig, gbc_panel);
		
		panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setHgap(10);
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.gridwidth = 3;
		gbc_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 0;
		add(panel, gbc_panel_1);
		
		lblPrinter = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.usb"));
		panel.add(lblPrinter);
		
		
		cbPrinter = new JComboBox<>();

		panel.add(cbPrinter);

		// A DefaultComboBoxModel built from a non-empty Vector starts with its first element
		// selected, so that first printer stays selected unless the saved name below matches.
		cbPrinter.setModel(new DefaultComboBoxModel<String>(new Vector<String>(
				PrinterUtil.getAvailableUsbPrinters()
				.stream()
				.map(printerService -> printerService.toString())
				.collect(Collectors.toList()))));
		
		String printer = agentConfig.get("printer.usb-printer", "");
		// An uneditable JComboBox ignores an item that is not in its list, so with the default
		// empty string, or a saved printer that is no longer listed, the current selection is kept
		// rather than cleared.
		cbPrinter.setSelectedItem(printer);
		
	};
	/**
	 * Disabling a JPanel does not disable its children, so the state is pushed to the combo and
	 * the nested panel by hand; PrinterConfigPanel calls this to follow its checkbox.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		cbPrinter.setEnabled(enabled);
		pnlEscPosConfig.setEnabled(enabled);
	}

	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<String, String>();
		// Null only when no USB printer was listed, because otherwise the model keeps a selection;
		// in that case the key is left out rather than stored empty.
		if(cbPrinter.getSelectedItem() != null) 
			params.put("printer.usb-printer", cbPrinter.getSelectedItem().toString());
		// Added after the printer key, so a nested key with the same name would replace it.
		params.putAll(pnlEscPosConfig.getConfiguration());
		return params;
	};

}
