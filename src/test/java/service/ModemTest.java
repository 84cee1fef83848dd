package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import comport.PDU;
import device.DeviceStub;
import enums.ServiceMessageType;

import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.ServerFixture;

/**
 * The serial GSM modem (the modem stand-in on a socat pty pair) and the mail (aiosmtpd): the modem
 * is found, the client's SMS and calls go out, an offline device with callback on is called, and
 * delivery and GPIO warning notices reach the modem and the mail server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModemTest {
    static final String DELIVERY = "+\n+79009990000\n00:00-00:00\n+\nops@example.com\n00:00-00:00\n-\n0\n";
    /** Monitoring on, GPIO 1 warns at level 1, no delay, GPIO poll every minute, mail to ops@example.com. */
    static final String WARNING = "1\ndoor\npower\nalarm\n1=1\n2=3\n3=3\n0\n1\n+79009990001\n+\n00:00-00:00\nops@example.com\n+\n00:00-00:00\n\n";
    private static ModemHosts hosts;
    private static ServerFixture server;
    private static ServerFixture.Client client;
    private static DeviceStub smsDevice;
    private static DeviceStub gpioDevice;
    private static int imeiCounter = 200;
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    @BeforeClass
    public static void start() throws Exception {
        Files.deleteIfExists(ServerFixture.CONFIG.resolve("modem.ini"));
        hosts = new ModemHosts("BUSY");
        hosts.startMail();
        hosts.startServer(Map.of("delivery.ini", DELIVERY, "warning.ini", WARNING));
        server = hosts.server;
        client = hosts.client;
    }

    @AfterClass
    public static void stop() throws Exception {
        hosts.close();
    }

    static DeviceStub device(ServerFixture server, boolean enc) {
        return new DeviceStub("127.0.0.1", server.devicePort, "351000000000" + imeiCounter++, "1234", enc, "ATM");
    }

    /** A device that the server has added (its first connection is dropped) and that is offline now. */
    static DeviceStub added(ServerFixture server, boolean enc) throws Exception {
        DeviceStub d = device(server, enc);
        assertNull(d.connect());
        waitFor(() -> one("SELECT port FROM devices WHERE imei=? AND port > 0", d.imei), 10_000);
        return d;
    }

    /** Asks the client's NEW until the notice comes; other notices are passed over. */
    static void notice(ServerFixture.Client c, ServiceMessageType type) throws Exception {
        waitFor(() -> c.ask(ServiceMessage.getNewList()).getType() == type, 20_000);
    }

    /** The mail receiver's log with quoted-printable soft breaks joined. */
    static String mails(ModemHosts hosts) throws Exception {
        return hosts.mails().replace("=\r\n", "").replace("=\n", "");
    }

    static String ucs2(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) b.append(String.format("%04X", (int) ch));
        return b.toString();
    }

    @Test
    public void a_modemIsFoundAndItsSettingsSaved() throws Exception {
        waitFor(() -> Files.exists(ServerFixture.CONFIG.resolve("modem.ini")), 10_000);
        assertEquals(List.of("115200", "8", "1", "0"), Files.readAllLines(ServerFixture.CONFIG.resolve("modem.ini")));
    }

    @Test
    public void b_textSmsGoesToTheNumbersWithProgressAndResultRows() throws Exception {
        smsDevice = added(server, false);
        ModemHosts.edit(client, smsDevice.imei, "+79001110001", false, false);
        assertEquals("OK", client.askText(ServiceMessage.getSMSDevices(List.of("+79001110001"), "hello", "admin", false)));
        assertEquals("1", client.askText(ServiceMessage.getGetProgressMessage()));
        waitFor(() -> client.askText(ServiceMessage.getGetProgressMessage()).equals("0"), 60_000);
        assertTrue(hosts.modem().contains("SMS +79001110001 hello\n"));
        assertEquals("description:adminresult:0", one("SELECT answer FROM commands WHERE imei=? AND command_id=23", smsDevice.imei));
        notice(client, ServiceMessageType.SMSREPORTREADY);
    }

    @Test
    public void c_rawSmsIsReportedByNumberAndUser() throws Exception {
        assertEquals("OK", client.askText(ServiceMessage.getSMSDevices(List.of("+79001110009"), "raw text", "admin", true)));
        notice(client, ServiceMessageType.RAWSMSREPORTREADY);
        String report = client.askText(ServiceMessage.getRawSmsReport());
        assertTrue(report, report.matches("\\d+;\\+79001110009;admin;0\n"));
        assertTrue(hosts.modem().contains("SMS +79001110009 raw text\n"));
    }

    @Test
    public void d_pduSmsGoesOutAndIsLoggedForTheDevice() throws Exception {
        String pdu = PDU.encodePDU("reboot", "79001110001");
        assertEquals("OK", client.askText(ServiceMessage.getPDUSMSDevices("admin", new ArrayList<>(List.of(pdu)))));
        notice(client, ServiceMessageType.UPDREPORTREADY);
        assertTrue(hosts.modem().contains("SMS " + (pdu.length() / 2 - 1) + " " + pdu.toUpperCase() + "\n"));
        assertEquals("description:admin: By SMSresult:0", one("SELECT answer FROM commands WHERE imei=? AND command_id=24", smsDevice.imei));
    }

    @Test
    public void e_callToADeviceGivesItsRowAndTheReportNotice() throws Exception {
        assertEquals("OK", client.askText(ServiceMessage.getCallDevices(List.of(smsDevice.imei), "admin")));
        notice(client, ServiceMessageType.CALLREPORTREADY);
        assertTrue(hosts.modem().contains("CALL +79001110001 BUSY\n"));
        assertEquals("description:adminresult:0", one("SELECT answer FROM commands WHERE imei=? AND command_id=22", smsDevice.imei));
    }

    @Test
    public void f_appClientOfAnOfflineDeviceWithCallbackOnGetsItCalled() throws Exception {
        DeviceStub d = added(server, false);
        ModemHosts.edit(client, d.imei, "+79001110002", false, true);
        assertTrue(d.connect().contains("MOD=DAT"));
        d.close();
        waitFor(() -> one("SELECT disdate FROM sessions WHERE imei=? ORDER BY id DESC", d.imei), 10_000);
        int port = Integer.parseInt(one("SELECT port FROM devices WHERE imei=?", d.imei));
        try (Socket app = new Socket("127.0.0.1", port)) {
            app.getOutputStream().write("wake".getBytes());
            waitFor(() -> one("SELECT answer FROM commands WHERE imei=? AND command_id=22", d.imei), 30_000);
        }
        assertTrue(hosts.modem().contains("CALL +79001110002 BUSY\n"));
        assertEquals("description:result:0", one("SELECT answer FROM commands WHERE imei=? AND command_id=22", d.imei));
    }

    /** The monitoring settings as the client sends them (SETWARSET), with the given mail window. */
    private static void warningMailWindow(String window) throws Exception {
        LinkedList<String> set = new LinkedList<>(List.of(WARNING.split("\n", -1)).subList(1, 15));
        set.set(13, window);
        assertEquals("OK", client.askText(ServiceMessage.getMonitorSetMes(set)));
    }

    @Test
    public void g_gpioChangeToTheWarningLevelIsMailedWithinTheWindow() throws Exception {
        gpioDevice = added(server, true);
        assertTrue(gpioDevice.connect().contains("MOD=DAT"));
        Thread.sleep(1500);
        LocalTime now = LocalTime.now();
        warningMailWindow(now.plusHours(1).format(HH_MM) + "-" + now.plusHours(2).format(HH_MM));
        gpioDevice.gpioChange(1, 1);
        Thread.sleep(3000);
        assertFalse(mails(hosts).contains("Subject: GPIO warning"));
        warningMailWindow("00:00-00:00");
        gpioDevice.gpioChange(1, 0);
        waitFor(() -> mails(hosts).contains("RECOVERED"), 20_000);
        gpioDevice.gpioChange(1, 1);
        waitFor(() -> mails(hosts).contains("COLLAPSED"), 20_000);
        String mail = mails(hosts);
        assertTrue(mail, mail.contains("Subject: GPIO warning") && mail.contains("To: ops@example.com"));
        assertTrue(mail, mail.contains(gpioDevice.imei) && mail.contains("door"));
    }

    @Test
    public void h_deviceWithDeliveryGoingOfflineGivesSmsAndMail() throws Exception {
        DeviceStub d = added(server, false);
        // a description past the mail table's 100 characters
        String description = "stub " + d.imei + " " + "x".repeat(100);
        ModemHosts.edit(client, d.imei, "+79001110003", true, false, description);
        assertTrue(d.connect().contains("MOD=DAT"));
        Thread.sleep(500);
        d.close();
        // the delivery thread looks once a minute; the SMS goes to the delivery number, in UCS2
        waitFor(() -> hosts.modem().contains("0B919700990900F0"), 100_000);
        String sms = hosts.modem().lines().filter(l -> l.contains("0B919700990900F0")).findFirst().orElseThrow();
        assertTrue(sms, sms.contains(ucs2(description.substring(0, 40) + ": ")));
        waitFor(() -> mails(hosts).contains("Subject: Connection warning"), 10_000);
        assertTrue(mails(hosts).contains(d.imei));
    }

    @Test
    public void i_gpioIsPolledEveryMinute() throws Exception {
        String sql = "SELECT COUNT(*) FROM commands WHERE imei=? AND command_id=6";
        int before = Integer.parseInt(one(sql, gpioDevice.imei));
        waitFor(() -> Integer.parseInt(one(sql, gpioDevice.imei)) > before, 70_000);
        gpioDevice.close();
    }
}
