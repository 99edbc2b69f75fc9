/*
 * Builds a Swing panel for choosing the serial port and baud rate of an ESC/POS printer and
 * returns those choices as a name-to-value map. Ports are listed from jSerialComm when the panel
 * is built, and the saved port and baud are restored from AgentConfig. Selecting a port adds the
 * nested ESC/POS settings panel below the serial row. getConfiguration merges the serial settings
 * with that nested panel's settings.
 */
package rs.rensania.sdcagent.printer.impl.ui;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.FlowLayout;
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
import rs.rensania.sdcagent.printer.impl.EscPosSerialPrinter;

public class EscPosSerialPrinterConfigPanel extends JPanel implements PrinterConfig {

	private static final long serialVersionUID = -8681055342650157971L;
	private JComboBox<String> cbPort;
	private JLabel lblPort;
	private EscPosConfigPanel pnlEscPosConfig;
	private JPanel pnlSerialConfig;
	private JLabel lblBaud;
	private JComboBox<String> cbBaud;
	
	public EscPosSerialPrinterConfigPanel(AgentConfig agentConfig) {
		setBorder(new EmptyBorder(10, 0, 0, 0));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 86, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		// Only column 2 has weight, so it takes any extra width. Likewise row 1 takes any extra
		// height, which lets the ESC/POS panel grow.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		pnlSerialConfig = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) pnlSerialConfig.getLayout();
		flowLayout_1.setHgap(10);
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel1 = new GridBagConstraints();
		gbc_panel1.gridwidth = 3;
		gbc_panel1.insets = new Insets(0, 0, 5, 0);
		gbc_panel1.fill = GridBagConstraints.BOTH;
		gbc_panel1.gridx = 0;
		gbc_panel1.gridy = 0;
		add(pnlSerialConfig, gbc_panel1);
		lblPort = new JLabel(agentConfig.getMessage("agent.label.print.printer.escpos.serial.port"));
		pnlSerialConfig.add(lblPort);
		
		cbPort = new JComboBox<>();
		pnlSerialConfig.add(cbPort);
		cbPort.setModel(new DefaultComboBoxModel<>(Arrays.asList(SerialPort.getCommPorts())
				.stream().map(SerialPort::getSystemPortName)
				.toArray(String[]::new)));
		// Starts with no port selected, so getConfiguration returns an empty map until a port is
		// chosen or restored.
		cbPort.setSelectedIndex(-1);
		
		lblBaud = new JLabel("Baud");
		pnlSerialConfig.add(lblBaud);
		
		cbBaud = new JComboBox<>();
		pnlSerialConfig.add(cbBaud);
		
		// These constraints put the ESC/POS panel in row 1, spanning all three columns, and the
		// listener below uses them.
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		gbc_panel.gridwidth = 3;
		
		cbPort.addItemListener(e -> {
			if (e.getItem() != null) {
				
			}
			
			// Adding a component that is already in this container moves it rather than
			// duplicating it, so repeated selection events leave a single copy.
			add(pnlEscPosConfig, gbc_panel);
			revalidate();
			repaint();
		});
		
		// Must exist before the saved port is selected below, because that selection fires the
		// listener, which adds this panel.
		pnlEscPosConfig = new EscPosConfigPanel(agentConfig);
		
		// Load configuration
		String portDescriptor = agentConfig.get(EscPosSerialPrinter.PROP_PORT_DESCRIPTOR);
		// The saved name is selected only if a port with exactly that system name is present now.
		// Otherwise the port stays unselected.
		if (portDescriptor != null) {
			Arrays.asList(SerialPort.getCommPorts()).stream()
				.filter(serialPort -> serialPort.getSystemPortName().equals(portDescriptor))
				.findAny()
				.map(SerialPort::getSystemPortName)
				.ifPresent(cbPort::setSelectedItem);
		}
		
		String[] baudValues = new String[] {"2400", "4800", "7200", "9600", "14400", "19200", "38400", "57600", "115200", "128000"};
		cbBaud.setModel(new DefaultComboBoxModel<>(baudValues));
		// A saved value that is not one of these strings is ignored, leaving the model's first
		// entry, 2400, selected.
		cbBaud.setSelectedItem(agentConfig.get(EscPosSerialPrinter.PROP_PORT_BAUD));
	}

	/**
	 * JPanel does not pass its enabled state on to child components, so the port box and the
	 * nested panel are set explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		cbPort.setEnabled(enabled);
		pnlEscPosConfig.setEnabled(enabled);
	}
	
	/**
	 * For example, port COM3 at 9600 gives two serial entries plus the ESC/POS entries. putAll
	 * lets a nested key with the same name override a serial one.
	 */
	@Override
	public Map<String, String> getConfiguration() {
		if (cbPort.getSelectedItem() == null)
			return new HashMap<>();
		
		Map<String, String> params = new HashMap<>();
		params.put(EscPosSerialPrinter.PROP_PORT_DESCRIPTOR.getName(), cbPort.getSelectedItem().toString());
		params.put(EscPosSerialPrinter.PROP_PORT_BAUD.getName(), cbBaud.getSelectedItem().toString());
		
		params.putAll(pnlEscPosConfig.getConfiguration());
		
		return params;
	}
}
