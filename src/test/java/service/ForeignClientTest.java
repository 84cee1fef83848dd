package service;

import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.waitFor;

import device.DeviceStub;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.ServerFixture;
import utils.TransferLink;

/**
 * A foreign client on the client port: plain qa{login=..;pass=..} login, state requests and pushed
 * device changes.
 */
public class ForeignClientTest {
    private static ServerFixture server;
    private static DeviceStub device;

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerFixture(0, false);
        device = new DeviceStub("127.0.0.1", server.devicePort, "350000000000401", "1234", false, "ATM");
        new Thread(device).start();
        waitFor(() -> device.events.stream().anyMatch(e -> e.contains("MOD=DAT")), 10_000);
    }

    @AfterClass
    public static void stop() throws Exception {
        device.close();
        server.stop();
    }

    /** Reads what arrives until it contains the text. */
    private static String readUntil(InputStream in, StringBuilder got, String text) throws Exception {
        return waitFor(() -> {
            while (in.available() > 0) got.append(new String(in.readNBytes(in.available()), StandardCharsets.UTF_8));
            return got.toString().contains(text) ? got.toString() : null;
        }, 10_000);
    }

    @Test
    public void foreignClientGetsStatesAndPushes() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.clientPort)) {
            TransferLink.post(s, "qa{login=admin;pass=5492}");
            StringBuilder got = new StringBuilder();
            readUntil(s.getInputStream(), got, "aok");
            s.getOutputStream().write("state{all}".getBytes());
            String all = readUntil(s.getInputStream(), got, "status=online");
            assertTrue(all, all.contains("ms{[imei=" + device.imei + ";port=127.0.0.1:"));
            got.setLength(0);
            s.getOutputStream().write(("state{imei=" + device.imei + "}").getBytes());
            assertTrue(readUntil(s.getInputStream(), got, "]}").startsWith("ms{[imei=" + device.imei));
            got.setLength(0);
            DeviceStub other = new DeviceStub("127.0.0.1", server.devicePort, "350000000000402", "1234", false, "ATM");
            new Thread(other).start();
            readUntil(s.getInputStream(), got, "imei=" + other.imei);
            other.close();
        }
    }

    @Test
    public void foreignClientWithWrongPasswordIsRefused() throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.clientPort)) {
            TransferLink.post(s, "qa{login=admin;pass=wrong}");
            readUntil(s.getInputStream(), new StringBuilder(), "aerr");
        }
    }
}
