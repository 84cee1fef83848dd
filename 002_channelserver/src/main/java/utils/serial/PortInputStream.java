package utils.serial;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * The bytes a serial port receives. Registered as the port's listener, it keeps what arrives until
 * it is read; readAllBytes returns what is kept now, without waiting for more. The port's owner
 * closes the port.
 */
public class PortInputStream extends InputStream implements SerialPortEventListener {
    private final SerialPort serialPort;
    private byte[] buffer = new byte[0];

    public PortInputStream(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.isRXCHAR() && event.getEventValue() > 0) {
            try {
                byte[] bytes = serialPort.readBytes(event.getEventValue());
                if (bytes != null) {
                    append(bytes);
                }
            } catch (SerialPortException e) {
                utils.Logger.log(e);
            }
        }
    }

    private synchronized void append(byte[] bytes) {
        byte[] joined = Arrays.copyOf(buffer, buffer.length + bytes.length);
        System.arraycopy(bytes, 0, joined, buffer.length, bytes.length);
        buffer = joined;
    }

    @Override
    public synchronized int available() throws IOException {
        return buffer.length;
    }

    /**
     * The next byte, or -1 when none is kept now.
     */
    @Override
    public synchronized int read() throws IOException {
        if (buffer.length == 0) {
            return -1;
        }
        int b = buffer[0] & 0xFF;
        buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
        return b;
    }

    @Override
    public synchronized byte[] readAllBytes() throws IOException {
        byte[] all = buffer;
        buffer = new byte[0];
        return all;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        int skipped = (int) Math.max(0, Math.min(n, buffer.length));
        buffer = Arrays.copyOfRange(buffer, skipped, buffer.length);
        return skipped;
    }
}
