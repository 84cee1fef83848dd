/*
 * Stand-in for a GPRS device (the modem that dials the channel server), used by the README and the
 * tests in place of real hardware. It connects to the server's device port, sends the handshake line,
 * keepalives and plain or encapsulated data, reports its own GPIO/ADC/COM changes, answers the
 * server's commands from its own state (GPIO levels, signal level, settings, USSD balance) and runs
 * the firmware (MOD=FRM) and remote settings (MOD=SET, ATM or TC65) procedures as a device does.
 * Like a device it reconnects after the server drops the connection.
 *
 * Run: java stubs/device/DeviceStub.java [host] [port] [imei] [password] [enc 0|1] [ATM|TC65]
 * then type lines: "data TEXT", "gpio N LEVEL", "adc N VALUE", "com N STATE", "keepalive", "quit".
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceStub implements Runnable {
    private static final byte[] PREFIX = {(byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD};
    private static final byte[] KEEPALIVE = {(byte) 0xB5, (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF};
    /** Device clock origin: 2009-01-01 00:00 local standard time. */
    private static final long EPOCH = 1230768000000L - TimeZone.getDefault().getRawOffset();

    public final String imei;
    private final String host;
    private final int port;
    private final String password;
    private final boolean enc;
    private final String type;
    /** Seconds between keepalives while connected; 0 sends none. */
    public volatile int keepaliveSeconds = 60;
    /** How long the device takes to execute one command before it answers. */
    public volatile int commandMillis = 200;
    /** GPIO levels, GPIO 1 first. */
    public final byte[] gpio = {0, 1, 0};
    public volatile int csq = 20;
    public volatile String balance = "105.5";
    /** AT settings the device holds; the ATM procedure writes them, $sets? reads them. */
    public final Map<String, String> settings = new TreeMap<>(Map.of("AT+CGDCONT", "1,\"IP\",\"internet\""));
    /** Firmware image received by the last firmware procedure. */
    public volatile byte[] firmware;
    /** Settings file received by the last TC65 settings procedure. */
    public volatile byte[] settingsFile;
    /** Everything the device saw or did, one line each: "reply ...", "command ...", "firmware ...". */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Data the server relayed to the device from the application side. */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private volatile Socket socket;
    private volatile boolean running = true;
    private volatile String mode = "DAT";
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int page;

    public DeviceStub(String host, int port, String imei, String password, boolean enc, String type) {
        this.host = host;
        this.port = port;
        this.imei = imei;
        this.password = password;
        this.enc = enc;
        this.type = type;
    }

    /** The handshake line the device sends first. */
    public String handshake() {
        return "AT$IMEI=" + imei + ",PSW=" + password + ",CSQ=" + csq + ",VER=25,SIM=0,BLN=" + balance + ",TYP=" + type
                + ",MOD=DAT,REV=3,INT=232,HDW=2,BLD=25.3," + (enc ? "COLPROT=1.0," : "") + "CHN=0,LOG=stub " + imei + ",\n";
    }

    /**
     * Connects, sends the handshake and waits for the server's reply line. Returns the reply, or null
     * when the server closed the connection or did not answer within 10 s.
     */
    public synchronized String connect() throws IOException {
        return connect(handshake().getBytes(StandardCharsets.US_ASCII));
    }

    /** Connects and sends the given first bytes in place of the handshake, as connect() does. */
    public synchronized String connect(byte[] first) throws IOException {
        Socket s = new Socket(host, port);
        s.setTcpNoDelay(true);
        socket = s;
        s.getOutputStream().write(first);
        s.getOutputStream().flush();
        InputStream in = s.getInputStream();
        StringBuilder reply = new StringBuilder();
        s.setSoTimeout(10_000);
        int b;
        try {
            while ((b = in.read()) != -1 && b != '\r') reply.append((char) b);
        } catch (SocketTimeoutException e) {
            b = -1;
        }
        if (b == -1) {
            s.close();
            events.add("dropped");
            return null;
        }
        s.setSoTimeout(0);
        String r = reply.toString();
        events.add("reply " + r);
        mode = r.contains("MOD=FRM") ? "FRM" : r.contains("MOD=SET") ? "SET" : "DAT";
        synchronized (pending) {
            pending.reset();
        }
        Thread reader = new Thread(() -> serve(s, in), "device " + imei);
        reader.setDaemon(true);
        reader.start();
        if (!mode.equals("DAT")) {
            image.reset();
            page = 0;
            String psw = field(r, "PSW=");
            sendProcedure(password.equals(psw) ? "PASSOK" : "PASSWRONG");
        }
        return r;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /** Connects again each time the server drops the device, until close(). */
    @Override
    public void run() {
        while (running) {
            try {
                connect();
                long last = System.currentTimeMillis();
                while (running && isConnected()) {
                    Thread.sleep(100);
                    if (keepaliveSeconds > 0 && System.currentTimeMillis() - last > keepaliveSeconds * 1000L) {
                        keepalive();
                        last = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                events.add("error " + e.getMessage());
            } catch (InterruptedException e) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    public void keepalive() throws IOException {
        if (enc) write(frame(2, new byte[0]));
        else write(KEEPALIVE);
    }

    /** Data from the device's serial side towards the applications on its port. */
    public void sendData(byte[] data) throws IOException {
        write(enc ? frame(1, data) : data);
    }

    /** Sets a GPIO level and reports the change (device info @06). */
    public void gpioChange(int n, int level) throws IOException {
        gpio[n - 1] = (byte) level;
        ByteBuffer b = ByteBuffer.allocate(8).put((byte) n).put((byte) level).put(stamp());
        info(new byte[]{'@', 6}, b.array());
    }

    /** Reports an ADC voltage change (device info @09). */
    public void adcChange(int n, int value) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(9).put((byte) n).put(stamp()).putShort((short) value);
        info(new byte[]{'@', 9}, b.array());
    }

    /** Reports a COM line change (device info @0B). */
    public void comChange(int n, int state) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(8).put((byte) n).put((byte) state).put(stamp());
        info(new byte[]{'@', 11}, b.array());
    }

    private void info(byte[] sign, byte[] body) throws IOException {
        write(frame(0x0B, concat(new byte[]{1}, sign, body)));
    }

    private static byte[] stamp() {
        byte[] l = ByteBuffer.allocate(8).putLong(System.currentTimeMillis() - EPOCH).array();
        return Arrays.copyOfRange(l, 2, 8);
    }

    private void serve(Socket s, InputStream in) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                byte[] chunk = Arrays.copyOf(buf, n);
                if (enc) {
                    synchronized (pending) {
                        pending.write(chunk);
                    }
                    byte[][] f;
                    while ((f = nextFrame()) != null) onFrame(f[0][0], f[1]);
                } else if (mode.equals("DAT")) {
                    received.add(chunk);
                    events.add("data " + new String(chunk, StandardCharsets.UTF_8));
                } else {
                    onProcedure(chunk);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            events.add("disconnected");
        }
    }

    /** Takes one whole frame off the pending bytes: {type}, payload. */
    private byte[][] nextFrame() {
        synchronized (pending) {
            byte[] p = pending.toByteArray();
            if (p.length < 10) return null;
            int len = ((p[6] & 0xFF) << 8) | (p[7] & 0xFF);
            if (p.length < len + 10) return null;
            pending.reset();
            pending.write(p, len + 10, p.length - len - 10);
            return new byte[][]{{p[5]}, Arrays.copyOfRange(p, 8, 8 + len)};
        }
    }

    private void onFrame(byte t, byte[] payload) throws IOException {
        if (t == 1) {
            received.add(payload);
            events.add("data " + new String(payload, StandardCharsets.UTF_8));
        } else if (t == 0x0C) {
            command(Arrays.copyOfRange(payload, 1, payload.length));
        } else if (t >= 4 && t <= 6) {
            onProcedure(payload);
        }
    }

    /** Executes a command from the server and answers it in a 0x0C frame. */
    private void command(byte[] c) throws IOException {
        try {
            Thread.sleep(commandMillis);
        } catch (InterruptedException e) {
            return;
        }
        byte[] answer;
        if (c.length >= 2 && c[0] == '@') {
            if (c[1] == 1) answer = new byte[]{'@', 1, (byte) csq};
            else if (c[1] == 2) {
                answer = new byte[2 + gpio.length];
                answer[0] = '@';
                answer[1] = 2;
                for (int i = 0; i < gpio.length; i++) answer[2 + i] = (byte) (0x80 | gpio[i] << 1);
            } else answer = concat(new byte[]{'%'}, Arrays.copyOf(c, 2), new byte[]{1});
            events.add("command @" + c[1]);
            write(frame(0x0C, concat(new byte[]{1}, answer)));
            return;
        }
        String text = new String(c, StandardCharsets.ISO_8859_1);
        int sign = text.indexOf('$');
        int cr = text.indexOf('\r');
        if (sign < 0 || cr < sign || (sign > 0 && !text.substring(0, sign).equals(password))) {
            write(frame(0x0C, concat(new byte[]{1, '%'}, c, new byte[]{1})));
            events.add("command refused " + text.trim());
            return;
        }
        String cmd = text.substring(sign, cr + 1);
        String result;
        if (cmd.equals("$sets?\r")) {
            StringBuilder sb = new StringBuilder();
            synchronized (settings) {
                settings.forEach((k, v) -> sb.append(k).append('=').append(v).append(';'));
            }
            result = sb.toString();
        } else if (cmd.startsWith("$gpio=")) {
            String[] nv = cmd.substring(6).trim().split(",");
            gpio[Integer.parseInt(nv[0]) - 1] = (byte) Integer.parseInt(nv[1]);
            result = "OK";
        } else if (cmd.startsWith("$ussd=")) {
            result = "";
        } else {
            result = "OK";
        }
        events.add("command " + cmd.trim());
        byte[] cmdBytes = cmd.getBytes(StandardCharsets.ISO_8859_1);
        write(frame(0x0C, concat(new byte[]{1}, cmdBytes, result.getBytes(StandardCharsets.ISO_8859_1))));
        if (cmd.startsWith("$ussd=")) {
            // the network's answer comes later as device info
            String net = "\"Balance " + balance + "\"";
            write(frame(0x0B, concat(new byte[]{1}, cmdBytes, new byte[]{2}, net.getBytes(StandardCharsets.ISO_8859_1))));
        }
    }

    /** One step of the firmware or settings procedure, driven by what the server sent. */
    private void onProcedure(byte[] m) throws IOException {
        if (mode.equals("FRM")) {
            image.write(m);
            byte[] p = image.toByteArray();
            if (p.length < 4 || !new String(p, 0, 4, StandardCharsets.ISO_8859_1).matches("\\d{4}")) {
                firmware = p;
                finishFirmware();
                return;
            }
            int len = Integer.parseInt(new String(p, 0, 4, StandardCharsets.ISO_8859_1));
            if (p.length < len + 5) return;
            byte[] data = Arrays.copyOfRange(p, 4, 4 + len);
            image.reset();
            if (new String(data, StandardCharsets.ISO_8859_1).equals("at$boot end")) {
                finishFirmware();
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            if (firmware != null && page > 0) all.write(firmware);
            all.write(data);
            firmware = all.toByteArray();
            page++;
            sendProcedure("OK%%%" + page);
        } else if (type.equals("TC65")) {
            settingsFile = m;
            events.add("settings " + new String(m, StandardCharsets.UTF_8));
            sendProcedure("SETTINGSOK");
        } else {
            String cmd = new String(m, StandardCharsets.ISO_8859_1).trim();
            int eq = cmd.indexOf('=');
            synchronized (settings) {
                if (eq > 0) settings.put(cmd.substring(0, eq), cmd.substring(eq + 1));
            }
            events.add("settings " + cmd);
            page++;
            // AT&W writes the settings to memory and ends the session
            sendProcedure(cmd.equalsIgnoreCase("AT&W") ? "OK\r\n" : "OK%%%" + page);
        }
    }

    private void finishFirmware() throws IOException {
        events.add("firmware " + (firmware == null ? 0 : firmware.length));
        sendProcedure("OK\r\n");
    }

    private void sendProcedure(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        write(enc ? frame(mode.equals("FRM") ? 4 : type.equals("TC65") ? 6 : 5, b) : b);
    }

    /** Sends bytes as they are. */
    public synchronized void write(byte[] b) throws IOException {
        Socket s = socket;
        if (s == null) throw new IOException("not connected");
        OutputStream out = s.getOutputStream();
        out.write(b);
        out.flush();
    }

    /** An encapsulated frame: prefix, type, length (2 bytes), payload, CR LF. */
    public static byte[] frame(int t, byte[] payload) {
        return concat(PREFIX, new byte[]{(byte) t, (byte) (payload.length >> 8), (byte) payload.length}, payload, new byte[]{13, 10});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static String field(String line, String key) {
        int i = line.indexOf(key);
        if (i < 0) return "";
        int e = line.indexOf(',', i);
        return line.substring(i + key.length(), e < 0 ? line.length() : e);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5001;
        String imei = args.length > 2 ? args[2] : "351234567890123";
        String pass = args.length > 3 ? args[3] : "1234";
        boolean enc = args.length > 4 && args[4].equals("1");
        String type = args.length > 5 ? args[5] : "ATM";
        DeviceStub d = new DeviceStub(host, port, imei, pass, enc, type);
        Thread printer = new Thread(() -> {
            try {
                while (true) System.out.println(d.events.take());
            } catch (InterruptedException ignored) {
            }
        });
        printer.setDaemon(true);
        printer.start();
        Thread t = new Thread(d);
        t.setDaemon(true);
        t.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 2);
            try {
                switch (w[0]) {
                    case "data" -> d.sendData((w.length > 1 ? w[1] : "").getBytes(StandardCharsets.UTF_8));
                    case "keepalive" -> d.keepalive();
                    case "gpio" -> d.gpioChange(Integer.parseInt(w[1].split(" ")[0]), Integer.parseInt(w[1].split(" ")[1]));
                    case "adc" -> d.adcChange(Integer.parseInt(w[1].split(" ")[0]), Integer.parseInt(w[1].split(" ")[1]));
                    case "com" -> d.comChange(Integer.parseInt(w[1].split(" ")[0]), Integer.parseInt(w[1].split(" ")[1]));
                    case "quit" -> {
                        d.close();
                        return;
                    }
                    default -> System.out.println("commands: data TEXT | gpio N LEVEL | adc N VALUE | com N STATE | keepalive | quit");
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("error " + e);
            }
        }
        d.close();
    }
}
