/*
 * Serial-port variant of the ESC/POS printer: each job gets a new SerialStream opened with the
 * configured port descriptor and baud rate. checkPrinterConfiguration checks, in order, that a
 * port is set, that it can be opened, and that the baud rate is an integer; it closes the port
 * after the probe. The bean is created only when an AgentConfig bean exists.
 */
package rs.rensania.sdcagent.printer.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.OutputStream;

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
import rs.rensania.sdcagent.printer.impl.stream.SerialStream;
import rs.rensania.sdcagent.printer.impl.ui.EscPosSerialPrinterConfigPanel;

@Component
@ConditionalOnBean(AgentConfig.class)
public class EscPosSerialPrinter extends EscPosPrinter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EscPosSerialPrinter.class);

    /**
     * No default value; a null descriptor makes checkPrinterConfiguration fail with
     * printer-port-not-set.
     */
    public static final AgentParameter PROP_PORT_DESCRIPTOR = new AgentParameter(
            "printer.port-descriptor",
            null);

    public static final AgentParameter PROP_PORT_BAUD = new AgentParameter(
            "printer.port-baud",
            "9600");

    /**
     * Kept here because the base class field is private.
     */
    private AgentConfig agentConfig;

    @Autowired
    public EscPosSerialPrinter(AgentConfig agentConfig, ApplicationEventPublisher eventPublisher) {
        super(agentConfig, eventPublisher);
        this.agentConfig = agentConfig;
    }

    @Override
    public JPanel getConfigurationPanel() {
        return new EscPosSerialPrinterConfigPanel(agentConfig);
    }

    /**
     * A non-numeric baud throws NumberFormatException, which the base print methods handle with
     * their general catch.
     */
    @Override
    protected OutputStream provideOutputStream() throws IOException {
        String portDescriptor = agentConfig.get(PROP_PORT_DESCRIPTOR);
        int baud = Integer.parseInt(agentConfig.get(PROP_PORT_BAUD));
        return new SerialStream(portDescriptor, baud);
    }

    /**
     * Example: descriptor set, port opens, and baud "9600" passes; baud "fast" fails with
     * printer-port-invalid-baud, but only after the port probe succeeds.
     */
    @Override
    public void checkPrinterConfiguration() throws PrinterConfigurationException {

        String portDescriptor = agentConfig.get(PROP_PORT_DESCRIPTOR);
        if (portDescriptor == null) {
            throw new PrinterConfigurationException("agent.error.printer-port-not-set");
        }
        try {
            SerialPort serialPort = SerialPort.getCommPort(portDescriptor);
            if (!serialPort.openPort()) {
                throw new PrinterConfigurationException("agent.error.printer-port-error");
            }
            // The probe closes the port so that a later print can open it again.
            if (serialPort.isOpen()) {
                serialPort.closePort();
            }
        } catch (SerialPortInvalidPortException e) {
            LOGGER.warn("Failed to get serial port by port descriptor", e);
            throw new PrinterConfigurationException(
                    "agent.error.printer-port-not-found",
                    portDescriptor);
        }

        try {
            Integer.parseInt(agentConfig.get(PROP_PORT_BAUD));
        } catch (NumberFormatException e) {
            throw new PrinterConfigurationException("agent.error.printer-port-invalid-baud");
        }
    }

    @Override
    public String toString() {
        return "ESC/POS Serial Printer";
    }
}
