/*
 * Builds a settings window with one tab per configuration panel, each panel given the same
 * AgentConfig for its labels and values. Save merges the key/value maps of the three panels and
 * passes them to updateParams in one call, then closes the window. Cancel and the window's close
 * button only dispose it, discarding edits.
 */
package rs.rensania.sdcagent.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.printer.impl.ui.PrinterConfigPanel;

/**
 * Agent settings: printer, journal and exchange directory, saved to the agent configuration.
 */
public class AgentFrame extends JFrame {

	private static final long serialVersionUID = -2093474416211379150L;

	private AgentConfig agentConfig;
	private PrinterConfigPanel printerConfigPanel;
	private JournalConfigPanel journalConfigPanel;
	private ExchangeConfigPanel exchangeConfigPanel;

	public AgentFrame(AgentConfig agentConfig, List<ReceiptPrinter> printers) {
		this.agentConfig = agentConfig;
		// Closing releases only this window and does not call System.exit.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel contentPane = new JPanel(new BorderLayout(0, 10));
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(contentPane);

		printerConfigPanel = new PrinterConfigPanel(agentConfig, printers);
		journalConfigPanel = new JournalConfigPanel(agentConfig);
		exchangeConfigPanel = new ExchangeConfigPanel(agentConfig);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(agentConfig.getMessage("agent.label.print"), printerConfigPanel);
		tabs.addTab(agentConfig.getMessage("agent.label.journal"), journalConfigPanel);
		tabs.addTab(agentConfig.getMessage("agent.label.exchange"), exchangeConfigPanel);
		contentPane.add(tabs, BorderLayout.CENTER);

		JButton btnSave = new JButton(agentConfig.getMessage("save"));
		btnSave.addActionListener(e -> save());
		JButton btnCancel = new JButton(agentConfig.getMessage("cancel"));
		btnCancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(btnSave);
		buttons.add(btnCancel);
		contentPane.add(buttons, BorderLayout.SOUTH);
	}

	private void save() {
		Map<String, String> params = new HashMap<>();
		// Maps are merged in this order, so a key returned by more than one panel takes the
		// exchange panel's value over the journal panel's, and the journal panel's over the
		// printer panel's.
		params.putAll(printerConfigPanel.getConfiguration());
		params.putAll(journalConfigPanel.getConfiguration());
		params.putAll(exchangeConfigPanel.getConfiguration());
		// The window is disposed only after updateParams returns, so an exception there leaves it
		// open with the edits intact.
		agentConfig.updateParams(params);
		dispose();
	}

}
