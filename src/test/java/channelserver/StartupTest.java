package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import device.DeviceStub;

import java.net.Socket;
import java.util.Map;

import org.junit.Test;

import utils.ServerFixture;

/**
 * A restart with sockets.ini "0" and NEW_DEVICES_BEHAVIOUR 2: the app ports of known devices open at
 * start, and a new device only gets its reply.
 */
public class StartupTest {

    @Test
    public void appPortsOpenAtStartAndNewDevicesOnlyGetTheReply() throws Exception {
        // an empty loggers.ini leaves logging on, as a missing one does
        ServerFixture first = new ServerFixture(0, false, "", Map.of("loggers.ini", ""));
        DeviceStub known = new DeviceStub("127.0.0.1", first.devicePort, "350000000000501", "1234", false, "ATM");
        assertNull(known.connect());
        String port = waitFor(() -> one("SELECT port FROM devices WHERE imei=? AND port > 0", known.imei), 10_000);
        first.stop();
        ServerFixture second = new ServerFixture(2, true, first);
        try {
            // the app server opens them once it runs, a moment after the device and client ports
            waitFor(() -> {
                try (Socket app = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    return true;
                } catch (java.io.IOException e) {
                    return null;
                }
            }, 10_000);
            DeviceStub unknown = new DeviceStub("127.0.0.1", second.devicePort, "350000000000502", "1234", false, "ATM");
            String reply = unknown.connect();
            assertTrue(reply, reply.matches("\\d{14},MOD=DAT,"));
            Thread.sleep(500);
            assertTrue(unknown.isConnected());
            assertNull(one("SELECT imei FROM devices WHERE imei=?", unknown.imei));
            assertEquals("1", one("SELECT COUNT(*) FROM devices"));
            unknown.close();
        } finally {
            second.stop();
        }
    }
}
