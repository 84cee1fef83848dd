package utils;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks a serial port: that it can be opened and, when asked, that a modem on it answers "AT"
 * with "OK". The port settings are the server's, from modem.ini, or 115200 8N1.
 */
public class ComPortChecker {

    public static boolean checkComPort(String portName, boolean talkToModem) {
        SerialPort port = null;
        try {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("ComPortChecker", 2000);
            Integer[] settings = ParseFiles.getLocalModemSettings();
            if (settings != null) {
                port.setSerialPortParams(settings[0], settings[1], settings[2], settings[3]);
            } else {
                port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            }
            if (!talkToModem) {
                return true;
            }
            OutputStream out = port.getOutputStream();
            InputStream in = port.getInputStream();
            out.write("AT\r".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            StringBuilder answer = new StringBuilder();
            for (int i = 0; i < 20 && !answer.toString().contains("OK"); i++) {
                Thread.sleep(100);
                while (in.available() > 0) {
                    answer.append((char) in.read());
                }
            }
            return answer.toString().contains("OK");
        } catch (Exception e) {
            Logger.log("COM port check of " + portName + " failed", e);
            return false;
        } finally {
            if (port != null) {
                port.close();
            }
        }
    }
}
