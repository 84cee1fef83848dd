package utils;

import enums.ServiceMessageType;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import service.ServiceMessage;

/**
 * Runs the channel server as a child process (working folder 002_channelserver) on free ports, with
 * its settings written to /etc/iRZ_Server_4/config and a fresh irzserver4 database on the MariaDB
 * named by -Ddb.port (3306 by default); gives tests the database and clients of its client port.
 */
public class ServerFixture {
    public static final String DB_PORT = System.getProperty("db.port", "3306");
    public static final Path CONFIG = Path.of("/etc/iRZ_Server_4/config");
    /** The repository root: the working folder, or its parent for the tests that run from a part's folder. */
    private static final File ROOT = new File("002_channelserver").isDirectory() ? new File(".") : new File("..");
    public final int devicePort = freePort();
    public final int clientPort = freePort();
    public final int appFirst;
    private final Process process;

    /** Starts the server with NEW_DEVICES_BEHAVIOUR newDevices; socketsAtStart writes sockets.ini "0". */
    public ServerFixture(int newDevices, boolean socketsAtStart) throws Exception {
        this(newDevices, socketsAtStart, "", Map.of(), null);
    }

    /** As above; after a stopped previous server it keeps that server's database and app ports. */
    public ServerFixture(int newDevices, boolean socketsAtStart, ServerFixture previous) throws Exception {
        this(newDevices, socketsAtStart, "", Map.of(), previous);
    }

    /** As above, with DEVICE_LOCAL_COM_PORT comPort and the given files (name, content) written to CONFIG. */
    public ServerFixture(int newDevices, boolean socketsAtStart, String comPort, Map<String, String> files) throws Exception {
        this(newDevices, socketsAtStart, comPort, files, null);
    }

    /** As above; a non-null previous (stopped) server leaves its database and app ports to this one. */
    public ServerFixture(int newDevices, boolean socketsAtStart, String comPort, Map<String, String> files, ServerFixture previous) throws Exception {
        appFirst = previous == null ? freeRange() : previous.appFirst;
        Files.createDirectories(CONFIG);
        Files.writeString(CONFIG.resolve("db.ini"), "127.0.0.1\n" + DB_PORT + "\nroot\n\n");
        Files.writeString(CONFIG.resolve("ipport.ini"), "127.0.0.1\n127.0.0.1\n" + appFirst + "\n" + (appFirst + 9) + "\n1\n");
        Files.writeString(CONFIG.resolve("loggers.ini"), "1\n");
        Files.writeString(CONFIG.resolve("mainConfig.properties"), "LOCAL_ADDRESS=127.0.0.1\nLOCAL_PORT=" + devicePort
                + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + clientPort + "\nDEVICE_LOCAL_COM_PORT=" + comPort + "\nNEW_DEVICES_BEHAVIOUR="
                + newDevices + "\nMAX_ROW=5\n");
        Files.deleteIfExists(CONFIG.resolve("sockets.ini"));
        Files.deleteIfExists(CONFIG.resolve("delivery.ini"));
        Files.deleteIfExists(CONFIG.resolve("warning.ini"));
        // the server then takes its default language, whatever a tray run chose before
        Files.deleteIfExists(CONFIG.resolveSibling("lang").resolve("selected.ini"));
        if (socketsAtStart) Files.writeString(CONFIG.resolve("sockets.ini"), "0");
        for (Map.Entry<String, String> f : files.entrySet()) Files.writeString(CONFIG.resolve(f.getKey()), f.getValue());
        if (previous == null) {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + DB_PORT + "/?user=root&password=&useSSL=false&serverTimezone=UTC")) {
                c.createStatement().execute("DROP DATABASE IF EXISTS irzserver4");
            }
        }
        process = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "channelserver.NIOServer")
                .directory(new File(ROOT, "002_channelserver"))
                .redirectErrorStream(true)
                .redirectOutput(new File(ROOT, "target/server-" + devicePort + ".out"))
                .start();
        waitFor(() -> accepts(devicePort) && accepts(clientPort), 60_000);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first of ten consecutive ports that are free now. */
    private static int freeRange() throws IOException {
        while (true) {
            int first = 20000 + (int) (Math.random() * 20000);
            boolean free = true;
            for (int p = first; p < first + 10 && free; p++) {
                try (ServerSocket s = new ServerSocket(p)) {
                    free = s.isBound();
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) return first;
        }
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Polls until the call gives true or a non-null value, then returns that value. */
    public static <T> T waitFor(Callable<T> call, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T v = call.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(100);
        }
    }

    public static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + DB_PORT + "/irzserver4?user=root&password=&useSSL=false&serverTimezone=UTC");
    }

    /** First column of the first row as text, or null when there is no row. */
    public static String one(String sql, Object... params) throws SQLException {
        try (Connection c = db(); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) p.setObject(i + 1, params[i]);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static void update(String sql, Object... params) throws SQLException {
        try (Connection c = db(); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) p.setObject(i + 1, params[i]);
            p.executeUpdate();
        }
    }

    public Client client() throws IOException {
        return new Client(new Socket("127.0.0.1", clientPort));
    }

    /** A client of the client port, framing as the operator's client does; keeps its session alive once logged in. */
    public static class Client implements AutoCloseable {
        private static final Charset CP1251 = Charset.forName("Cp1251");
        public final Socket socket;
        private final AtomicInteger key = new AtomicInteger();
        private volatile boolean open = true;

        Client(Socket socket) {
            this.socket = socket;
        }

        public ServiceMessage login(String user, String pass) throws Exception {
            ServiceMessage m = ask(ServiceMessage.getAuthorization(user, PasswordUtils.encrypt(pass)));
            if (m.getType() == ServiceMessageType.ACCESS) {
                Thread t = new Thread(() -> {
                    try {
                        while (open) {
                            Thread.sleep(400);
                            ask(ServiceMessage.keepAlive());
                        }
                    } catch (Exception ignored) {
                    }
                });
                t.setDaemon(true);
                t.start();
            }
            return m;
        }

        /** Sends a request and asks again with RETRY while the server answers WAIT. */
        public synchronized ServiceMessage ask(ServiceMessage m) throws Exception {
            int k = key.incrementAndGet();
            m.setKey(k);
            ServiceMessage r = exchange(m);
            for (int i = 0; i < 1000 && r.getType() == ServiceMessageType.WAIT; i++) {
                Thread.sleep(20);
                r = exchange(ServiceMessage.retry(k));
            }
            return r;
        }

        public String askText(ServiceMessage m) throws Exception {
            ServiceMessage r = ask(m);
            return r.getData() == null ? r.getType().toString() : new String(r.getData(), CP1251);
        }

        private ServiceMessage exchange(ServiceMessage m) throws Exception {
            Transfer.post(socket, new String(m.serialize(), CP1251));
            return ServiceMessage.deserialize(Transfer.get(socket, 20_000).getBytes());
        }

        @Override
        public void close() throws IOException {
            open = false;
            socket.close();
        }
    }
}
