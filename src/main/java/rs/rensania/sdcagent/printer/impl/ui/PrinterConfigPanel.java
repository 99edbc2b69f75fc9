/*
 * Builds the printing section of the agent settings: a checkbox that turns printing on or off, a
 * combo box of the available receipt printers, and a slot below them that holds the chosen
 * printer's own configuration panel. The constructor restores the saved state from AgentConfig.
 * Two listeners keep the slot and the enabled flags in step with what the user picks.
 * getConfiguration gathers the checkbox, the chosen printer's class name and whatever the slot's
 * panel reports into one flat map of property names to strings.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.ReceiptPrinter;

public class PrinterConfigPanel extends JPanel {

	private static final long serialVersionUID = -8681055342650157971L;

	private JLabel lblPrinterType;
	private JComboBox<ReceiptPrinter> cbPrinterType;

	private JPanel pnlPrinter;

	private JCheckBox cbPrintingEnabled;
	private JLabel lblPrintingEnabled;
	
	public PrinterConfigPanel(AgentConfig agentConfig, List<ReceiptPrinter> printers) {		
		setBorder(new EmptyBorder(15, 15, 15, 15));		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Two columns and three rows. Column 1 stretches horizontally, and row 2 has weight 1, so
		// the printer's own panel gets all spare height.
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblPrintingEnabled = new JLabel(agentConfig.getMessage("agent.label.print.enabled"));
		GridBagConstraints gbc_lblPrintingEnabled = new GridBagConstraints();
		gbc_lblPrintingEnabled.anchor = GridBagConstraints.WEST;
		gbc_lblPrintingEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrintingEnabled.gridx = 0;
		gbc_lblPrintingEnabled.gridy = 0;
		add(lblPrintingEnabled, gbc_lblPrintingEnabled);
		
		cbPrintingEnabled = new JCheckBox("");
		GridBagConstraints gbc_chckbxPrintingEnable = new GridBagConstraints();
		gbc_chckbxPrintingEnable.anchor = GridBagConstraints.WEST;
		gbc_chckbxPrintingEnable.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxPrintingEnable.gridx = 1;
		gbc_chckbxPrintingEnable.gridy = 0;
		add(cbPrintingEnabled, gbc_chckbxPrintingEnable);
		
		lblPrinterType = new JLabel(agentConfig.getMessage("agent.label.print.printer.type"));
		GridBagConstraints gbc_lblPrinterType = new GridBagConstraints();
		gbc_lblPrinterType.anchor = GridBagConstraints.WEST;
		gbc_lblPrinterType.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrinterType.gridx = 0;
		gbc_lblPrinterType.gridy = 1;
		add(lblPrinterType, gbc_lblPrinterType);
			    
	    // Sorts the caller's list in place by display text, so the list passed in must be mutable.
	    printers.sort((p1,p2) -> p1.toString().compareTo(p2.toString()));
	    
		cbPrinterType = new JComboBox<>();
		cbPrinterType.setModel(new DefaultComboBoxModel<>(new Vector<>(printers)));
		// Starts with no selection, so choosing the saved printer further down fires the item
		// listener and installs its panel.
		cbPrinterType.setSelectedIndex(-1);
		
		GridBagConstraints gbc_cbPrinterType = new GridBagConstraints();
		gbc_cbPrinterType.insets = new Insets(0, 0, 5, 0);
		gbc_cbPrinterType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrinterType.gridx = 1;
		gbc_cbPrinterType.gridy = 1;
		add(cbPrinterType, gbc_cbPrinterType);
		
		pnlPrinter = new JPanel();
		GridBagConstraints gbc_pnlPrinter = new GridBagConstraints();
		gbc_pnlPrinter.gridwidth = 2;
		gbc_pnlPrinter.fill = GridBagConstraints.BOTH;
		gbc_pnlPrinter.gridx = 0;
		gbc_pnlPrinter.gridy = 2;
		add(pnlPrinter, gbc_pnlPrinter);
		pnlPrinter.setLayout(new BorderLayout(0, 0));
		
		// The combo box and the installed printer panel stay enabled only while printing is
		// checked; the slot holds at most one component, at index 0.
		cbPrintingEnabled.addChangeListener(e -> {
			
			cbPrinterType.setEnabled(cbPrintingEnabled.isSelected());
			
			if (pnlPrinter.getComponentCount() > 0)
				pnlPrinter.getComponent(0).setEnabled(cbPrintingEnabled.isSelected());
		});
			
		// A missing or non-"true" value leaves printing unchecked. The combo box is then enabled
		// directly, because setSelected(false) on an unchecked box fires no change event.
		cbPrintingEnabled.setSelected(Boolean.valueOf(agentConfig.get(ReceiptPrinter.PROP_PRINTING_ENABLED)));
		cbPrinterType.setEnabled(cbPrintingEnabled.isSelected());
		
		Vector<String> v = new Vector<>();
		
		for(int i = 30; i < 61; i++)
		    v.add(String.valueOf(i));
		
		// Replaces the slot's content with the chosen printer's panel. Swing fires the deselect
		// event for the old item before the select event for the new one, so the panel left in
		// place belongs to the new selection.
		cbPrinterType.addItemListener(e -> {
			
			ReceiptPrinter printer = (ReceiptPrinter)e.getItem();
			JPanel printerPanel = printer.getConfigurationPanel();
			printerPanel.setEnabled(cbPrintingEnabled.isSelected());
			pnlPrinter.removeAll();
			pnlPrinter.add(printerPanel, BorderLayout.CENTER);
			pnlPrinter.revalidate();
		});
			        
        // The saved type is a class simple name, compared with each printer's runtime class; an
        // unknown or missing name leaves nothing selected and the slot empty.
        String printerType = agentConfig.get(ReceiptPrinter.PROP_PRINTER_TYPE);
         
        if (printerType != null) printers.stream()
        		.filter(printer -> printer.getClass().getSimpleName().equals(printerType))
        		.findAny()
        		.ifPresent(cbPrinterType::setSelectedItem);
	}
	
	public Map<String, String> getConfiguration() {
		
		Map<String, String> params = new HashMap<>();
		
		params.put(ReceiptPrinter.PROP_PRINTING_ENABLED.getName(), String.valueOf(cbPrintingEnabled.isSelected()));
		
		// Index -1 means no printer was chosen, so the type key is left out.
		if (cbPrinterType.getSelectedIndex() != -1) {
			
			ReceiptPrinter printer = (ReceiptPrinter)cbPrinterType.getSelectedItem();
			params.put(ReceiptPrinter.PROP_PRINTER_TYPE.getName(), printer.getClass().getSimpleName());
		}
		
		// The cast requires every printer's configuration panel to implement PrinterConfig. Its
		// entries are merged last and overwrite any equal key already present.
		if (pnlPrinter.getComponentCount() > 0) {
			
			PrinterConfig printerCfg = (PrinterConfig)pnlPrinter.getComponent(0);
			params.putAll(printerCfg.getConfiguration());
		}
				
		return params;
	}
}
