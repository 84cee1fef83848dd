package utils;

/**
 * The server's settings sent with SERVERTYPE: its mode, the device address range and its clock,
 * which the client uses to convert between local and server time.
 */
public class ServerSettings {

    private boolean mainMode = false;
    private String ip = "";
    private int portFirst = 0;
    private int portLast = 0;
    private boolean terminal = false;
    /**
     * Server time minus local time, in milliseconds, taken when the settings arrived.
     */
    private long offset = 0;
    private long timeConnect = System.currentTimeMillis();

    /**
     * Reads "key###value" pairs joined by "%%%"; unknown keys are skipped.
     */
    public static ServerSettings parseSettings(String text) {
        ServerSettings s = new ServerSettings();
        for (String pair : text.split("%%%")) {
            String[] kv = pair.split("###", 2);
            if (kv.length < 2) {
                continue;
            }
            switch (kv[0]) {
                case "mainMode" -> s.mainMode = Boolean.parseBoolean(kv[1]);
                case "IP" -> s.ip = kv[1];
                case "portFirst" -> s.portFirst = Integer.parseInt(kv[1]);
                case "portLast" -> s.portLast = Integer.parseInt(kv[1]);
                case "terminal" -> s.terminal = Boolean.parseBoolean(kv[1]);
                case "serverTimeMillis" -> {
                    s.timeConnect = Long.parseLong(kv[1]);
                    s.offset = s.timeConnect - System.currentTimeMillis();
                }
                default -> {
                }
            }
        }
        return s;
    }

    public boolean isMainMode() {
        return mainMode;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public String getIP() {
        return ip;
    }

    public int getPortFirst() {
        return portFirst;
    }

    public int getPortLast() {
        return portLast;
    }

    /**
     * A server time as local time.
     */
    public long localTimeMillis(long serverTime) {
        return serverTime - offset;
    }

    /**
     * A local time as server time.
     */
    public long serverTimeMillis(long localTime) {
        return localTime + offset;
    }

    public long currentServerTimeMillis() {
        return serverTimeMillis(System.currentTimeMillis());
    }

    /**
     * The server's time when the settings arrived.
     */
    public long getTimeConnect() {
        return timeConnect;
    }
}
