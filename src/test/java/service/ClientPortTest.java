package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.one;
import static utils.ServerFixture.waitFor;

import channelserver.Device;

import device.DeviceStub;

import enums.ServiceMessageType;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.ServerFixture;

/**
 * The client port with NEW_DEVICES_BEHAVIOUR 1: an operator's session (admin, created on the empty
 * users table) and each request type the operator's client sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientPortTest {
    private static final Charset CP1251 = Charset.forName("Cp1251");
    private static final String LIST = "~~WHERE devices.imei > -1LIMIT 1000;";
    private static ServerFixture server;
    private static ServerFixture.Client admin;
    private static DeviceStub device;

    @BeforeClass
    public static void start() throws Exception {
        server = new ServerFixture(1, false);
        admin = server.client();
        assertEquals(ServiceMessageType.ACCESS, admin.login("admin", "5492").getType());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (device != null) device.close();
        admin.close();
        server.stop();
    }

    private static ServiceMessage msg(ServiceMessageType type, String data) {
        return new ServiceMessage(type, data == null ? null : data.getBytes(CP1251));
    }

    private static String ask(ServiceMessageType type, String data) throws Exception {
        return admin.askText(msg(type, data));
    }

    private static DeviceStub pending(String imei) throws Exception {
        DeviceStub d = new DeviceStub("127.0.0.1", server.devicePort, imei, "1234", true, "ATM");
        new Thread(d).start();
        waitFor(() -> d.events.stream().anyMatch(e -> e.startsWith("reply ")), 10_000);
        assertTrue(ask(ServiceMessageType.DEVICELIST, "0" + LIST).contains(imei));
        return d;
    }

    @Test
    public void a_adminLogsInOnceOnly() throws Exception {
        assertEquals(one("SELECT MD5('5492')"), one("SELECT password FROM users WHERE name='admin'"));
        try (ServerFixture.Client second = server.client()) {
            assertEquals(ServiceMessageType.USED, second.login("admin", "5492").getType());
        }
    }

    @Test
    public void a_wrongPasswordGetsNoData() throws Exception {
        try (ServerFixture.Client c = server.client()) {
            assertEquals(ServiceMessageType.NODATA, c.login("admin", "wrong").getType());
        }
        // the refused session ends without logging out the admin who is logged in
        Thread.sleep(4000);
        try (ServerFixture.Client c = server.client()) {
            assertEquals(ServiceMessageType.USED, c.login("admin", "5492").getType());
        }
    }

    @Test
    public void a_malformedLoginIsRejected() throws Exception {
        try (ServerFixture.Client c = server.client()) {
            assertEquals(ServiceMessageType.REJECT, c.ask(msg(ServiceMessageType.AUTHORIZATION, "admin")).getType());
        }
    }

    @Test
    public void b_rejectedNewDeviceIsForgotten() throws Exception {
        DeviceStub d = pending("350000000000299");
        assertEquals("OK", ask(ServiceMessageType.REJECTNEW, d.imei));
        d.close();
        assertEquals("NONE", ask(ServiceMessageType.DEVICEINFO, "WHERE devices.imei=(" + d.imei + ")"));
    }

    @Test
    public void c_newDeviceWaitsForTheOperatorAndIsRegistered() throws Exception {
        device = pending("350000000000201");
        assertNull(one("SELECT imei FROM devices WHERE imei=?", device.imei));
        assertEquals("OK", ask(ServiceMessageType.REGISTEREDEVICE, null));
        waitFor(() -> "1".equals(one("SELECT state FROM devices WHERE imei=?", device.imei)), 15_000);
        waitFor(() -> device.events.stream().filter(e -> e.startsWith("reply ")).count() == 2, 10_000);
    }

    @Test
    public void d_deviceListIsFullThenOnlyTheChanges() throws Exception {
        assertTrue(ask(ServiceMessageType.DEVICELIST, "0" + LIST).startsWith("ALL~~"));
        assertEquals("OK", ask(ServiceMessageType.BLOCKEDMODEM, device.imei + ":by:admin"));
        String changes = ask(ServiceMessageType.DEVICELIST, System.currentTimeMillis() + LIST);
        assertTrue(changes, changes.startsWith("NEW~~") && changes.contains(device.imei));
        assertEquals("OK", ask(ServiceMessageType.UNBLOCKEDMODEM, device.imei + ":by:admin"));
    }

    @Test
    public void e_deviceInfoAndServerType() throws Exception {
        String info = ask(ServiceMessageType.DEVICEINFO, "WHERE devices.imei=(" + device.imei + ")");
        assertTrue(info, info.startsWith("imei###state###") && info.contains(device.imei));
        String type = ask(ServiceMessageType.SERVERTYPE, null);
        assertTrue(type, type.startsWith("mainMode###true%%%IP###127.0.0.1%%%portFirst###" + server.appFirst + "%%%"));
    }

    @Test
    public void f_editedDescriptionIsStoredWithHistory() throws Exception {
        String port = one("SELECT port FROM devices WHERE imei=?", device.imei);
        String common = "imei=" + device.imei + "\0ip=127.0.0.1\0port=" + port + "\0status=1\0csq=20\0password=1234\0encProt=1.0\0devType=ATM2\0sim=1\0firmware=25\0revision=3"
                + "\0phone1=\0phone2=\0otap=\0timetable=\0serverAddress=\0interf=232\0hardware=2\0build=25.3\0disconnect=0\0description=";
        ArrayList<Device> pair = new ArrayList<>(List.of(Device.deserialize(common + "Насос 1"), Device.deserialize(common + "old")));
        assertEquals("OK", admin.askText(new ServiceMessage(ServiceMessageType.EDITDEVICE, Device.serializeDevices(pair))));
        assertEquals("Насос 1", one("SELECT description FROM devices WHERE imei=?", device.imei));
        assertEquals("2", one("SELECT MAX(action) FROM deviceHistory WHERE imei=?", device.imei));
    }

    @Test
    public void g_rawSqlAnswers() throws Exception {
        assertEquals("name###access:admin###0%%%", ask(ServiceMessageType.DATA, "SELECT name, access FROM users;"));
        assertEquals("NONE", ask(ServiceMessageType.DATA, "SELECT name FROM users WHERE name='nobody';"));
        assertEquals("ERROR", ask(ServiceMessageType.DATA, "SELECT nothing FROM nowhere;"));
        assertEquals("PACKETTOOBIG~~", ask(ServiceMessageType.DATA, "SELECT id FROM commands_list;"));
        assertTrue(ask(ServiceMessageType.DATA, "INSERT INTO commands (imei, command_id) VALUES (1, 0);").matches("id:\\d+%%%"));
    }

    @Test
    public void h_deliverySettingsAreStoredAndReadBack() throws Exception {
        assertEquals("NODATA", ask(ServiceMessageType.GETDELSET, null));
        String set = "+;79001234567;08:00-20:00;-;;00:00-00:00;+;5;";
        assertEquals("OK", admin.askText(ServiceMessage.getSetDelSet(new java.util.LinkedList<>(List.of(set.split(";"))))));
        assertEquals(set + ";", ask(ServiceMessageType.GETDELSET, null));
    }

    @Test
    public void i_warningSettingsAreStoredAndAnnounced() throws Exception {
        assertTrue(ask(ServiceMessageType.GETWARSET, null).startsWith("0;;;;1=3;2=3;3=3;"));
        Files.writeString(ServerFixture.CONFIG.resolve("warning.ini"), "");
        String set = "Door;;;1=1;2=3;3=3;30;5;;-;00:00-00:00;;-;00:00-00:00;";
        assertEquals("OK", ask(ServiceMessageType.SETWARSET, set));
        assertTrue(Files.readString(ServerFixture.CONFIG.resolve("warning.ini")).startsWith("1\nDoor\n"));
        assertEquals(ServiceMessageType.GETWARSET, admin.ask(ServiceMessage.getNewList()).getType());
    }

    @Test
    public void j_deviceSettingsAreLoadedFromTheDevice() throws Exception {
        // lets the GPIO poll that monitoring (turned on above) starts with pass first
        Thread.sleep(2000);
        assertEquals("OK", ask(ServiceMessageType.GETDEVSETTINGS, device.imei + ",1234"));
        waitFor(() -> admin.ask(ServiceMessage.getNewList()).getType() == ServiceMessageType.DEVSETTINGSLOADED, 10_000);
        String settings = "AT+CGDCONT=1,\"IP\",\"internet\";";
        assertEquals(device.imei + ";" + settings.length() + ";" + settings + ";", ask(ServiceMessageType.DEVSETTINGSLOADED, null));
    }

    @Test
    public void k_signalIsPolledOnRequest() throws Exception {
        device.csq = 25;
        assertEquals("OK", ask(ServiceMessageType.CSQUPDATETASK, null));
        waitFor(() -> one("SELECT HEX(answer) FROM commands WHERE imei=? AND command_id=14", device.imei), 10_000);
        assertEquals("19", one("SELECT HEX(answer) FROM commands WHERE imei=? AND command_id=14", device.imei));
    }

    @Test
    public void l_noSmsReportAndNoComPairsWithoutModem() throws Exception {
        assertEquals("", ask(ServiceMessageType.RAWSMSREPORT, null));
        assertEquals("NODATA", ask(ServiceMessageType.GETAVAILCOMS, null));
    }

    @Test
    public void m_unregisteredDeviceIsRemoved() throws Exception {
        assertEquals("OK", ask(ServiceMessageType.UNREGISTERDEVICE, device.imei));
        waitFor(() -> one("SELECT imei FROM devices WHERE imei=?", device.imei) == null, 10_000);
    }
}
