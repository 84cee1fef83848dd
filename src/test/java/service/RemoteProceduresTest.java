package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import device.DeviceStub;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.ServerFixture;

/**
 * Firmware update and remote settings (ATM and TC65) sent by an operator run through the device
 * procedure on reconnect (MOD=FRM / MOD=SET) and end as result rows (command_id 24 and 25).
 */
public class RemoteProceduresTest {
    private static ServerFixture server;
    private static ServerFixture.Client admin;
    private static DeviceStub firm;
    private static DeviceStub atm;
    private static DeviceStub tc65;
    private static final byte[] image = new byte[2500];

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerFixture(0, false);
        firm = online("350000000000301", false, "ATM");
        atm = online("350000000000302", true, "ATM");
        tc65 = online("350000000000303", false, "TC65");
        admin = server.client();
        admin.login("admin", "5492");
        new Random(1).nextBytes(image);
        assertEquals("OK", admin.askText(ServiceMessage.getFirmwareUpdate(new String[]{firm.imei}, new String[]{"1234"}, image, "fw.bin")));
        byte[] atmFile = "AT+CGDCONT=1,\"IP\",\"m2m\"%%%OK^^^AT&W%%%OK".getBytes(StandardCharsets.US_ASCII);
        assertEquals("OK", admin.askText(ServiceMessage.getRemoteSettings(new String[]{atm.imei}, atmFile, false, new String[]{"1234"}, "atm.txt")));
        byte[] tcFile = "gprs.apn=m2m\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals("OK", admin.askText(ServiceMessage.getRemoteSettings(new String[]{tc65.imei}, tcFile, true, new String[]{"1234"}, "tc65.txt")));
    }

    @AfterClass
    public static void stop() throws Exception {
        firm.close();
        atm.close();
        tc65.close();
        admin.close();
        server.stop();
    }

    /** A device that keeps reconnecting, once added and online. */
    private static DeviceStub online(String imei, boolean enc, String type) throws Exception {
        DeviceStub d = new DeviceStub("127.0.0.1", server.devicePort, imei, "1234", enc, type);
        new Thread(d).start();
        waitFor(() -> d.events.stream().anyMatch(e -> e.contains("MOD=DAT")), 10_000);
        return d;
    }

    private static String result(DeviceStub d, int commandId) throws Exception {
        return waitFor(() -> one("SELECT answer FROM commands WHERE imei=? AND command_id=?", d.imei, commandId), 60_000);
    }

    @Test
    public void firmwareIsSentPageByPage() throws Exception {
        assertEquals("description:fw.binresult:2", result(firm, 24));
        assertArrayEquals(image, firm.firmware);
    }

    @Test
    public void atmSettingsAreSentCommandByCommand() throws Exception {
        assertEquals("description:atm.txtresult:0", result(atm, 25));
        assertEquals("1,\"IP\",\"m2m\"", atm.settings.get("AT+CGDCONT"));
    }

    @Test
    public void tc65SettingsFileIsSent() throws Exception {
        assertEquals("description:tc65.txtresult:0", result(tc65, 25));
        assertEquals("gprs.apn=m2m\n", new String(tc65.settingsFile, StandardCharsets.US_ASCII));
    }
}
