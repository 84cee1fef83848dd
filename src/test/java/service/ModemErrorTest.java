package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import device.DeviceStub;
import enums.ServiceMessageType;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.ServerFixture;

/**
 * What the modem and mail jobs do when their hosts fail: the called number gives NO CARRIER, the
 * modem does not answer the dial at all, the mail server refuses the connection.
 */
public class ModemErrorTest {
    private static ModemHosts hosts;
    private static ServerFixture server;
    private static ServerFixture.Client client;

    @BeforeClass
    public static void start() throws Exception {
        hosts = new ModemHosts("NO_CARRIER,SILENT");
        // the mail server is not started yet: mail.properties names a port nobody listens on
        hosts.startServer(Map.of("warning.ini", ModemTest.WARNING));
        server = hosts.server;
        client = hosts.client;
    }

    @AfterClass
    public static void stop() throws Exception {
        hosts.close();
    }

    @Test
    public void noCarrierGivesResult1AndASilentModemResult2() throws Exception {
        DeviceStub d = ModemTest.added(server, false);
        ModemHosts.edit(client, d.imei, "+79002220001", false, false);
        String rows = "SELECT GROUP_CONCAT(answer ORDER BY id SEPARATOR ',') FROM commands WHERE imei=? AND command_id=22";
        assertEquals("OK", client.askText(ServiceMessage.getCallDevices(List.of(d.imei), "admin")));
        ModemTest.notice(client, ServiceMessageType.CALLREPORTREADY);
        assertEquals("description:adminresult:1", one(rows, d.imei));
        // no reply to the dial: the server waits 60 s, hangs up and records 2
        assertEquals("OK", client.askText(ServiceMessage.getCallDevices(List.of(d.imei), "admin")));
        waitFor(() -> one(rows, d.imei).endsWith(",description:adminresult:2"), 90_000);
        assertTrue(hosts.modem().contains("CALL +79002220001 NO_CARRIER\nCALL +79002220001 SILENT\n"));
    }

    @Test
    public void warningMailRefusedByTheMailServerIsSentOnceItTakesMail() throws Exception {
        DeviceStub d = ModemTest.added(server, true);
        assertTrue(d.connect().contains("MOD=DAT"));
        Thread.sleep(1500);
        d.gpioChange(1, 1);
        Thread.sleep(3000);
        hosts.startMail();
        waitFor(() -> ModemTest.mails(hosts).contains("Subject: GPIO warning"), 20_000);
        String mail = ModemTest.mails(hosts);
        assertTrue(mail, mail.contains(d.imei) && mail.contains("COLLAPSED"));
        assertFalse(mail, mail.indexOf("Subject: GPIO warning") != mail.lastIndexOf("Subject: GPIO warning"));
        d.close();
    }
}
