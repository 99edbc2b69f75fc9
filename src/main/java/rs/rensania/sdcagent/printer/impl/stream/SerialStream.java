package rs.rensania.sdcagent.printer.impl.stream;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.OutputStream;

// raw bytes to a serial port (jSerialComm); the port is closed with the stream
public class SerialStream extends OutputStream {

    private final SerialPort port;
    private final OutputStream out;

    public SerialStream(String portDescriptor, int baud) throws IOException {
        port = SerialPort.getCommPort(portDescriptor);
        port.setBaudRate(baud);
        // blocking writes return once the bytes are sent, so that closing the port loses none
        port.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Failed to open serial port " + portDescriptor);
        }
        out = port.getOutputStream();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            out.flush();
        } finally {
            port.closePort();
        }
    }
}
