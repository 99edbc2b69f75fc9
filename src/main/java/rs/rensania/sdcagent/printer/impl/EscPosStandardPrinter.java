/*
 * Sends ESC/POS output to a printer installed in the operating system, found by the name stored
 * under the printer.name setting. provideOutputStream and checkPrinterConfiguration both read that
 * setting from the shared AgentConfig and resolve it through PrinterUtil.getPrintServiceByName,
 * and the configuration panel edits the same AgentConfig.
 */
package rs.rensania.sdcagent.printer.impl;

import com.github.anastaciocintra.output.PrinterOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.print.PrintService;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.impl.ui.EscPosStandardPrinterConfigPanel;
import rs.rensania.sdcagent.util.PrinterUtil;

@Component
@ConditionalOnBean(AgentConfig.class)
public class EscPosStandardPrinter extends EscPosPrinter {

	private static final Logger LOGGER = LoggerFactory.getLogger(EscPosStandardPrinter.class);

	/**
	 * Uses the same printer.name key as GenericPosPrinter, so both printer types read and write
	 * one shared setting.
	 */
	public static final AgentParameter PROP_PRINTER_NAME = new AgentParameter("printer.name", null);
	
	private AgentConfig agentConfig;	
	
	@Autowired
	public EscPosStandardPrinter(AgentConfig agentConfig, ApplicationEventPublisher eventPublisher) {
		super(agentConfig, eventPublisher);
		this.agentConfig = agentConfig;
	}

	@Override
	protected OutputStream provideOutputStream() throws IOException {
		// Opens a new PrinterOutputStream on each call, bound to the print service found for the
		// name configured at that moment, so a changed setting applies from the next print.
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		LOGGER.debug("Selected printer: " + printerName);
		PrintService printService = PrinterUtil.getPrintServiceByName(printerName);

		LOGGER.debug("Sending request to print service [ {} ]", printService);
		return new PrinterOutputStream(printService);
	}

	@Override
	public void checkPrinterConfiguration() throws PrinterConfigurationException {
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		// A missing name and a name with no matching print service give different message keys;
		// only the second passes the name along for the message.
		if(printerName == null) throw new PrinterConfigurationException("agent.error.printer-not-set");
		if(PrinterUtil.getPrintServiceByName(printerName) == null) throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);
	}

	@Override
	public JPanel getConfigurationPanel() {
		return new EscPosStandardPrinterConfigPanel(agentConfig);
	}

	@Override
	public String toString() {
		return "ESC/POS Standard Printer";
	}
}
