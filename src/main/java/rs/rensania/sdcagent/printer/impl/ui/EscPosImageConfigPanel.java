/*
 * A Swing panel for editing the ESC/POS image-mode printer settings. The constructor lays out a
 * label column and a control column with GridBagLayout, then calls populateUI, which gives each
 * combo box a fixed list of choices and preselects the value stored in AgentConfig.
 * getConfiguration reads the current selections back as strings in a map keyed by property name.
 * setEnabled switches only the input controls.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.print.FontRegistry.FontEntry;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosPrinter;

/**
 * Both PrinterConfig methods read the same control fields that populateUI filled. Adding a setting
 * therefore needs a field, a layout row, a populate step and a put in getConfiguration, all kept
 * in step.
 */
public class EscPosImageConfigPanel extends javax.swing.JPanel implements PrinterConfig {

	private static final long serialVersionUID = -4587910387266310378L;
	private JLabel lblFontsize;
	private JComboBox<String> cbFontSize;
	private AgentConfig agentConfig;
	private JLabel lblFont;
	private JComboBox<FontEntry> cbFont;
	private JLabel lblQrCodeSize;
	private JComboBox<String> cbQrCodeSize;
	private JLabel lblTopMargin;
	private JComboBox<String> cbTopMargin;
	private JLabel lblLeftMargin;
	private JComboBox<String> cbLeftMargin;
	private JPanel panel;
	private JCheckBox cbBold;
	private JLabel lblLineSpacing;
	private JComboBox<String> cbLineSpacing;
	private JLabel lblPrintmethod;
	/**
	 * Holds CBValue items rather than plain strings, so the list can show a localized label while
	 * the saved value stays the enum constant name.
	 */
	private JComboBox<CBValue> cbPrintMethod;

	/**
	 * Create the panel.
	 */
	public EscPosImageConfigPanel(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 has a minimum width of 102 and the only non-zero weight, so it takes any extra
		// width. There are seven rows (gridy 0 to 6), and each array ends with one extra entry
		// whose weight is Double.MIN_VALUE, so adding a row means lengthening both row arrays.
		gridBagLayout.columnWidths = new int[] { 0, 102, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		lblPrintmethod = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.image.print-method"));
		GridBagConstraints gbc_lblPrintmethod = new GridBagConstraints();
		gbc_lblPrintmethod.anchor = GridBagConstraints.EAST;
		gbc_lblPrintmethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrintmethod.gridx = 0;
		gbc_lblPrintmethod.gridy = 0;
		add(lblPrintmethod, gbc_lblPrintmethod);

		cbPrintMethod = new JComboBox<>();
		GridBagConstraints gbc_cbPrintMethod = new GridBagConstraints();
		gbc_cbPrintMethod.anchor = GridBagConstraints.WEST;
		gbc_cbPrintMethod.insets = new Insets(0, 0, 5, 0);
		gbc_cbPrintMethod.gridx = 1;
		gbc_cbPrintMethod.gridy = 0;
		add(cbPrintMethod, gbc_cbPrintMethod);

		lblFont = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.font-name"));
		GridBagConstraints gbc_lblFont = new GridBagConstraints();
		gbc_lblFont.anchor = GridBagConstraints.WEST;
		gbc_lblFont.insets = new Insets(0, 0, 5, 5);
		gbc_lblFont.gridx = 0;
		gbc_lblFont.gridy = 1;
		add(lblFont, gbc_lblFont);

		// A nested panel places the font combo and the Bold checkbox side by side in the single
		// cell at column 1, row 1.
		panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 1;
		add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 102, 0, 0 };
		gbl_panel.rowHeights = new int[] { 0, 0 };
		gbl_panel.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		cbFont = new JComboBox<>();
		GridBagConstraints gbc_cbFont = new GridBagConstraints();
		gbc_cbFont.insets = new Insets(0, 0, 0, 5);
		gbc_cbFont.anchor = GridBagConstraints.WEST;
		gbc_cbFont.gridx = 0;
		gbc_cbFont.gridy = 0;
		panel.add(cbFont, gbc_cbFont);

		cbBold = new JCheckBox("Bold");
		GridBagConstraints gbc_chckbxBold = new GridBagConstraints();
		gbc_chckbxBold.gridx = 1;
		gbc_chckbxBold.gridy = 0;
		panel.add(cbBold, gbc_chckbxBold);

		lblFontsize = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.image.font-size"));
		GridBagConstraints gbc_lblFontsize = new GridBagConstraints();
		gbc_lblFontsize.insets = new Insets(0, 0, 5, 5);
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
		gbc_lblLineSpacing.insets = new Insets(0, 0, 5, 5);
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
		gbc_lblQrCodeSize.insets = new Insets(0, 0, 5, 5);
		gbc_lblQrCodeSize.gridx = 0;
		gbc_lblQrCodeSize.gridy = 4;
		add(lblQrCodeSize, gbc_lblQrCodeSize);

		cbQrCodeSize = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeSize = new GridBagConstraints();
		gbc_cbQrCodeSize.insets = new Insets(0, 0, 5, 0);
		gbc_cbQrCodeSize.anchor = GridBagConstraints.WEST;
		gbc_cbQrCodeSize.gridx = 1;
		gbc_cbQrCodeSize.gridy = 4;
		add(cbQrCodeSize, gbc_cbQrCodeSize);

		lblTopMargin = new JLabel(agentConfig.getMessage("agent.label.print.printer.generic.margin-top"));
		GridBagConstraints gbc_lblTopMargin = new GridBagConstraints();
		gbc_lblTopMargin.anchor = GridBagConstraints.WEST;
		gbc_lblTopMargin.insets = new Insets(0, 0, 5, 5);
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
		gbc_lblLeftMargin.insets = new Insets(0, 0, 0, 5);
		gbc_lblLeftMargin.gridx = 0;
		gbc_lblLeftMargin.gridy = 6;
		add(lblLeftMargin, gbc_lblLeftMargin);

		cbLeftMargin = new JComboBox<>();
		GridBagConstraints gbc_cbLeftMargin = new GridBagConstraints();
		gbc_cbLeftMargin.anchor = GridBagConstraints.WEST;
		gbc_cbLeftMargin.gridx = 1;
		gbc_cbLeftMargin.gridy = 6;
		add(cbLeftMargin, gbc_cbLeftMargin);

		// Must run last, because it calls setModel on every combo box created above and would fail
		// on any that were still null.
		populateUI();
	}

	private void populateUI() {

		// Builds one CBValue per ImageMethod constant. Each value is the constant's name, and each
		// label is the message whose key is the print-method key with "." and that name appended.
		cbPrintMethod.setModel(new DefaultComboBoxModel<>(new Vector<>(Stream.of(EscPosPrinter.ImageMethod.values())
				.map(v -> new CBValue(v.name(), agentConfig
						.getMessage("agent.label.print.printer.escpos.image.print-method." + v.name())))
				.collect(Collectors.toList()))));
		String printMethod = agentConfig.get(EscPosPrinter.PROP_IMAGE_METHOD);
		// A throwaway CBValue works as the selection because CBValue equality compares only value.
		// If the stored string matches no constant, the non-editable JComboBox ignores the call
		// and keeps the model's first entry selected.
		cbPrintMethod.setSelectedItem(new CBValue(printMethod, printMethod));

		List<FontEntry> fonts = FontRegistry.getMonospacedFonts();
		cbFont.setModel(new DefaultComboBoxModel<>(fonts.toArray(new FontEntry[0])));
		String fontName = agentConfig.get(EscPosPrinter.PROP_FONT_NAME);
		// Fonts are matched by name. If none matches, nothing is selected explicitly, and the
		// model's initial selection (its first entry, when the list is non-empty) stays in place.
		fonts.stream().filter(f -> f.getName().equals(fontName)).findAny().ifPresent(cbFont::setSelectedItem);

		// Offers sizes 5 through 35, which is 31 strings. Selection is by string equality, so a
		// stored "12" selects 12, while "12.0" or a missing value leaves "5" selected.
		String[] values = new String[] { "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",
				"19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35" };
		cbFontSize.setModel(new DefaultComboBoxModel<>(values));
		cbFontSize.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_FONT_SIZE));

		// Boolean.valueOf yields true only for "true" in any letter case. A null or any other
		// stored text leaves the box unchecked.
		cbBold.setSelected(Boolean.valueOf(agentConfig.get(EscPosPrinter.PROP_FONT_BOLD)));

		// Offers line spacing 0 through 20, 21 entries, as strings matched exactly against the
		// stored value.
		values = new String[21];
		for (int i = 0; i < 21; i++)
			values[i] = String.valueOf(i);
		cbLineSpacing.setModel(new DefaultComboBoxModel<>(values));
		cbLineSpacing.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_LINE_SPACING_IMAGE));

		// The QR size is either the literal "Auto" or 1 to 5. It is saved back exactly as chosen,
		// so "Auto" is stored as that text.
		values = new String[] { "Auto", "1", "2", "3", "4", "5" };
		cbQrCodeSize.setModel(new DefaultComboBoxModel<>(values));
		cbQrCodeSize.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_QR_SIZE));

		// Offers margins 0 through 1000, 1001 strings. The same array feeds both margin combos,
		// but each gets its own new model, so their selections stay independent.
		values = new String[1001];
		for (int i = 0; i < 1001; i++)
			values[i] = String.valueOf(i);
		cbTopMargin.setModel(new DefaultComboBoxModel<>(values));
		cbTopMargin.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_MARGIN_TOP));
		cbLeftMargin.setModel(new DefaultComboBoxModel<>(values));
		cbLeftMargin.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_MARGIN_LEFT));
	}

	/**
	 * Overridden to switch the eight input controls. Labels are left unchanged, and
	 * super.setEnabled is not called, so the panel's own enabled flag does not change.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		cbPrintMethod.setEnabled(enabled);
		cbFont.setEnabled(enabled);
		cbBold.setEnabled(enabled);
		cbFontSize.setEnabled(enabled);
		cbLineSpacing.setEnabled(enabled);
		cbQrCodeSize.setEnabled(enabled);
		cbTopMargin.setEnabled(enabled);
		cbLeftMargin.setEnabled(enabled);
	}

	/**
	 * Builds a new map on each call. Keys come from each property's getName(), while populateUI
	 * passes the property objects themselves to agentConfig.get. Every value is a string, for
	 * example bold checked becomes "true" and a top margin of 15 becomes "15".
	 */
	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		// Stores the CBValue's value, which is the enum constant name, not the localized label
		// shown in the list.
		params.put(EscPosPrinter.PROP_IMAGE_METHOD.getName(), ((CBValue) cbPrintMethod.getSelectedItem()).value);
		params.put(EscPosPrinter.PROP_FONT_SIZE.getName(), (String) cbFontSize.getSelectedItem());
		// Saves only the font name, which is the same field populateUI compares against when it
		// restores the selection.
		params.put(EscPosPrinter.PROP_FONT_NAME.getName(), ((FontEntry) cbFont.getSelectedItem()).getName());
		params.put(EscPosPrinter.PROP_FONT_BOLD.getName(), String.valueOf(cbBold.isSelected()));
		params.put(EscPosPrinter.PROP_LINE_SPACING_IMAGE.getName(), (String) cbLineSpacing.getSelectedItem());
		params.put(EscPosPrinter.PROP_QR_SIZE.getName(), (String) cbQrCodeSize.getSelectedItem());
		params.put(EscPosPrinter.PROP_MARGIN_TOP.getName(), (String) cbTopMargin.getSelectedItem());
		params.put(EscPosPrinter.PROP_MARGIN_LEFT.getName(), (String) cbLeftMargin.getSelectedItem());
		return params;
	}

	/**
	 * Pairs a stored value with its display text. JComboBox renders items through toString, so the
	 * user sees label.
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
