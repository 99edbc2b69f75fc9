/*
 * Builds the settings form for a printer reached through the system print services, with a printer
 * combo, a font size combo and a left margin combo stacked in a two-column grid. The constructor
 * lays out the empty widgets and then calls populateUI, which fills the lists and restores saved
 * values from AgentConfig. getConfiguration reads the three selections back under the same keys
 * populateUI read. It reports nothing at all while no printer is chosen.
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

public class GenericPosPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -9139375359746962891L;
	/**
	 * Kept so populateUI, called at the end of the constructor, can read saved values.
	 */
	private AgentConfig agentConfig;
	private JLabel lblFontsize;
	private JComboBox<String> cbFontSize;
	private JLabel lblChoosePrinter;
	private JComboBox<String> cbPrinter;
	private JLabel lblLeftMargin;
	private JComboBox<String> cbLeftMargin;
	
	public GenericPosPrinterConfigPanel(AgentConfig agentConfig) {
		
		setBorder(new EmptyBorder(10, 0, 0, 0));
		this.agentConfig = agentConfig;

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 102, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblChoosePrinter = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.standard"));
		GridBagConstraints gbc_lblChoosePrinter = new GridBagConstraints();
		gbc_lblChoosePrinter.anchor = GridBagConstraints.WEST;
		gbc_lblChoosePrinter.insets = new Insets(0, 0, 5, 5);
		gbc_lblChoosePrinter.gridx = 0;
		gbc_lblChoosePrinter.gridy = 0;
		add(lblChoosePrinter, gbc_lblChoosePrinter);
		
		cbPrinter = new JComboBox<>();
		cbPrinter.setSelectedIndex(-1); 
		GridBagConstraints gbc_cbPrinter = new GridBagConstraints();
		gbc_cbPrinter.insets = new Insets(0, 0, 5, 0);
		gbc_cbPrinter.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrinter.gridx = 1;
		gbc_cbPrinter.gridy = 0;
		add(cbPrinter, gbc_cbPrinter);
		
		cbPrinter.setModel(new DefaultComboBoxModel<>(PrinterUtil.getListPrintServicesNames()));
		// Clears the model's default first-item selection, so the combo stays blank unless
		// populateUI finds the saved printer name.
		cbPrinter.setSelectedIndex(-1);
		
		lblFontsize = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.image.font-size"));
		GridBagConstraints gbc_lblFontsize = new GridBagConstraints();
		gbc_lblFontsize.insets = new Insets(0, 0, 5, 5);
		gbc_lblFontsize.anchor = GridBagConstraints.WEST;
		gbc_lblFontsize.gridx = 0;
		gbc_lblFontsize.gridy = 1;
		add(lblFontsize, gbc_lblFontsize);
		
		cbFontSize = new JComboBox<>();
		
		GridBagConstraints gbc_cbFontSize = new GridBagConstraints();
		gbc_cbFontSize.insets = new Insets(0, 0, 5, 0);
		gbc_cbFontSize.anchor = GridBagConstraints.WEST;
		gbc_cbFontSize.gridx = 1;
		gbc_cbFontSize.gridy = 1;
		add(cbFontSize, gbc_cbFontSize);
		
		lblLeftMargin = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.margin-left"));
		GridBagConstraints gbc_lblLeftMargin = new GridBagConstraints();
		gbc_lblLeftMargin.anchor = GridBagConstraints.WEST;
		gbc_lblLeftMargin.insets = new Insets(0, 0, 0, 5);
		gbc_lblLeftMargin.gridx = 0;
		gbc_lblLeftMargin.gridy = 2;
		add(lblLeftMargin, gbc_lblLeftMargin);
		
		cbLeftMargin = new JComboBox<>();
		GridBagConstraints gbc_cbLeftMargin = new GridBagConstraints();
		gbc_cbLeftMargin.anchor = GridBagConstraints.WEST;
		gbc_cbLeftMargin.gridx = 1;
		gbc_cbLeftMargin.gridy = 2;
		add(cbLeftMargin, gbc_cbLeftMargin);
		

		populateUI();
	}
	

	/**
	 * Must run after all three combos exist. The saved printer name is selected only when it
	 * exactly matches one of the currently listed print services; otherwise the printer combo
	 * stays blank.
	 */
	private void populateUI() {
		String str = agentConfig.get("printer.name");
		if(str != null) {
			Arrays.asList(PrinterUtil.getListPrintServicesNames()).stream()			
			.filter(s -> (s.equals(str)))
			.findAny()
			.ifPresent(cbPrinter::setSelectedItem);
		}
		
		// Char size input
		String[] values = new String[]{"5", "6", "7", "8", "9", "10", "11", "12", "13","14","15","16","17", "18","19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35"};				 				
		// Font sizes are the strings 5 to 35. A saved value outside that list, say 40, is ignored
		// by setSelectedItem, so the model's initial choice, 5, stays selected and is what
		// getConfiguration later returns.
		cbFontSize.setModel(new DefaultComboBoxModel<String>(values));		
		String val = agentConfig.get("printer.font-size", "20");
		cbFontSize.setSelectedItem(val);
		
		
		// Left margin
		values = new String[101];
		// 101 entries give margins from 0 to 100 as strings.
		for(int i =0; i < 101; i++) values[i] = String.valueOf(i);				 				
		cbLeftMargin.setModel(new DefaultComboBoxModel<String>(values));	
		// Reads the margin from the same key that getConfiguration writes it to, with a default of
		// 0, which is always in the list.
		val = agentConfig.get("0", "0");
		cbLeftMargin.setSelectedItem(val);
		
	}

	@Override
	public Map<String, String> getConfiguration() {
		// With no printer chosen, the font size and margin are dropped too, so the caller gets an
		// empty map.
		if(cbPrinter.getSelectedItem() == null) return new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		
		// These casts hold because all three models were built from String arrays.
		params.put("printer.name", (String)cbPrinter.getSelectedItem());
		params.put("printer.font-size", (String)cbFontSize.getSelectedItem());
		params.put("0", (String)cbLeftMargin.getSelectedItem());
		
		return params;
	};

}
