/*
 * A Swing form listing print service names from PrinterUtil for an ESC/POS printer, with the
 * shared ESC/POS settings panel shown beneath once the selection first changes. The saved name is
 * read from AgentConfig under printer.name. getConfiguration writes it back under that key
 * together with the ESC/POS panel's entries; no selection gives an empty map.
 */
package rs.rensania.sdcagent.ui.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.util.PrinterUtil;

public class EscPosStandardPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -8681055342650157971L;
	private JComboBox<String> cbPrinter;
	private JLabel lblChoosePrinter;
	private EscPosConfigPanel pnlEscPosConfig;

	public EscPosStandardPrinterConfigPanel(AgentConfig agentConfig) {
		setBorder(new EmptyBorder(10, 0, 0, 0));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblChoosePrinter = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.standard"));
		GridBagConstraints gbc_lblChoosePrinter = new GridBagConstraints();
		gbc_lblChoosePrinter.anchor = GridBagConstraints.EAST;
		gbc_lblChoosePrinter.insets = new Insets(0, 0, 5, 5);
		gbc_lblChoosePrinter.gridx = 0;
		gbc_lblChoosePrinter.gridy = 0;
		add(lblChoosePrinter, gbc_lblChoosePrinter);
		cbPrinter = new JComboBox<>();
		GridBagConstraints gbc_cbPrinter = new GridBagConstraints();
		gbc_cbPrinter.insets = new Insets(0, 0, 5, 5);
		gbc_cbPrinter.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrinter.gridx = 1;
		gbc_cbPrinter.gridy = 0;
		add(cbPrinter, gbc_cbPrinter);
		cbPrinter.setModel(new DefaultComboBoxModel<>(PrinterUtil.getListPrintServicesNames()));
		// Drops the default selection of the first service, so the restore below decides what is
		// shown as selected.
		cbPrinter.setSelectedIndex(-1);

		pnlEscPosConfig = new EscPosConfigPanel(agentConfig);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		gbc_panel.gridwidth = 3;
		// Adds the ESC/POS panel on the first item event, whether it comes from the restore below
		// or from the user; later events re-add it and so just move it.
		cbPrinter.addItemListener((e) -> {
			if (e.getItem() != null) {
				
			}
			add(pnlEscPosConfig, gbc_panel);
			revalidate();
			repaint();
		});

		String printerName = agentConfig.get("printer.name");
		if (printerName != null) {
			// Only a name still among the current print services is selected; the non-editable
			// combo would ignore any other name anyway.
			Arrays.asList(PrinterUtil.getListPrintServicesNames()).stream().filter(name -> name.equals(printerName)).findAny().ifPresent(cbPrinter::setSelectedItem);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		cbPrinter.setEnabled(enabled);
		pnlEscPosConfig.setEnabled(enabled);
	}

	@Override
	public Map<String, String> getConfiguration() {
		if (cbPrinter.getSelectedItem() == null) {
			return new HashMap<>();
		}
		Map<String, String> params = new HashMap<>();
		// The cast holds because the model is built from the String names that fill this
		// JComboBox<String>.
		params.put("printer.name", (String) cbPrinter.getSelectedItem());
		params.putAll(pnlEscPosConfig.getConfiguration());
		return params;
	}

}
