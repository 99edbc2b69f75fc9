/*
 * Builds a Swing settings panel for an ESC/POS printer with choices for printing method,
 * justification, pulse pin connector and two pulse durations T1 and T2. The constructor lays out
 * labels, combo boxes and a holder for two method-specific sub-panels, then calls populateUI,
 * which fills each combo from an enum or a numeric range and preselects the value stored in
 * AgentConfig. A listener on the printing-method combo shows only one sub-panel at a time.
 * getConfiguration reads the selections back into a map under the same keys populateUI loads, then
 * merges the map returned by whichever sub-panel is visible.
 */
package rs.rensania.sdcagent.ui.print;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.PrinterConfig;
import rs.rensania.sdcagent.printer.impl.EscPosPrinter;
import rs.rensania.sdcagent.printer.impl.ui.EscPosImageConfigPanel;

public class EscPosConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -4587910387266310378L;
	private JLabel lblJustification;
	private JComboBox<CBValue> cbJustification;
	private JLabel lblPulse;
	private JComboBox<CBValue> cbPulse;
	private JLabel lblT1;
	private JLabel lblT2;
	private JComboBox<String> cbT1;
	private JComboBox<String> cbT2;
	private AgentConfig agentConfig;
	private JLabel lblPrintingMethod;
	private JComboBox<CBValue> cbPrintingMethod;
	private JPanel pnlMethodConfig;

	
	public EscPosConfigPanel(AgentConfig agentConfig) {
		
		this.agentConfig = agentConfig;
		
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 is a 15 px left margin, column 1 holds labels, column 2 holds combos, and
		// column 3 (weight 1.0) takes all spare width. Row 0 is a 7 px top gap, and row 6 (weight
		// 1.0) absorbs spare height so rows 1 to 5 stay packed at the top.
		gridBagLayout.columnWidths = new int[]{15, 0, 116, 298};
		gridBagLayout.rowHeights = new int[]{7, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		this.lblPrintingMethod = new JLabel(this.agentConfig.getMessage("agent.label.print.printer.escpos.method"));
		GridBagConstraints gbc_lblPrintingMethod = new GridBagConstraints();
		gbc_lblPrintingMethod.anchor = GridBagConstraints.WEST;
		gbc_lblPrintingMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblPrintingMethod.gridx = 1;
		gbc_lblPrintingMethod.gridy = 1;
		add(this.lblPrintingMethod, gbc_lblPrintingMethod);
		
		this.cbPrintingMethod = new JComboBox<>();
		GridBagConstraints gbc_cbPrintingMethod = new GridBagConstraints();
		gbc_cbPrintingMethod.insets = new Insets(5, 0, 5, 5);
		gbc_cbPrintingMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPrintingMethod.gridx = 2;
		gbc_cbPrintingMethod.gridy = 1;
		add(this.cbPrintingMethod, gbc_cbPrintingMethod);
		
		this.pnlMethodConfig = new JPanel();
		// The cast holds because a new JPanel uses FlowLayout by default. Zero gaps keep the
		// sub-panel flush with the holder.
		FlowLayout layoutMethodConfig = (FlowLayout) this.pnlMethodConfig.getLayout();
		layoutMethodConfig.setHgap(0);
		layoutMethodConfig.setVgap(0);
		GridBagConstraints gbc_pnlMethodConfig = new GridBagConstraints();
		gbc_pnlMethodConfig.insets = new Insets(5, 5, 0, 0);
		// Spans rows 1 to 6, so it sits beside all five label/combo rows.
		gbc_pnlMethodConfig.gridheight = 6;
		gbc_pnlMethodConfig.fill = GridBagConstraints.BOTH;
		gbc_pnlMethodConfig.gridx = 3;
		gbc_pnlMethodConfig.gridy = 1;
		add(this.pnlMethodConfig, gbc_pnlMethodConfig);
		
		this.lblJustification = new JLabel(this.agentConfig.getMessage("agent.label.print.printer.escpos.justification"));
		GridBagConstraints gbc_lblJustification = new GridBagConstraints();
		gbc_lblJustification.anchor = GridBagConstraints.WEST;
		gbc_lblJustification.insets = new Insets(0, 0, 5, 5);
		gbc_lblJustification.gridx = 1;
		gbc_lblJustification.gridy = 2;
		add(this.lblJustification, gbc_lblJustification);
		
		this.cbJustification = new JComboBox<>();
		GridBagConstraints gbc_cbJustification = new GridBagConstraints();
		gbc_cbJustification.insets = new Insets(0, 0, 5, 5);
		gbc_cbJustification.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbJustification.gridx = 2;
		gbc_cbJustification.gridy = 2;
		add(this.cbJustification, gbc_cbJustification);
		
		this.lblPulse = new JLabel(this.agentConfig.getMessage("agent.label.print.printer.escpos.pulse"));
		GridBagConstraints gbc_lblPulse = new GridBagConstraints();
		gbc_lblPulse.anchor = GridBagConstraints.WEST;
		gbc_lblPulse.insets = new Insets(0, 0, 5, 5);
		gbc_lblPulse.gridx = 1;
		gbc_lblPulse.gridy = 3;
		add(this.lblPulse, gbc_lblPulse);
		
		this.cbPulse = new JComboBox<>();
		GridBagConstraints gbc_cbPulse = new GridBagConstraints();
		gbc_cbPulse.insets = new Insets(0, 0, 5, 5);
		gbc_cbPulse.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPulse.gridx = 2;
		gbc_cbPulse.gridy = 3;
		add(this.cbPulse, gbc_cbPulse);
		
		// T1 and T2 are literal captions, not keys looked up in the message bundle.
		this.lblT1 = new JLabel("T1");
		GridBagConstraints gbc_lblT = new GridBagConstraints();
		gbc_lblT.anchor = GridBagConstraints.WEST;
		gbc_lblT.insets = new Insets(0, 0, 5, 5);
		gbc_lblT.gridx = 1;
		gbc_lblT.gridy = 4;
		add(this.lblT1, gbc_lblT);
		
		this.cbT1 = new JComboBox<>();
		GridBagConstraints gbc_cbT1 = new GridBagConstraints();
		gbc_cbT1.insets = new Insets(0, 0, 5, 5);
		gbc_cbT1.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbT1.gridx = 2;
		gbc_cbT1.gridy = 4;
		add(this.cbT1, gbc_cbT1);
		
		this.lblT2 = new JLabel("T2");
		GridBagConstraints gbc_lblT_1 = new GridBagConstraints();
		gbc_lblT_1.anchor = GridBagConstraints.WEST;
		gbc_lblT_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblT_1.gridx = 1;
		gbc_lblT_1.gridy = 5;
		add(this.lblT2, gbc_lblT_1);
		
		this.cbT2 = new JComboBox<>();
		GridBagConstraints gbc_cbT2 = new GridBagConstraints();
		gbc_cbT2.insets = new Insets(0, 0, 5, 5);
		gbc_cbT2.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbT2.gridx = 2;
		gbc_cbT2.gridy = 5;
		add(this.cbT2, gbc_cbT2);
		
		// Must run after every combo above exists, because populateUI sets their models and
		// selections.
		populateUI();
	}

	
	private void populateUI() {
		
		// Both sub-panels are created once and stay in the holder. Later changes only toggle their
		// visibility, and the listener below captures these two references.
		EscPosImageConfigPanel pnlImageConfig = new EscPosImageConfigPanel(this.agentConfig);
		EscPosNativeConfigPanel pnlNativeConfig = new EscPosNativeConfigPanel(this.agentConfig);
		
		this.pnlMethodConfig.add(pnlImageConfig);
		this.pnlMethodConfig.add(pnlNativeConfig);
		
		// Each item keeps the enum constant name as its value and a localized label whose message
		// key is a prefix plus that name.
		Vector<CBValue> items = new Vector<>(Arrays.asList(EscPosPrinter.PrintingMethod.values()).stream()
				.map(m -> new CBValue(m.name(), this.agentConfig.getMessage("agent.label.print.printer.escpos.method." + m.name())))
				.collect(Collectors.toList()));
		this.cbPrintingMethod.setModel(new DefaultComboBoxModel<>(items));
		// The new model preselects its first entry, so the selection is cleared before the
		// listener is attached. The setSelectedItem call below is then a change from nothing,
		// fires the listener, and sets the initial sub-panel visibility.
		this.cbPrintingMethod.setSelectedIndex(-1);
		// The state change is not checked, so deselect events also run this code. When the user
		// switches away from Image, JComboBox first sends a deselect for Image, which shows the
		// image panel, then a select for the other item, which shows the native panel. The last
		// event decides.
		this.cbPrintingMethod.addItemListener(e -> {
			CBValue selected = (CBValue) e.getItem();
			if (selected.value.equals(EscPosPrinter.PrintingMethod.Image.name())) {
				pnlNativeConfig.setVisible(false);
				pnlImageConfig.setVisible(true);
			} else {
				pnlImageConfig.setVisible(false);
				pnlNativeConfig.setVisible(true);				
			}
		});
		String printingMethod = this.agentConfig.get("printer.printing-method", EscPosPrinter.PrintingMethod.Image.name());
		// The probe's label is just the raw name. It still matches because CBValue equality
		// compares only the value, and the combo then selects its own model entry with the
		// localized label. A stored name that matches no constant leaves the selection empty, and
		// the listener does not run.
		this.cbPrintingMethod.setSelectedItem(new CBValue(printingMethod, printingMethod));
		
		items = new Vector<>(Arrays.asList(EscPosConst.Justification.values()).stream()
				.map(j -> new CBValue(j.name(), this.agentConfig.getMessage("agent.label.print.printer.escpos.justification." + j.name())))
				.collect(Collectors.toList()));
		this.cbJustification.setModel(new DefaultComboBoxModel<>(items));
		// valueOf throws IllegalArgumentException if the stored text is not an exact constant
		// name. With no stored value, Left_Default is used.
		EscPosConst.Justification justification = EscPosConst.Justification.valueOf(
				this.agentConfig.get("printer.justification", EscPosConst.Justification.Left_Default.name()));
		this.cbJustification.setSelectedItem(new CBValue(justification.name(), justification.name()));
		
		items = new Vector<>(Arrays.asList(EscPos.PinConnector.values()).stream()
				.map(p -> new CBValue(p.name(), this.agentConfig.getMessage("agent.label.print.printer.escpos.pulse." + p.name())))
				.collect(Collectors.toList()));
		this.cbPulse.setModel(new DefaultComboBoxModel<>(items));
		// Same rule as for justification, with Pin_2 as the default when nothing is stored.
		EscPos.PinConnector pin = EscPos.PinConnector.valueOf(
				this.agentConfig.get("printer.pulse.pin-connector", EscPos.PinConnector.Pin_2.name()));
		this.cbPulse.setSelectedItem(new CBValue(pin.name(), pin.name()));
		
		Vector<String> durations = new Vector<>();
		// Produces the strings "1" through "150". Adding one to i makes the range start at 1, not
		// 0.
		for (int i = 0; i < 150; i++)
			durations.add(String.valueOf(i + 1));
		this.cbT1.setModel(new DefaultComboBoxModel<>(durations));
		// Selection works by String equality, so the stored "50" picks the 50th entry. A stored
		// value outside 1 to 150 leaves the model's preselected first entry, "1".
		this.cbT1.setSelectedItem(this.agentConfig.get("printer.pulse.t1", "50"));
		this.cbT2.setModel(new DefaultComboBoxModel<>(durations));
		this.cbT2.setSelectedItem(this.agentConfig.get("printer.pulse.t2", "75"));
	}

	
	@Override
	public void setEnabled(boolean enabled) {
		// Forwards the flag to each method sub-panel and to the five combos. The labels are not
		// changed.
		Arrays.asList(this.pnlMethodConfig.getComponents()).forEach(c -> c.setEnabled(enabled));
		this.cbPrintingMethod.setEnabled(enabled);
		this.cbJustification.setEnabled(enabled);
		this.cbPulse.setEnabled(enabled);
		this.cbT1.setEnabled(enabled);
		this.cbT2.setEnabled(enabled);
	}
	
	
	@Override
	public Map<String, String> getConfiguration() {
		// Uses the same keys that populateUI reads, so a saved map reloads into the same
		// selections.
		Map<String, String> params = new HashMap<>();
		
		// Stores the enum constant name held in CBValue.value, not the localized label shown to
		// the user.
		params.put("printer.justification", ((CBValue) this.cbJustification.getSelectedItem()).value);
		params.put("printer.pulse.pin-connector", ((CBValue) this.cbPulse.getSelectedItem()).value);
		params.put("printer.pulse.t1", (String) this.cbT1.getSelectedItem());
		params.put("printer.pulse.t2", (String) this.cbT2.getSelectedItem());
		params.put("printer.printing-method", ((CBValue) this.cbPrintingMethod.getSelectedItem()).value);
		// Takes the first visible child of the holder and casts it to PrinterConfig, so every
		// child must implement that interface. get() throws NoSuchElementException when no child
		// is visible. The sub-panel's entries are added last and overwrite any equal keys above.
		PrinterConfig config = Arrays.asList(this.pnlMethodConfig.getComponents()).stream()
				.filter(c -> c.isVisible())
				.map(c -> (PrinterConfig) c)
				.findFirst().get();
		if (config != null)
			params.putAll(config.getConfiguration());
		
		return params;
	}
	
	
	/**
	 * Pairs a stored value with its display label. toString returns the label, which is the text
	 * the combo box renders.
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
			return this.label;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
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
			if (this.value == null) {
				if (other.value != null)
					return false;
			} else if (!this.value.equals(other.value))
				return false;
			return true;
		}
		
	}
}
