/*
 * Edits ESC/POS output settings (font, character table, charset, line spacing, QR code method and
 * QR code size) as a two-column grid of labels and combo boxes, and turns the current choices back
 * into a map of AgentConfig keys. The constructor lays out six rows, then calls populateUI, which
 * fills each list and selects the stored value or a default. The QR method box drives the QR size
 * box through an item listener, so both the size list and the size key that getConfiguration
 * writes follow the chosen method. Enum-backed lists hold CBValue entries that show a localized
 * label but compare by their stored name.
 */
package rs.rensania.sdcagent.ui.print;

import com.github.anastaciocintra.escpos.Style.FontName;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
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
import rs.rensania.sdcagent.printer.impl.EscPosPrinter.PrintingMethod;

public class EscPosNativeConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -4587910387266310378L;
	private JLabel lblFont;
	private JComboBox<CBValue> cbFont;
	private JLabel lblQrCodeMethod;
	private JComboBox<CBValue> cbQrCodeMethod;
	private AgentConfig agentConfig;
	private JLabel lblCodePage;
	private JComboBox<String> cbCodePage;
	private JLabel lblLineSpacing;
	private JComboBox<String> cbLineSpacing;
	private JLabel lblCharset;
	private JComboBox<String> cbCharSet;
	private JLabel lblQrCodeSize;
	private JComboBox<String> cbQrCodeSize;

	public EscPosNativeConfigPanel(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 holds the labels and column 1 the combo boxes, which are at least 50 pixels
		// wide.
		gridBagLayout.columnWidths = new int[] { 0, 50, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		// Each row pairs a left-anchored label in column 0 with a horizontally filled combo box in
		// column 1; rows 0 to 5 are font, code page, charset, line spacing, QR method and QR size,
		// and label texts come from AgentConfig message keys.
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

		lblCodePage = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.code-page"));
		GridBagConstraints gbc_lblCodePage = new GridBagConstraints();
		gbc_lblCodePage.anchor = GridBagConstraints.WEST;
		gbc_lblCodePage.insets = new Insets(0, 0, 5, 5);
		gbc_lblCodePage.gridx = 0;
		gbc_lblCodePage.gridy = 1;
		add(lblCodePage, gbc_lblCodePage);

		cbCodePage = new JComboBox<>();
		GridBagConstraints gbc_cbCodePage = new GridBagConstraints();
		gbc_cbCodePage.insets = new Insets(0, 0, 5, 0);
		gbc_cbCodePage.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCodePage.gridx = 1;
		gbc_cbCodePage.gridy = 1;
		add(cbCodePage, gbc_cbCodePage);

		lblCharset = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.charset"));
		GridBagConstraints gbc_lblCharset = new GridBagConstraints();
		gbc_lblCharset.anchor = GridBagConstraints.WEST;
		gbc_lblCharset.insets = new Insets(0, 0, 5, 5);
		gbc_lblCharset.gridx = 0;
		gbc_lblCharset.gridy = 2;
		add(lblCharset, gbc_lblCharset);

		cbCharSet = new JComboBox<>();
		GridBagConstraints gbc_cbCharSet = new GridBagConstraints();
		gbc_cbCharSet.insets = new Insets(0, 0, 5, 0);
		gbc_cbCharSet.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbCharSet.gridx = 1;
		gbc_cbCharSet.gridy = 2;
		add(cbCharSet, gbc_cbCharSet);

		lblLineSpacing = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.line-spacing"));
		GridBagConstraints gbc_lblLineSpacing = new GridBagConstraints();
		gbc_lblLineSpacing.anchor = GridBagConstraints.WEST;
		gbc_lblLineSpacing.insets = new Insets(0, 0, 5, 5);
		gbc_lblLineSpacing.gridx = 0;
		gbc_lblLineSpacing.gridy = 3;
		add(lblLineSpacing, gbc_lblLineSpacing);

		cbLineSpacing = new JComboBox<>();
		GridBagConstraints gbc_cbLineSpacing = new GridBagConstraints();
		gbc_cbLineSpacing.insets = new Insets(0, 0, 5, 0);
		gbc_cbLineSpacing.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbLineSpacing.gridx = 1;
		gbc_cbLineSpacing.gridy = 3;
		add(cbLineSpacing, gbc_cbLineSpacing);

		lblQrCodeMethod = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-method"));
		GridBagConstraints gbc_lblQrCodeMethod = new GridBagConstraints();
		gbc_lblQrCodeMethod.anchor = GridBagConstraints.WEST;
		gbc_lblQrCodeMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblQrCodeMethod.gridx = 0;
		gbc_lblQrCodeMethod.gridy = 4;
		add(lblQrCodeMethod, gbc_lblQrCodeMethod);

		cbQrCodeMethod = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeMethod = new GridBagConstraints();
		gbc_cbQrCodeMethod.insets = new Insets(0, 0, 5, 0);
		gbc_cbQrCodeMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbQrCodeMethod.gridx = 1;
		gbc_cbQrCodeMethod.gridy = 4;
		add(cbQrCodeMethod, gbc_cbQrCodeMethod);

		lblQrCodeSize = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-size"));
		GridBagConstraints gbc_lblQrCodeSize = new GridBagConstraints();
		gbc_lblQrCodeSize.anchor = GridBagConstraints.WEST;
		// The last row drops the bottom inset of 5 that the rows above it use.
		gbc_lblQrCodeSize.insets = new Insets(0, 0, 0, 5);
		gbc_lblQrCodeSize.gridx = 0;
		gbc_lblQrCodeSize.gridy = 5;
		add(lblQrCodeSize, gbc_lblQrCodeSize);

		cbQrCodeSize = new JComboBox<>();
		GridBagConstraints gbc_cbQrCodeSize = new GridBagConstraints();
		gbc_cbQrCodeSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbQrCodeSize.gridx = 1;
		gbc_cbQrCodeSize.gridy = 5;
		add(cbQrCodeSize, gbc_cbQrCodeSize);

		// Must run after every combo box exists, since populateUI sets models and selections on
		// all of them.
		populateUI();
	}

	/**
	 * For a non-editable JComboBox, setSelectedItem changes nothing when the value is not in the
	 * list, so an unknown stored string keeps the first entry, which DefaultComboBoxModel selects
	 * when it is built from a non-empty list.
	 */
	private void populateUI() {
		// Populate comboboxes
		Vector<CBValue> fontItems = new Vector<>(Arrays.asList(FontName.values()).stream().map(
				f -> new CBValue(f.name(), agentConfig.getMessage("agent.label.print.printer.escpos.native.font." + f.name())))
				.collect(Collectors.toList()));
		// Each entry carries the FontName constant name as its value and, as its label, the
		// localized text for the font message key plus that name.
		cbFont.setModel(new DefaultComboBoxModel<>(fontItems));
		// The stored font must be a FontName constant name, or valueOf throws
		// IllegalArgumentException; when nothing is stored, Font_B is used.
		FontName fontName = FontName.valueOf(agentConfig.get("printer.font", FontName.Font_B.name()));
		// This probe entry uses the name as both value and label, yet it still matches the
		// localized model entry, because CBValue equality looks only at value.
		cbFont.setSelectedItem(new CBValue(fontName.name(), fontName.name()));

		fontItems = new Vector<>(Arrays.asList(PrintingMethod.values()).stream()
				.map(p -> new CBValue(p.name(),
						agentConfig.getMessage("agent.label.print.printer.escpos.native.qr-code-method." + p.name())))
				.collect(Collectors.toList()));
		// fontItems is reused here for the printing-method entries, which are built the same way
		// from the qr-code-method message keys.
		cbQrCodeMethod.setModel(new DefaultComboBoxModel<>(fontItems));
		// As with the font, the stored name must be a PrintingMethod constant; Image is the
		// default.
		PrintingMethod method = PrintingMethod
				.valueOf(agentConfig.get("printing.qr-code-method", PrintingMethod.Image.name()));
		// The new model starts with its first entry selected; clearing that before the listener
		// exists makes the later setSelectedItem a real change, so the listener fires and fills
		// the size list even when the stored method is the first entry.
		cbQrCodeMethod.setSelectedIndex(-1);
		cbQrCodeMethod.addItemListener(e -> {
			// The deselection event for the previous item is ignored, so the size list is rebuilt
			// once per change.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			Vector<String> vector = new Vector<>();
			// Image gets sizes 100 to 400; every other method gets sizes 1 to 5.
			if (((CBValue) e.getItem()).value.equals(PrintingMethod.Image.name())) {
				// Image
				for (int imageSize = 100; imageSize < 401; imageSize++ ) {
					vector.add(String.valueOf(imageSize));
				}
				cbQrCodeSize.setModel(new DefaultComboBoxModel<>(vector));
				// Each method reads its own stored size key, so switching methods restores that
				// method's saved size, or 300 for Image and 3 otherwise when nothing is stored.
				cbQrCodeSize.setSelectedItem(agentConfig.get("printing.qr-code-image-size", "300"));
			} else {
				// Native
				vector.addAll(Arrays.asList("1", "2", "3", "4", "5"));
				cbQrCodeSize.setModel(new DefaultComboBoxModel<>(vector));
				cbQrCodeSize.setSelectedItem(agentConfig.get("printing.qr-code-native-size", "3"));
			}

		});
		// Comes after the listener is registered, so this selection triggers it and cbQrCodeSize
		// gets its first model.
		cbQrCodeMethod.setSelectedItem(new CBValue(method.name(), method.name()));

		// The strings "1" to "150" feed both the code-page list and the line-spacing list.
		Vector<String> numbers = new Vector<>();
		for (int i = 0; i < 150; i++ ) {
			numbers.add(String.valueOf(i + 1));
		}
		cbCodePage.setModel(new DefaultComboBoxModel<>(numbers));
		// Defaults to character table "36"; values stay strings because the model holds strings.
		cbCodePage.setSelectedItem(agentConfig.get("printer.character-table", agentConfig.get("printer.character-table", "36")));

		// Offers every charset name the running JVM reports, in the order of
		// Charset.availableCharsets, which is sorted by canonical name.
		String[] charsets = Charset.availableCharsets().entrySet().stream().map(charset -> charset.getKey())
				.toArray(String[]::new);
		cbCharSet.setModel(new DefaultComboBoxModel<String>(charsets));
		// If IBM855 or the stored charset is not available in this JVM, the first name in the list
		// stays selected.
		cbCharSet.setSelectedItem(agentConfig.get("printer.charset", "IBM855"));

		cbLineSpacing.setModel(new DefaultComboBoxModel<String>(numbers));
		// Line spacing defaults to "40" and uses the same 1 to 150 range.
		cbLineSpacing.setSelectedItem(agentConfig.get("printer.line-spacing", "40"));

	}

	@Override
	public void setEnabled(boolean enabled) {
		cbCharSet.setEnabled(enabled);
		cbFont.setEnabled(enabled);
		cbQrCodeMethod.setEnabled(enabled);
		cbCodePage.setEnabled(enabled);
		cbLineSpacing.setEnabled(enabled);
	}

	/**
	 * Builds a fresh map on each call from the current selections; enum-backed entries are stored
	 * by constant name, not by label.
	 */
	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		params.put("printer.font", ((CBValue) cbFont.getSelectedItem()).value);
		params.put("printing.qr-code-method", ((CBValue) cbQrCodeMethod.getSelectedItem()).value);
		params.put("printer.character-table", (String) cbCodePage.getSelectedItem());
		params.put("printer.charset", (String) cbCharSet.getSelectedItem());
		params.put("printer.line-spacing", (String) cbLineSpacing.getSelectedItem());
		// Only one size key is written, chosen by method: with Image the size goes under
		// printing.qr-code-image-size, otherwise under printing.qr-code-native-size, so the map
		// never holds both.
		if (params.get("printing.qr-code-method").equals(PrintingMethod.Image.name())) {
			params.put("printing.qr-code-image-size", (String) cbQrCodeSize.getSelectedItem());
		} else {
			params.put("printing.qr-code-native-size", (String) cbQrCodeSize.getSelectedItem());
		}
		return params;
	}

	/**
	 * A combo box entry pairing a stored value with a display label; toString returns the label so
	 * JComboBox shows it, while equals and hashCode use only value, so lookups by value work
	 * across differently labelled instances.
	 */
	private static class CBValue {
		
		public CBValue(String value, String label) {
			this.value = value;
			this.label = label;
		}
		
		private String value;
		private String label;
		
		@Override
		public String toString() {
			return label;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A 31-based hash of value alone, consistent with equals; a null value hashes to 31.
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
			// Two null values count as equal; labels are never compared.
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		
	}

}
