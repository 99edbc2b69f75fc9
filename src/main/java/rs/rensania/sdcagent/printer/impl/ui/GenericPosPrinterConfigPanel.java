/*
 * Builds the settings form for a generic POS printer: a print service name, a monospaced font with
 * a bold flag, font size, line spacing, QR code size, and top and left margins. The constructor
 * only lays out labels and combo boxes in a two-column grid, rows 0 to 6. It keeps the AgentConfig
 * so that populateUI can then fill each list and preselect the stored values. getConfiguration
 * reads every control back into a map keyed by GenericPosPrinter property names, and returns an
 * empty map when no printer is chosen.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.print.FontRegistry.FontEntry;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosStandardPrinter;
import rs.rensania.sdcagent.printer.impl.GenericPosPrinter;
import rs.rensania.sdcagent.util.PrinterUtil;

/**
 * UI panel for configuring generic printer.
 *
 */
public class GenericPosPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -9139375359746962891L;
	/**
	 * Kept so that populateUI, called at the end of the constructor, can read stored values after
	 * every control exists.
	 */
	private AgentConfig agentConfig;
	private JLabel lblFontsize;
	private JComboBox<String> cbFontSize;
	private JLabel lblChoosePrinter;
	private JComboBox<String> cbPrinter;
	private JLabel lblLeftMargin;
	private JComboBox<String> cbLeftMargin;
	private JLabel lblFont;
	private JComboBox<FontRegistry.FontEntry> cbFont;
	private JLabel lblQrCodeSize;
	private JComboBox<String> cbQrCodeSize;
	private JLabel lblTopMargin;
	private JComboBox<String> cbTopMargin;
	private JPanel pnlFont;
	private JCheckBox cbBold;
	private JLabel lblLineSpacing;
	private JComboBox<String> cbLineSpacing;
	
	/**
	 * Creates new instance and populate UI.
	 * 
	 * @param agentConfig
	 */
	public GenericPosPrinterConfigPanel(AgentConfig agentConfig) {
		setBorder(new TitledBorder(null, "POS Printer", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.agentConfig = agentConfig;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 takes all extra width and is at least 102 pixels wide; column 0 holds the
		// labels.
		gridBagLayout.columnWidths = new int[]{0, 102, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblChoosePrinter = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.standard"));
		GridBagConstraints gbc_lblChoosePrinter = new GridBagConstraints();
		gbc_lblChoosePrinter.anchor = GridBagConstraints.WEST;
		gbc_lblChoosePrinter.insets = new Insets(10, 10, 5, 5);
		gbc_lblChoosePrinter.gridx = 0;
		gbc_lblChoosePrinter.gridy = 0;
		add(lblChoosePrinter, gbc_lblChoosePrinter);
		
		cbPrinter = new JComboBox<>();
		cbPrinter.setSelectedIndex(-1);

		GridBagConstraints gbc_cbPrinter = new GridBagConstraints();
		gbc_cbPrinter.insets = new Insets(10, 0, 5, 10);
		gbc_cbPrinter.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrinter.gridx = 1;
		gbc_cbPrinter.gridy = 0;
		add(cbPrinter, gbc_cbPrinter);
		cbPrinter.setModel(new DefaultComboBoxModel<String>(PrinterUtil.getListPrintServicesNames()));
		// Replacing the model selects its first element, so the selection is cleared again. The
		// printer stays unselected unless populateUI finds the stored name.
		cbPrinter.setSelectedIndex(-1);
		
		lblFont = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.font-name"));
		GridBagConstraints gbc_lblFont = new GridBagConstraints();
		gbc_lblFont.anchor = GridBagConstraints.WEST;
		gbc_lblFont.insets = new Insets(0, 10, 5, 5);
		gbc_lblFont.gridx = 0;
		gbc_lblFont.gridy = 1;
		add(lblFont, gbc_lblFont);
		
		// Nested grid for row 1 that places the font combo box, in a 102-pixel column, beside the
		// bold check box.
		pnlFont = new JPanel();
		GridBagConstraints gbc_pnlFont = new GridBagConstraints();
		gbc_pnlFont.fill = GridBagConstraints.BOTH;
		gbc_pnlFont.insets = new Insets(0, 0, 5, 0);
		gbc_pnlFont.gridx = 1;
		gbc_pnlFont.gridy = 1;
		add(pnlFont, gbc_pnlFont);
		GridBagLayout gbl_pnlFont = new GridBagLayout();
		gbl_pnlFont.columnWidths = new int[]{102, 0, 0};
		gbl_pnlFont.rowHeights = new int[]{0, 0};
		gbl_pnlFont.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		gbl_pnlFont.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		pnlFont.setLayout(gbl_pnlFont);
		
		cbFont = new JComboBox<>();
		GridBagConstraints gbc_cbFont = new GridBagConstraints();
		gbc_cbFont.insets = new Insets(0, 0, 0, 5);
		gbc_cbFont.anchor = GridBagConstraints.WEST;
		gbc_cbFont.gridx = 0;
		gbc_cbFont.gridy = 0;
		pnlFont.add(cbFont, gbc_cbFont);
		
		cbBold = new JCheckBox("Bold");
		GridBagConstraints gbc_chckbxBold = new GridBagConstraints();
		gbc_chckbxBold.gridx = 1;
		gbc_chckbxBold.gridy = 0;
		pnlFont.add(cbBold, gbc_chckbxBold);
		
		lblFontsize = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.image.font-size"));
		GridBagConstraints gbc_lblFontsize = new GridBagConstraints();
		gbc_lblFontsize.insets = new Insets(0, 10, 5, 5);
		gbc_lblFontsize.anchor = GridBagConstraints.WEST;
		gbc_lblFontsize.gridx = 0;
		gbc_lblFontsize.gridy = 2;
		add(lblFontsize, gbc_lblFontsize);
		
		cbFontSize = new JComboBox<>();
		GridBagConstraints gbc_cbFontSize = new GridBagConstraints();
		gbc_cbFontSize.insets = new Insets(0, 0, 5, 0);
		gbc_cbFontSize.anchor = GridBagConstraints.WEST;
		gbc_cbFontSize.gridx = 1;
		gbc_cbFontSize.gridy = 2;
		add(cbFontSize, gbc_cbFontSize);
		
		lblLineSpacing = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.line-spacing"));
		GridBagConstraints gbc_lblLineSpacing = new GridBagConstraints();
		gbc_lblLineSpacing.anchor = GridBagConstraints.WEST;
		gbc_lblLineSpacing.insets = new Insets(0, 10, 5, 5);
		gbc_lblLineSpacing.gridx = 0;
		gbc_lblLineSpacing.gridy = 3;
		add(lblLineSpacing, gbc_lblLineSpacing);
		
		cbLineSpacing = new JComboBox<>();
		GridBagConstraints gbc_cbLineSpacing = new GridBagConstraints();
		gbc_cbLineSpacing.anchor = GridBagConstraints.WEST;
		gbc_cbLineSpacing.insets = new Insets(0, 0, 5, 0);
		gbc_cbLineSpacing.gridx = 1;
		gbc_cbLineSpacing.gridy = 3;
		add(cbLineSpacing, gbc_cbLineSpacing);
		
		lblQrCodeSize = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.qr-size"));
		GridBagConstraints gbc_lblQrCodeSize = new GridBagConstraints();
		gbc_lblQrCodeSize.anchor = GridBagConstraints.WEST;
		gbc_lblQrCodeSize.insets = new Insets(0, 10, 5, 5);
		gbc_lblQrCodeSize.gridx = 0;
		gbc_lblQrCodeSize.gridy = 4;
		add(lblQrCodeSize, gbc_lblQrCodeSize);
		
		cbQrCodeSize = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeSize = new GridBagConstraints();
		gbc_cbQrCodeSize.anchor = GridBagConstraints.WEST;
		gbc_cbQrCodeSize.insets = new Insets(0, 0, 5, 0);
		gbc_cbQrCodeSize.gridx = 1;
		gbc_cbQrCodeSize.gridy = 4;
		add(cbQrCodeSize, gbc_cbQrCodeSize);
		
		lblTopMargin = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.margin-top"));
		GridBagConstraints gbc_lblTopMargin = new GridBagConstraints();
		gbc_lblTopMargin.anchor = GridBagConstraints.WEST;
		gbc_lblTopMargin.insets = new Insets(0, 10, 5, 5);
		gbc_lblTopMargin.gridx = 0;
		gbc_lblTopMargin.gridy = 5;
		add(lblTopMargin, gbc_lblTopMargin);
		
		cbTopMargin = new JComboBox<>();
		GridBagConstraints gbc_cbTopMargin = new GridBagConstraints();
		gbc_cbTopMargin.insets = new Insets(0, 0, 5, 0);
		gbc_cbTopMargin.anchor = GridBagConstraints.WEST;
		gbc_cbTopMargin.gridx = 1;
		gbc_cbTopMargin.gridy = 5;
		add(cbTopMargin, gbc_cbTopMargin);
		
		lblLeftMargin = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.margin-left"));
		GridBagConstraints gbc_lblLeftMargin = new GridBagConstraints();
		gbc_lblLeftMargin.anchor = GridBagConstraints.WEST;
		gbc_lblLeftMargin.insets = new Insets(0, 10, 0, 5);
		gbc_lblLeftMargin.gridx = 0;
		gbc_lblLeftMargin.gridy = 6;
		add(lblLeftMargin, gbc_lblLeftMargin);
		
		cbLeftMargin = new JComboBox<>();
		GridBagConstraints gbc_cbLeftMargin = new GridBagConstraints();
		gbc_cbLeftMargin.anchor = GridBagConstraints.WEST;
		gbc_cbLeftMargin.gridx = 1;
		gbc_cbLeftMargin.gridy = 6;
		add(cbLeftMargin, gbc_cbLeftMargin);
		
		// Must run after every combo box above is created, since it sets their models and
		// selections.
		populateUI();
	}
	
	private void populateUI() {
		// Selected only when the stored name exactly equals a currently listed print service.
		String printerName = agentConfig.get(EscPosStandardPrinter.PROP_PRINTER_NAME);
		if(printerName != null) {
			Arrays
				.asList(PrinterUtil.getListPrintServicesNames())
				.stream()
				.filter(name -> name.equals(printerName))
				.findAny()
				.ifPresent(cbPrinter::setSelectedItem);
		}
		
		List<FontEntry> fonts = FontRegistry.getMonospacedFonts();
		// The new model selects the first font, which stays chosen when no listed font has the
		// stored name.
		cbFont.setModel(new DefaultComboBoxModel<>(fonts.toArray(new FontEntry[0])));
		String fontName = agentConfig.get(GenericPosPrinter.PROP_FONT_NAME);
		fonts.stream().filter(f -> f.getName().equals(fontName)).findAny().ifPresent(cbFont::setSelectedItem);
		
		// Font sizes 5 to 35 as strings, 31 choices.
		String[] values = new String[]{"5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
				"21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35"};
		cbFontSize.setModel(new DefaultComboBoxModel<String>(values));
		// JComboBox selects a non-null value only when it equals one of the listed strings. A
		// stored "12" selects that entry, while "4" leaves the first entry, "5", selected.
		cbFontSize.setSelectedItem(agentConfig.get(GenericPosPrinter.PROP_FONT_SIZE));
		
		// Boolean.valueOf is true only for "true", ignoring case; a missing or other value leaves
		// the box unchecked.
		cbBold.setSelected(Boolean.valueOf(agentConfig.get(GenericPosPrinter.PROP_FONT_BOLD)));
		
		// Line spacing choices 0 to 20: 21 entries, each index equal to its value.
		values = new String[21];
		for (int i = 0; i < 21; i++) {
			values[i] = String.valueOf(i);
		}
		cbLineSpacing.setModel(new DefaultComboBoxModel<String>(values));
		cbLineSpacing.setSelectedItem(agentConfig.get(GenericPosPrinter.PROP_LINE_SPACING));
		
		// "Auto" is offered alongside the fixed QR sizes 1 to 5 and is saved as that literal text.
		values = new String[] {"Auto", "1", "2", "3", "4", "5"};
		cbQrCodeSize.setModel(new DefaultComboBoxModel<>(values));
		cbQrCodeSize.setSelectedItem(agentConfig.get(GenericPosPrinter.PROP_QR_SIZE));
		
		// Margin choices 0 to 1000 (1001 entries); the same array feeds both the top and the left
		// margin models.
		values = new String[1001];
		for (int i = 0; i < 1001; i++) {
			values[i] = String.valueOf(i);
		}
		cbTopMargin.setModel(new DefaultComboBoxModel<String>(values));
		cbTopMargin.setSelectedItem(agentConfig.get(GenericPosPrinter.PROP_MARGIN_TOP));
		cbLeftMargin.setModel(new DefaultComboBoxModel<String>(values));
		cbLeftMargin.setSelectedItem(agentConfig.get(GenericPosPrinter.PROP_MARGIN_LEFT));
	}
	
	@Override
	public Map<String, String> getConfiguration() {
		// No selected printer means no settings at all, even if the other controls hold values.
		if(cbPrinter.getSelectedItem() == null) {
			return new HashMap<>();
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(GenericPosPrinter.PROP_PRINTER_NAME.getName(), (String) cbPrinter.getSelectedItem());
		// cbFont holds FontEntry objects, so the entry is cast and only its name is stored,
		// matching how populateUI looks fonts up by name.
		params.put(GenericPosPrinter.PROP_FONT_NAME.getName(), ((FontEntry) cbFont.getSelectedItem()).getName());
		params.put(GenericPosPrinter.PROP_FONT_SIZE.getName(), (String) cbFontSize.getSelectedItem());
		// Stored as "true" or "false", which populateUI reads back with Boolean.valueOf.
		params.put(GenericPosPrinter.PROP_FONT_BOLD.getName(), String.valueOf(cbBold.isSelected()));
		// Each list value is saved as the displayed string, for example "0" to "20" for line
		// spacing. These are the same strings populateUI matches on reload.
		params.put(GenericPosPrinter.PROP_LINE_SPACING.getName(), (String) cbLineSpacing.getSelectedItem());
		params.put(GenericPosPrinter.PROP_QR_SIZE.getName(), (String) cbQrCodeSize.getSelectedItem());
		params.put(GenericPosPrinter.PROP_MARGIN_TOP.getName(), (String) cbTopMargin.getSelectedItem());
		params.put(GenericPosPrinter.PROP_MARGIN_LEFT.getName(), (String) cbLeftMargin.getSelectedItem());
		return params;
	}

}
