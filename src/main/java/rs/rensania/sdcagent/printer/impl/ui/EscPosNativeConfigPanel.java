/*
 * Builds a Swing form for the ESC/POS settings and turns the user's choices into a map of property
 * names to strings. The constructor lays out eight label and combo box rows, then `populateUI`
 * fills each combo and selects the value read from `AgentConfig`. `getConfiguration` reads the
 * selections back under the same `EscPosPrinter` property names. Font and QR method combos hold
 * `CBValue` items, which compare by value only. A stored enum name can therefore select the item
 * that shows its localized label. The stored name is also what gets written back.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import com.github.anastaciocintra.escpos.PrintModeStyle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosPrinter;

public class EscPosNativeConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -4587910387266310378L;
	
	private JLabel lblFont;
	private JComboBox<CBValue> cbFont;
	private JLabel lblQrCodeMethod;
	private JComboBox<CBValue> cbQrCodeMethod;
	/**
	 * Kept so that `populateUI` can read localized labels and stored values after the constructor
	 * has built the widgets.
	 */
	private AgentConfig agentConfig;
	private JLabel lblCodePageCyr;
	private JComboBox<String> cbCodePageCyr;
	private JLabel lblLineSpacing;
	private JComboBox<String> cbLineSpacing;
	private JLabel lblCharsetCyr;
	private JComboBox<String> cbCharSetCyr;
	private JLabel lblQrCodeSize;
	private JComboBox<String> cbQrCodeSize;
	private JLabel lblCodePageOther;
	private JComboBox<String> cbCodePageOther;
	private JLabel lblCharsetOther;
	private JComboBox<String> cbCharSetOther;
	
	public EscPosNativeConfigPanel(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 holds the combos. It has a minimum width of 50 and takes all extra horizontal
		// space through its weight of 1.0. Column 0 holds the labels and keeps its preferred
		// width.
		gridBagLayout.columnWidths = new int[]{0, 50, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		// Each setting follows the same pattern: a west-anchored label in column 0 with a 5 pixel
		// gap to the right and below, and a horizontally filled combo in column 1 on the same row.
		lblFont = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.font"));
		GridBagConstraints gbc_lblFont = new GridBagConstraints();
		gbc_lblFont.anchor = GridBagConstraints.WEST;
		gbc_lblFont.insets = new Insets(0, 0, 5, 5);
		gbc_lblFont.gridx = 0;
		gbc_lblFont.gridy = 0;
		add(lblFont, gbc_lblFont);
		cbFont = new JComboBox<>();
		GridBagConstraints gbc_cbFont = new GridBagConstraints();
		gbc_cbFont.insets = new Insets(0, 0, 5, 0);
		gbc_cbFont.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbFont.gridx = 1;
		gbc_cbFont.gridy = 0;
		add(cbFont, gbc_cbFont);
		lblCodePageCyr = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.code-page"));
		GridBagConstraints gbc_lblCodePageCyr = new GridBagConstraints();
		gbc_lblCodePageCyr.anchor = GridBagConstraints.WEST;
		gbc_lblCodePageCyr.insets = new Insets(0, 0, 5, 5);
		gbc_lblCodePageCyr.gridx = 0;
		gbc_lblCodePageCyr.gridy = 1;
		add(lblCodePageCyr, gbc_lblCodePageCyr);
		cbCodePageCyr = new JComboBox<>();
		GridBagConstraints gbc_cbCodePageCyr = new GridBagConstraints();
		gbc_cbCodePageCyr.insets = new Insets(0, 0, 5, 0);
		gbc_cbCodePageCyr.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCodePageCyr.gridx = 1;
		gbc_cbCodePageCyr.gridy = 1;
		add(cbCodePageCyr, gbc_cbCodePageCyr);
		lblCharsetCyr = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.charset"));
		GridBagConstraints gbc_lblCharsetCyr = new GridBagConstraints();
		gbc_lblCharsetCyr.anchor = GridBagConstraints.WEST;
		gbc_lblCharsetCyr.insets = new Insets(0, 0, 5, 5);
		gbc_lblCharsetCyr.gridx = 0;
		gbc_lblCharsetCyr.gridy = 2;
		add(lblCharsetCyr, gbc_lblCharsetCyr);
		cbCharSetCyr = new JComboBox<>();
		GridBagConstraints gbc_cbCharSetCyr = new GridBagConstraints();
		gbc_cbCharSetCyr.insets = new Insets(0, 0, 5, 0);
		gbc_cbCharSetCyr.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCharSetCyr.gridx = 1;
		gbc_cbCharSetCyr.gridy = 2;
		add(cbCharSetCyr, gbc_cbCharSetCyr);
		lblCodePageOther = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.code-page-other"));
		GridBagConstraints gbc_lblCodePageOther = new GridBagConstraints();
		gbc_lblCodePageOther.anchor = GridBagConstraints.WEST;
		gbc_lblCodePageOther.insets = new Insets(0, 0, 5, 5);
		gbc_lblCodePageOther.gridx = 0;
		gbc_lblCodePageOther.gridy = 3;
		add(lblCodePageOther, gbc_lblCodePageOther);
		cbCodePageOther = new JComboBox<>();
		GridBagConstraints gbc_cbCodePageOther = new GridBagConstraints();
		gbc_cbCodePageOther.insets = new Insets(0, 0, 5, 0);
		gbc_cbCodePageOther.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCodePageOther.gridx = 1;
		gbc_cbCodePageOther.gridy = 3;
		add(cbCodePageOther, gbc_cbCodePageOther);
		lblCharsetOther = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.charset-other"));
		GridBagConstraints gbc_lblCharsetOther = new GridBagConstraints();
		gbc_lblCharsetOther.anchor = GridBagConstraints.WEST;
		gbc_lblCharsetOther.insets = new Insets(0, 0, 5, 5);
		gbc_lblCharsetOther.gridx = 0;
		gbc_lblCharsetOther.gridy = 4;
		add(lblCharsetOther, gbc_lblCharsetOther);
		cbCharSetOther = new JComboBox<>();
		GridBagConstraints gbc_cbCharSetOther = new GridBagConstraints();
		gbc_cbCharSetOther.insets = new Insets(0, 0, 5, 0);
		gbc_cbCharSetOther.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCharSetOther.gridx = 1;
		gbc_cbCharSetOther.gridy = 4;
		add(cbCharSetOther, gbc_cbCharSetOther);
		lblLineSpacing = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.line-spacing"));
		GridBagConstraints gbc_lblLineSpacing = new GridBagConstraints();
		gbc_lblLineSpacing.anchor = GridBagConstraints.WEST;
		gbc_lblLineSpacing.insets = new Insets(0, 0, 5, 5);
		gbc_lblLineSpacing.gridx = 0;
		gbc_lblLineSpacing.gridy = 5;
		add(lblLineSpacing, gbc_lblLineSpacing);
		cbLineSpacing = new JComboBox<>();
		GridBagConstraints gbc_cbLineSpacing = new GridBagConstraints();
		gbc_cbLineSpacing.insets = new Insets(0, 0, 5, 0);
		gbc_cbLineSpacing.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbLineSpacing.gridx = 1;
		gbc_cbLineSpacing.gridy = 5;
		add(cbLineSpacing, gbc_cbLineSpacing);
		lblQrCodeMethod = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-method"));
		GridBagConstraints gbc_lblQrCodeMethod = new GridBagConstraints();
		gbc_lblQrCodeMethod.anchor = GridBagConstraints.WEST;
		gbc_lblQrCodeMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblQrCodeMethod.gridx = 0;
		gbc_lblQrCodeMethod.gridy = 6;
		add(lblQrCodeMethod, gbc_lblQrCodeMethod);
		cbQrCodeMethod = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeMethod = new GridBagConstraints();
		gbc_cbQrCodeMethod.insets = new Insets(0, 0, 5, 0);
		gbc_cbQrCodeMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbQrCodeMethod.gridx = 1;
		gbc_cbQrCodeMethod.gridy = 6;
		add(cbQrCodeMethod, gbc_cbQrCodeMethod);
		lblQrCodeSize = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-size"));
		GridBagConstraints gbc_lblQrCodeSize = new GridBagConstraints();
		gbc_lblQrCodeSize.anchor = GridBagConstraints.WEST;
		// The last row has no bottom inset, so the form ends without a trailing gap.
		gbc_lblQrCodeSize.insets = new Insets(0, 0, 0, 5);
		gbc_lblQrCodeSize.gridx = 0;
		gbc_lblQrCodeSize.gridy = 7;
		add(lblQrCodeSize, gbc_lblQrCodeSize);
		cbQrCodeSize = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeSize = new GridBagConstraints();
		gbc_cbQrCodeSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbQrCodeSize.gridx = 1;
		gbc_cbQrCodeSize.gridy = 7;
		add(cbQrCodeSize, gbc_cbQrCodeSize);
		
		// Must run after every combo has been created, because it replaces each combo's model and
		// selection.
		populateUI();
	}
	
	/**
	 * Each combo gets a fresh model first and then a selection from the stored configuration. If a
	 * stored string is not in the list, the non-editable combo keeps the model's default first
	 * item.
	 */
	private void populateUI() {
		// Fonts
		Vector<CBValue> fontItems = new Vector<>(Arrays.asList(PrintModeStyle.FontName.values()).stream()
				.map(f -> new CBValue(f.name(), agentConfig.getMessage("agent.label.print.printer.escpos.native.font." + f.name())))
				.collect(Collectors.toList()));
		// Each item's value is the enum constant name and its label comes from the message key
		// ending in that name. For example, a constant `A` is shown with the text of the key
		// ending in `.font.A`.
		cbFont.setModel(new DefaultComboBoxModel<>(fontItems));
		// `valueOf` throws if the stored string is missing or is not an exact constant name. In
		// that case construction of the panel fails.
		PrintModeStyle.FontName fontName = PrintModeStyle.FontName.valueOf(agentConfig.get(EscPosPrinter.PROP_FONT));
		// The throwaway `CBValue` only needs the right value. `JComboBox` finds the equal list
		// element and selects that instance, so the localized label is what appears.
		cbFont.setSelectedItem(new CBValue(fontName.name(), fontName.name()));
		
		// QR Code printing method
		fontItems = new Vector<>(Arrays.asList(EscPosPrinter.PrintingMethod.values()).stream()
				.map(p -> new CBValue(p.name(), agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-method." + p.name())))
				.collect(Collectors.toList()));
		// The same vector variable is reused, now holding `PrintingMethod` items built the same
		// way as the fonts.
		cbQrCodeMethod.setModel(new DefaultComboBoxModel<>(fontItems));
		EscPosPrinter.PrintingMethod method = EscPosPrinter.PrintingMethod.valueOf(agentConfig.get(EscPosPrinter.PROP_QR_CODE_METHOD));
		// As with the font, selection matches on the constant name, so the label passed here is
		// never displayed.
		cbQrCodeMethod.setSelectedItem(new CBValue(method.name(), method.name()));
		
		// QR Code print size
		Vector<String> vector = new Vector<>();
		vector.addAll(Arrays.asList("1","2","3","4","5"));
		cbQrCodeSize.setModel(new DefaultComboBoxModel<>(vector));
		// The stored size must be one of the exact strings "1" to "5". A value like "6" or " 3"
		// leaves "1" selected.
		cbQrCodeSize.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_QR_CODE_NATIVE_SIZE));
		
		Vector<String> numberItems = new Vector<>();
		// Produces the strings "1" to "150": i=0 gives "1" and i=149 gives "150". Zero is never
		// offered.
		for (int i = 0; i < 150; i++) {
			numberItems.add(String.valueOf(i+1));
		}
		
		// Character code page for CYR charset
		cbCodePageCyr.setModel(new DefaultComboBoxModel<>(numberItems));
		// The code page, code page other and line spacing combos are all built from this same
		// 1–150 list.
		cbCodePageCyr.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_CHARACTER_TABLE_CYR));
		
		// Character SET for CYR charset
		String[] charsets = Charset.availableCharsets().entrySet().stream().map(charset -> charset.getKey()).toArray(String[]::new);		
		// `availableCharsets` returns a sorted map keyed by canonical name, so this is an
		// alphabetical list of whatever charsets the running JVM supports. Both charset combos use
		// it.
		cbCharSetCyr.setModel(new DefaultComboBoxModel<>(charsets));
		cbCharSetCyr.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_CHARSET_CYR));
		
		// Character code page for other charsets
		cbCodePageOther.setModel(new DefaultComboBoxModel<>(numberItems));
		// Uses the same 1–150 choices as the Cyr code page but reads its own property.
		cbCodePageOther.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_CHARACTER_TABLE_OTHER));
		
		// Character SET for other charsets
		cbCharSetOther.setModel(new DefaultComboBoxModel<>(charsets));
		// A stored charset name must match a canonical name exactly. An alias leaves the first
		// charset in the list selected.
		cbCharSetOther.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_CHARSET_OTHER));
		
		// Line spacing
		cbLineSpacing.setModel(new DefaultComboBoxModel<>(numberItems));
		cbLineSpacing.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_LINE_SPACING));
	}
	
	/**
	 * Toggles the font, QR method, Cyr code page, Cyr charset and line spacing combos without
	 * calling the superclass.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		cbCharSetCyr.setEnabled(enabled);
		cbFont.setEnabled(enabled);
		cbQrCodeMethod.setEnabled(enabled);
		cbCodePageCyr.setEnabled(enabled);
		cbLineSpacing.setEnabled(enabled);
	}
	
	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		// Writes the enum name held in `value`, not the displayed label. The value therefore
		// round-trips through `valueOf` in `populateUI`.
		params.put(EscPosPrinter.PROP_FONT.getName(), ((CBValue)cbFont.getSelectedItem()).value);
		params.put(EscPosPrinter.PROP_QR_CODE_METHOD.getName(), ((CBValue)cbQrCodeMethod.getSelectedItem()).value);
		
		// These combos hold plain strings, so the selected text is stored as is, for example "1"
		// through "150".
		params.put(EscPosPrinter.PROP_CHARACTER_TABLE_CYR.getName(), (String)cbCodePageCyr.getSelectedItem());
		params.put(EscPosPrinter.PROP_CHARSET_CYR.getName(), (String)cbCharSetCyr.getSelectedItem());
		
		params.put(EscPosPrinter.PROP_CHARACTER_TABLE_OTHER.getName(), (String)cbCodePageOther.getSelectedItem());
		params.put(EscPosPrinter.PROP_CHARSET_OTHER.getName(), (String)cbCharSetOther.getSelectedItem());
		
		params.put(EscPosPrinter.PROP_LINE_SPACING.getName(), (String)cbLineSpacing.getSelectedItem());
		params.put(EscPosPrinter.PROP_QR_CODE_NATIVE_SIZE.getName(), (String)cbQrCodeSize.getSelectedItem());
		
		return params;
	}
	
	/**
	 * Pairs the string written to configuration with the text shown in the combo. Identity is the
	 * value alone, so two items with different labels but the same value are equal.
	 */
	private static class CBValue {
		private String value;
		private String label;
		
		public CBValue(String value, String label) {
			this.value = value;
			this.label = label;
		}
		
		@Override
		public String toString() { return label; }

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares exact classes and then `value` with null-safe equality. Two nulls are
			// equal, and `label` is ignored.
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
