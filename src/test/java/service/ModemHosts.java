package service;

import channelserver.Device;
import enums.ServiceMessageType;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.ServerFixture;

/**
 * The hosts of the modem tests: a socat pseudo-terminal pair with the modem stand-in
 * (stubs/modem/modem_stub.py) on one end, the server's DEVICE_LOCAL_COM_PORT on the other, and
 * Debian's aiosmtpd receiving the server's mail on a free port. Both write what they got to files.
 * The client's tests use it too.
 */
public class ModemHosts implements AutoCloseable {
    final Path dir = Files.createTempDirectory("modem");
    /** The server's end of the pty pair. */
    final Path tty = dir.resolve("ttyS_srv");
    final Path modemLog = dir.resolve("modem.log");
    final Path mailLog = dir.resolve("mail.log");
    final int smtpPort = ServerFixture.freePort();
    private final List<Process> processes = new ArrayList<>();
    ServerFixture server;
    ServerFixture.Client client;

    /** Starts the pty pair and the modem stand-in, which gives the replies in calls (--call) to ATD. */
    public ModemHosts(String calls) throws Exception {
        Path modemEnd = dir.resolve("ttyS_modem");
        start(null, "socat", "pty,raw,echo=0,link=" + tty, "pty,raw,echo=0,link=" + modemEnd);
        ServerFixture.waitFor(() -> Files.exists(tty) && Files.exists(modemEnd), 10_000);
        start(null, "/usr/bin/python3", (new File("stubs").isDirectory() ? "" : "../") + "stubs/modem/modem_stub.py", modemEnd.toString(), "--log", modemLog.toString(),
                "--call", calls, "--split", "0.5");
        ServerFixture.waitFor(() -> Files.exists(modemLog), 10_000);
    }

    /** Starts the SMTP receiver. */
    void startMail() throws Exception {
        start(mailLog.toFile(), "/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort);
        ServerFixture.waitFor(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", smtpPort), 500);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10_000);
    }

    /** mail.properties pointing at the receiver, without auth, SSL or STARTTLS. */
    String mailProperties() {
        return "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtpPort + "\nmail.smtp.auth=false\n"
                + "mail.smtp.ssl.enable=false\nmail.smtp.starttls.enable=false\nmail.smtp.from=server@localhost\n";
    }

    /** Starts the server with this modem and mail.properties, plus the given settings files. */
    public ServerFixture server(Map<String, String> files) throws Exception {
        Map<String, String> all = new java.util.HashMap<>(files);
        all.put("mail.properties", mailProperties());
        server = new ServerFixture(0, true, tty.toString(), all);
        return server;
    }

    /** As server(files), with a client logged in as admin; close() stops both. */
    void startServer(Map<String, String> files) throws Exception {
        server(files);
        client = server.client();
        if (client.login("admin", "5492").getType() != ServiceMessageType.ACCESS) throw new AssertionError("login");
    }

    public String modem() throws Exception {
        return Files.readString(modemLog, Charset.forName("ISO-8859-1"));
    }

    String mails() throws Exception {
        return Files.exists(mailLog) ? Files.readString(mailLog) : "";
    }

    private Process start(File out, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.redirectOutput(out == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.appendTo(out));
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    @Override
    public void close() throws Exception {
        if (client != null) client.close();
        if (server != null) server.stop();
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Edits a device as the client does (EDITDEVICE with the new and the old device): gives it phone
     * number 1 and its delivery and callback flags. The old device is read with DEVICEINFO.
     */
    public static void edit(ServerFixture.Client c, String imei, String phone, boolean delivery, boolean callback) throws Exception {
        edit(c, imei, phone, delivery, callback, null);
    }

    /** The same, with a new description unless it is null. */
    public static void edit(ServerFixture.Client c, String imei, String phone, boolean delivery, boolean callback, String description) throws Exception {
        String info = c.askText(new ServiceMessage(ServiceMessageType.DEVICEINFO, ("WHERE devices.imei=(" + imei + ")").getBytes()));
        String[] names = info.substring(0, info.indexOf(':')).split("###");
        String[] values = info.substring(info.indexOf(':') + 1).split("###", -1);
        // the names DEVICEINFO gives mapped to the keys Device.serialize writes; address and gpio stay out
        Map<String, String> keys = Map.ofEntries(Map.entry("state", "status"), Map.entry("ips", "ip"), Map.entry("ports", "port"),
                Map.entry("devtype", "devType"), Map.entry("interfaces", "interf"), Map.entry("serveraddress", "serverAddress"),
                Map.entry("encapsulation", "encProt"), Map.entry("disdate", "disconnect"));
        List<String> kv = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("address") || names[i].equals("gpio")) continue;
            kv.add(keys.getOrDefault(names[i], names[i]) + "=" + values[i]);
        }
        Device old = new Device(kv.toArray(new String[0]));
        Device edited = new Device(kv.toArray(new String[0]));
        edited.setPhone1(phone);
        edited.setDelivery(delivery);
        edited.setCallback(callback);
        if (description != null) edited.setDescription(description);
        ServiceMessage m = c.ask(new ServiceMessage(ServiceMessageType.EDITDEVICE,
                Device.serializeDevices(new ArrayList<>(List.of(edited, old)))));
        if (m.getType() != ServiceMessageType.OK) throw new AssertionError("EDITDEVICE: " + m.getType());
    }
}
