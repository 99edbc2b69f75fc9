/*
 * Swing panel that edits ESC/POS printer settings and reports them back as a key/value map. The
 * constructor lays out label and combo pairs in a grid, then populateUI fills each combo from the
 * supported protocols, printing methods, justification values and pin connectors, and preselects
 * the values read from agentConfig. Two method-specific sub-panels share the right-hand column,
 * and an item listener on the method combo keeps only the chosen one visible. getConfiguration
 * reads the selections back and merges in the map from whichever sub-panel is visible, so it
 * depends on that listener having run.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosPrinter;

public class EscPosConfigPanel extends JPanel implements PrinterConfig {
	private static final long serialVersionUID = -4587910387266310378L;
	private JLabel lblJustification;
	/**
	 * Combos typed with CBValue keep the stored value and show a localized label; cbT1 and cbT2
	 * hold plain number strings.
	 */
	private JComboBox<CBValue> cbJustification;
	private JLabel lblPulse;
	private JComboBox<CBValue> cbPulse;
	private JLabel lblT1;
	private JLabel lblT2;
	private JComboBox<String> cbT1;
	private JComboBox<String> cbT2;
	/**
	 * Supplies both the localized label texts and the saved values that populateUI preselects.
	 */
	private AgentConfig agentConfig;
	private JLabel lblPrintingMethod;
	private JComboBox<CBValue> cbPrintingMethod;
	/**
	 * Holds both method sub-panels; getConfiguration treats its first visible child as the active
	 * configuration.
	 */
	private JPanel pnlMethodConfig;
	private JLabel lblProtocol;
	private JComboBox<CBValue> cbProtocol;

	/**
	 * Create the panel.
	 */
	public EscPosConfigPanel(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
		setBorder(new TitledBorder(null, "ESC/POS Printer", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 (15 px) and row 0 (7 px) are empty spacers, and columns 2 and 3 split any extra
		// width equally.
		gridBagLayout.columnWidths = new int[] { 15, 0, 116, 298 };
		gridBagLayout.rowHeights = new int[] { 7, 0, 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 1.0 };
		// Only row 7 has weight, so it absorbs extra height and keeps rows 1 to 6 packed at the
		// top.
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);
		
		lblProtocol = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.protocol"));
		GridBagConstraints gbc_lblProtocol = new GridBagConstraints();
		gbc_lblProtocol.anchor = GridBagConstraints.WEST;
		gbc_lblProtocol.insets = new Insets(0, 0, 5, 5);
		gbc_lblProtocol.gridx = 1;
		gbc_lblProtocol.gridy = 1;
		add(lblProtocol, gbc_lblProtocol);
		cbProtocol = new JComboBox<>();
		GridBagConstraints gbc_cbProtocol = new GridBagConstraints();
		gbc_cbProtocol.insets = new Insets(5, 0, 5, 5);
		gbc_cbProtocol.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbProtocol.gridx = 2;
		gbc_cbProtocol.gridy = 1;
		add(cbProtocol, gbc_cbProtocol);
		lblPrintingMethod = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.method"));
		GridBagConstraints gbc_lblPrintingMethod = new GridBagConstraints();
		gbc_lblPrintingMethod.anchor = GridBagConstraints.WEST;
		gbc_lblPrintingMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrintingMethod.gridx = 1;
		gbc_lblPrintingMethod.gridy = 2;
		add(lblPrintingMethod, gbc_lblPrintingMethod);
		cbPrintingMethod = new JComboBox<>();
		GridBagConstraints gbc_cbPrintingMethod = new GridBagConstraints();
		gbc_cbPrintingMethod.insets = new Insets(0, 0, 5, 5);
		gbc_cbPrintingMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrintingMethod.gridx = 2;
		gbc_cbPrintingMethod.gridy = 2;
		add(cbPrintingMethod, gbc_cbPrintingMethod);
		pnlMethodConfig = new JPanel();
		// The cast holds because a new JPanel's default layout is FlowLayout; zero gaps let the
		// sub-panel sit flush in its cell.
		FlowLayout flowLayout = (FlowLayout) pnlMethodConfig.getLayout();
		flowLayout.setHgap(0);
		flowLayout.setVgap(0);
		GridBagConstraints gbc_pnlMethodConfig = new GridBagConstraints();
		gbc_pnlMethodConfig.insets = new Insets(0, 5, 0, 0);
		// Spans rows 1 through 7 of column 3, so the sub-panel sits beside every label and combo
		// pair.
		gbc_pnlMethodConfig.gridheight = 7;
		gbc_pnlMethodConfig.fill = GridBagConstraints.BOTH;
		gbc_pnlMethodConfig.gridx = 3;
		gbc_pnlMethodConfig.gridy = 1;
		add(pnlMethodConfig, gbc_pnlMethodConfig);		
		lblJustification = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.justification"));
		GridBagConstraints gbc_lblJustification = new GridBagConstraints();
		gbc_lblJustification.anchor = GridBagConstraints.WEST;
		gbc_lblJustification.insets = new Insets(0, 0, 5, 5);
		gbc_lblJustification.gridx = 1;
		gbc_lblJustification.gridy = 3;
		add(lblJustification, gbc_lblJustification);
		cbJustification = new JComboBox<>();
		GridBagConstraints gbc_cbJustification = new GridBagConstraints();
		gbc_cbJustification.insets = new Insets(0, 0, 5, 5);
		gbc_cbJustification.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbJustification.gridx = 2;
		gbc_cbJustification.gridy = 3;
		add(cbJustification, gbc_cbJustification);
		lblPulse = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.pulse"));
		GridBagConstraints gbc_lblPulse = new GridBagConstraints();
		gbc_lblPulse.anchor = GridBagConstraints.WEST;
		gbc_lblPulse.insets = new Insets(0, 0, 5, 5);
		gbc_lblPulse.gridx = 1;
		gbc_lblPulse.gridy = 4;
		add(lblPulse, gbc_lblPulse);
		cbPulse = new JComboBox<>();
		GridBagConstraints gbc_cbPulse = new GridBagConstraints();
		gbc_cbPulse.insets = new Insets(0, 0, 5, 5);
		gbc_cbPulse.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPulse.gridx = 2;
		gbc_cbPulse.gridy = 4;
		add(cbPulse, gbc_cbPulse);
		lblT1 = new JLabel("T1");
		GridBagConstraints gbc_lblT1 = new GridBagConstraints();
		gbc_lblT1.anchor = GridBagConstraints.WEST;
		gbc_lblT1.insets = new Insets(0, 0, 5, 5);
		gbc_lblT1.gridx = 1;
		gbc_lblT1.gridy = 5;
		add(lblT1, gbc_lblT1);
		cbT1 = new JComboBox<>();
		GridBagConstraints gbc_cbT1 = new GridBagConstraints();
		gbc_cbT1.insets = new Insets(0, 0, 5, 5);
		gbc_cbT1.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbT1.gridx = 2;
		gbc_cbT1.gridy = 5;
		add(cbT1, gbc_cbT1);
		lblT2 = new JLabel("T2");
		GridBagConstraints gbc_lblT2 = new GridBagConstraints();
		gbc_lblT2.anchor = GridBagConstraints.WEST;
		gbc_lblT2.insets = new Insets(0, 0, 5, 5);
		gbc_lblT2.gridx = 1;
		gbc_lblT2.gridy = 6;
		add(lblT2, gbc_lblT2);
		cbT2 = new JComboBox<>();
		GridBagConstraints gbc_cbT2 = new GridBagConstraints();
		gbc_cbT2.insets = new Insets(0, 0, 5, 5);
		gbc_cbT2.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbT2.gridx = 2;
		gbc_cbT2.gridy = 6;
		add(cbT2, gbc_cbT2);
		
		// Runs last because populateUI fills and selects combos that must already exist.
		populateUI();
	}
	
	private void populateUI() {
		// Each entry's value is the protocol's class simple name and its label is getName(), so
		// the saved protocol must equal that simple name to be preselected.
		Vector<CBValue> cbValues = new Vector<>(Stream.of(EscPosPrinter.getSupportedProtocols()).map(p -> new CBValue(p.getClass().getSimpleName(), p.getName())).collect(Collectors.toList()));
		cbProtocol.setModel(new DefaultComboBoxModel<>(cbValues));
		String protocol = agentConfig.get(EscPosPrinter.PROP_PROTOCOL);
		// CBValue equality uses value only, so this probe matches the model entry whatever its
		// label; if nothing matches, Swing keeps the model's initial selection, the first
		// protocol.
		cbProtocol.setSelectedItem(new CBValue(protocol, protocol));
		
		EscPosImageConfigPanel pnlImageConfig = new EscPosImageConfigPanel(agentConfig);
		EscPosNativeConfigPanel pnlNativeConfig = new EscPosNativeConfigPanel(agentConfig);
		// Both sub-panels start visible until the method listener hides one of them.
		pnlMethodConfig.add(pnlImageConfig);
		pnlMethodConfig.add(pnlNativeConfig);
		
		cbValues = new Vector<>(Stream.of(EscPosPrinter.PrintingMethod.values()).map(m -> new CBValue(m.name(), agentConfig.getMessage("agent.label.print.printer.escpos.method." + m.name()))).collect(Collectors.toList()));
		cbPrintingMethod.setModel(new DefaultComboBoxModel<>(cbValues));
		// The new model preselects the first method; clearing it makes the setSelectedItem below
		// fire a SELECTED event even when the saved method is the first one, so the listener runs
		// and one sub-panel gets hidden.
		cbPrintingMethod.setSelectedIndex(-1);
		// show only the config panel of the selected printing method
		cbPrintingMethod.addItemListener(e -> {
			// The event's state is not checked: on a switch Swing fires DESELECTED for the old
			// item and then SELECTED for the new one, so the last call follows the new selection.
			// Any value other than Image shows the native panel.
			CBValue selected = (CBValue) e.getItem();
			if (selected.value.equals(EscPosPrinter.PrintingMethod.Image.name())){
				pnlNativeConfig.setVisible(false);
				pnlImageConfig.setVisible(true);
			} else {
				pnlImageConfig.setVisible(false);
				pnlNativeConfig.setVisible(true);
			}
		});
		String printingMethod = agentConfig.get(EscPosPrinter.PROP_PRINTING_METHOD);
		// If the saved method matches no entry, the selection stays empty and both sub-panels
		// remain visible.
		cbPrintingMethod.setSelectedItem(new CBValue(printingMethod, printingMethod));
		
		cbValues = new Vector<>(Stream.of(EscPosConst.Justification.values()).map(j -> new CBValue(j.name(), agentConfig.getMessage("agent.label.print.printer.escpos.justification." + j.name()))).collect(Collectors.toList()));
		cbJustification.setModel(new DefaultComboBoxModel<>(cbValues));
		// valueOf throws IllegalArgumentException unless the saved text is an exact constant name,
		// so such a value stops the panel from being built.
		EscPosConst.Justification justification = EscPosConst.Justification.valueOf(agentConfig.get(EscPosPrinter.PROP_JUSTIFICATION));
		cbJustification.setSelectedItem(new CBValue(justification.name(), justification.name()));
		
		cbValues = new Vector<>(Stream.of(EscPos.PinConnector.values()).map(p -> new CBValue(p.name(), agentConfig.getMessage("agent.label.print.printer.escpos.pulse." + p.name()))).collect(Collectors.toList()));
		cbPulse.setModel(new DefaultComboBoxModel<>(cbValues));
		// Same rule as justification: the saved pin text must be an exact PinConnector constant
		// name.
		EscPos.PinConnector pin = EscPos.PinConnector.valueOf(agentConfig.get(EscPosPrinter.PROP_PULSE_PIN_CONNECTOR));
		cbPulse.setSelectedItem(new CBValue(pin.name(), pin.name()));
		
		Vector<String> timeOptions = new Vector<>();
		// Builds the strings "1" through "150"; the i+1 keeps zero out of the list.
		for (int i = 0; i < 150; i++) {
			timeOptions.add(String.valueOf(i+1));
		}
		cbT1.setModel(new DefaultComboBoxModel<>(timeOptions));
		// Matching is by string equality, so a saved "50" is selected, while "050" or "200"
		// matches nothing and the combo keeps its initial "1".
		cbT1.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_PULSE_T1));
		cbT2.setModel(new DefaultComboBoxModel<>(timeOptions));
		cbT2.setSelectedItem(agentConfig.get(EscPosPrinter.PROP_PULSE_T2));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each method sub-panel is switched through its own setEnabled, and the combos below are
		// switched directly; the labels are left as they are.
		Stream.of(pnlMethodConfig.getComponents()).forEach(c -> c.setEnabled(enabled));
		cbProtocol.setEnabled(enabled);
		cbPrintingMethod.setEnabled(enabled);
		cbJustification.setEnabled(enabled);
		cbPulse.setEnabled(enabled);
		cbT1.setEnabled(enabled);
		cbT2.setEnabled(enabled);
	}

	@Override
	public Map<String, String> getConfiguration() {
		Map<String, String> params = new HashMap<>();
		// Stores the CBValue value parts rather than the displayed labels, keyed by each
		// property's getName().
		params.put(EscPosPrinter.PROP_PROTOCOL.getName(), ((CBValue) cbProtocol.getSelectedItem()).value);
		params.put(EscPosPrinter.PROP_JUSTIFICATION.getName(), ((CBValue) cbJustification.getSelectedItem()).value);
		params.put(EscPosPrinter.PROP_PULSE_PIN_CONNECTOR.getName(), ((CBValue) cbPulse.getSelectedItem()).value);
		params.put(EscPosPrinter.PROP_PULSE_T1.getName(), (String) cbT1.getSelectedItem());
		params.put(EscPosPrinter.PROP_PULSE_T2.getName(), (String) cbT2.getSelectedItem());
		params.put(EscPosPrinter.PROP_PRINTING_METHOD.getName(), ((CBValue) cbPrintingMethod.getSelectedItem()).value);
		// The active sub-panel is found by visibility, so this relies on the method listener
		// having hidden the other one; the cast assumes every child of pnlMethodConfig implements
		// PrinterConfig.
		PrinterConfig config = (PrinterConfig) Stream.of(pnlMethodConfig.getComponents()).filter(c -> c.isVisible()).findFirst().get();
		if (config != null) {
			// putAll runs after the top-level keys, so any sub-panel key with the same name
			// replaces the value set above.
			params.putAll(config.getConfiguration());
		}
		return params;
	}

	/**
	 * Pairs a stored value with a display label; equals and hashCode use value alone, which lets
	 * probes built from saved settings match model entries.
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
			// Only value is hashed, matching equals; a null value gives 31 * 1 + 0 = 31.
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires the very same runtime class, not just an instanceof match.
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
