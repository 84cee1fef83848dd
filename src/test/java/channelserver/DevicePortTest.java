package channelserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import device.DeviceStub;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.ServerFixture;

/**
 * The device port with NEW_DEVICES_BEHAVIOUR 0: devices (the device stand-in) are added, relayed to
 * their app ports, answer queued commands, report their own changes and time out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicePortTest {
    private static ServerFixture server;
    private static DeviceStub silent;
    private static long silentSince;
    private static int imeiCounter = 100;
    private static final String QUEUE = "INSERT INTO commands (imei, queued, command_id, command, encapsulation) VALUES (?, ?, ?, ?, '1.0')";
    /** The operator's client that has the server send the queued commands. */
    private static ServerFixture.Client admin;

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerFixture(0, false);
        silent = known(true);
        silent.keepaliveSeconds = 0;
        silentSince = System.currentTimeMillis();
        admin = server.client();
        admin.login("admin", "5492");
    }

    @AfterClass
    public static void stop() throws Exception {
        admin.close();
        server.stop();
    }

    private static DeviceStub device(boolean enc) {
        return new DeviceStub("127.0.0.1", server.devicePort, "350000000000" + imeiCounter++, "1234", enc, "ATM");
    }

    /** A device that has been added and is connected again. */
    private static DeviceStub known(boolean enc) throws Exception {
        DeviceStub d = device(enc);
        assertNull(d.connect());
        waitFor(() -> one("SELECT port FROM devices WHERE imei=? AND port > 0", d.imei), 10_000);
        String reply = d.connect();
        assertTrue(reply, reply.matches("\\d{14},MOD=DAT,"));
        return d;
    }

    private static Socket app(DeviceStub d) throws Exception {
        int port = Integer.parseInt(one("SELECT port FROM devices WHERE imei=?", d.imei));
        assertTrue(port >= server.appFirst && port <= server.appFirst + 9);
        return waitFor(() -> {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                return null;
            }
        }, 10_000);
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) got += in.read(b, got, n - got);
        return b;
    }

    @Test
    public void a_newDeviceIsAddedWithAnAddressAndLaterGetsTimeAndMode() throws Exception {
        DeviceStub d = known(false);
        assertEquals("127.0.0.1", one("SELECT IP FROM devices WHERE imei=?", d.imei));
        assertEquals("1", one("SELECT state FROM devices WHERE imei=?", d.imei));
        assertEquals("0", one("SELECT action FROM deviceHistory WHERE imei=?", d.imei));
        d.close();
    }

    @Test
    public void b_plainDataIsRelayedBothWaysAndCountedInTheSession() throws Exception {
        DeviceStub d = known(false);
        try (Socket app = app(d)) {
            Thread.sleep(300);
            d.sendData("ping".getBytes());
            assertEquals("ping", new String(read(app.getInputStream(), 4)));
            app.getOutputStream().write("pong".getBytes());
            assertEquals("pong", new String(d.received.poll(10, TimeUnit.SECONDS)));
        }
        d.close();
        String traffic = waitFor(() -> one("SELECT trfin FROM sessions WHERE imei=? AND disdate IS NOT NULL ORDER BY id DESC", d.imei), 10_000);
        assertTrue(traffic, Integer.parseInt(traffic) > d.handshake().length());
    }

    @Test
    public void c_encapsulatedDataIsUnwrappedForTheAppAndWrappedForTheDevice() throws Exception {
        DeviceStub d = known(true);
        try (Socket app = app(d)) {
            Thread.sleep(300);
            d.sendData("ping".getBytes());
            assertEquals("ping", new String(read(app.getInputStream(), 4)));
            app.getOutputStream().write("pong".getBytes());
            assertEquals("pong", new String(waitFor(() -> {
                byte[] b = d.received.poll(10, TimeUnit.SECONDS);
                return b != null && b.length == 4 ? b : null;
            }, 10_000)));
            // a frame that arrives in two reads, the first shorter than its prefix
            byte[] f = DeviceStub.frame(1, "ping".getBytes());
            d.write(Arrays.copyOfRange(f, 0, 3));
            Thread.sleep(300);
            d.write(Arrays.copyOfRange(f, 3, f.length));
            assertEquals("ping", new String(read(app.getInputStream(), 4)));
        }
        d.close();
    }

    @Test
    public void d_badHandshakePasswordIsDropped() throws Exception {
        DeviceStub d = new DeviceStub("127.0.0.1", server.devicePort, "350000000009999", "bad_pass", false, "ATM");
        assertNull(d.connect());
        Thread.sleep(500);
        assertNull(one("SELECT imei FROM devices WHERE imei=?", d.imei));
    }

    @Test
    public void e_frameWithoutItsEndDropsTheDevice() throws Exception {
        DeviceStub d = known(true);
        byte[] f = DeviceStub.frame(1, "xy".getBytes());
        f[f.length - 1] = 0;
        d.write(f);
        waitFor(() -> !d.isConnected(), 10_000);
        d.close();
    }

    @Test
    public void f_queuedCommandsReachTheDeviceAndTheirAnswersAreStored() throws Exception {
        DeviceStub d = known(true);
        Thread.sleep(1500);
        long now = System.currentTimeMillis();
        ServerFixture.update(QUEUE, d.imei, now, 6, new byte[]{'@', 2});
        ServerFixture.update(QUEUE, d.imei, now, 1, "1234$gpio=2,1\r".getBytes());
        ServerFixture.update(QUEUE, d.imei, now, 21, "$ussd=*100#\r".getBytes());
        assertEquals("OK", admin.askText(service.ServiceMessage.getSendCommand()));
        waitFor(() -> one("SELECT COUNT(*) FROM commands WHERE imei=? AND queued=? AND ans_date > 0", d.imei, now).equals("3"), 10_000);
        assertEquals("808280", one("SELECT answer FROM commands WHERE imei=? AND command_id=6 AND queued=?", d.imei, now));
        assertEquals("OK", one("SELECT answer FROM commands WHERE imei=? AND command_id=1", d.imei));
        assertEquals("Balance 105.5", one("SELECT answer FROM commands WHERE imei=? AND command_id=21", d.imei));
        assertEquals(1, d.gpio[1]);
        d.close();
    }

    @Test
    public void f_ussdAnswerReachesTheRowStoredWithTheServicePassword() throws Exception {
        DeviceStub d = known(true);
        Thread.sleep(1500);
        ServerFixture.update(QUEUE, d.imei, System.currentTimeMillis(), 21, "1234$ussd=*100#\r".getBytes());
        assertEquals("OK", admin.askText(service.ServiceMessage.getSendCommand()));
        assertEquals("Balance 105.5", waitFor(() -> one("SELECT answer FROM commands WHERE imei=? AND command_id=21 AND ans_date > 0", d.imei), 10_000));
        // an answer of digits only is stored as it is
        ServerFixture.update(QUEUE, d.imei, System.currentTimeMillis(), 21, "$ussd=*100#\r".getBytes());
        d.write(DeviceStub.frame(0x0B, "\u0001$ussd=*100#\r\u0002\"100\"".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("100", waitFor(() -> one("SELECT answer FROM commands WHERE imei=? AND command_id=21 ORDER BY id DESC LIMIT 1", d.imei), 10_000));
        d.close();
    }

    @Test
    public void g_deviceReportsBecomeRows() throws Exception {
        DeviceStub d = known(true);
        Thread.sleep(500);
        d.gpioChange(1, 1);
        Thread.sleep(300);
        d.adcChange(2, 0x0102);
        Thread.sleep(300);
        d.comChange(1, 1);
        waitFor(() -> one("SELECT COUNT(*) FROM commands WHERE imei=? AND command_id IN (8, 11, 13)", d.imei).equals("3"), 10_000);
        assertEquals("0101", one("SELECT HEX(answer) FROM commands WHERE imei=? AND command_id=8", d.imei));
        assertEquals("020102", one("SELECT HEX(answer) FROM commands WHERE imei=? AND command_id=11", d.imei));
        assertEquals("0101", one("SELECT HEX(answer) FROM commands WHERE imei=? AND command_id=13", d.imei));
        d.close();
    }

    @Test
    public void g_deviceReportsInOneReadEachBecomeARow() throws Exception {
        DeviceStub d = known(true);
        Thread.sleep(500);
        byte[] adc = DeviceStub.frame(0x0B, new byte[]{1, '@', 9, 2, 0, 0, 0, 0, 0, 1, 1, 44});
        byte[] com = DeviceStub.frame(0x0B, new byte[]{1, '@', 11, 1, 1, 0, 0, 0, 0, 0, 1});
        byte[] both = Arrays.copyOf(adc, adc.length + com.length);
        System.arraycopy(com, 0, both, adc.length, com.length);
        d.write(both);
        waitFor(() -> one("SELECT COUNT(*) FROM commands WHERE imei=? AND command_id IN (11, 13)", d.imei).equals("2"), 10_000);
        d.close();
    }

    @Test
    public void h_deviceCacheIsDumped() throws Exception {
        File[] dumps = new File("002_channelserver/cache").listFiles();
        assertTrue(dumps != null && Arrays.stream(dumps).anyMatch(f -> {
            try {
                return Files.readString(f.toPath(), StandardCharsets.UTF_8).contains("imei=" + silent.imei);
            } catch (java.io.IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void z_silentDeviceIsDroppedAfter120s() throws Exception {
        DeviceStub alive = device(false);
        alive.keepaliveSeconds = 20;
        new Thread(alive).start();
        waitFor(() -> alive.isConnected() && one("SELECT port FROM devices WHERE imei=?", alive.imei) != null, 10_000);
        waitFor(() -> !silent.isConnected(), 200_000);
        long silentFor = System.currentTimeMillis() - silentSince;
        assertTrue(silentFor > 120_000);
        assertTrue(alive.isConnected());
        alive.close();
    }
}
