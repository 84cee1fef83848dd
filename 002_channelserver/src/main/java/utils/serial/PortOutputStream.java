package utils.serial;

import java.io.IOException;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Writes to a serial port.
 */
public class PortOutputStream extends OutputStream {
    private final SerialPort serialPort;

    public PortOutputStream(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        try {
            if (!serialPort.writeBytes(bytes)) {
                throw new IOException("Write to " + serialPort.getPortName() + " failed");
            }
        } catch (SerialPortException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        write(java.util.Arrays.copyOfRange(bytes, off, off + len));
    }
}
