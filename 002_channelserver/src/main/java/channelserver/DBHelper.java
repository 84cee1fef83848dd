/*
 * Keeps one shared static JDBC connection to a MySQL database and runs the channel server's reads
 * and writes through it: schema creation, devices and their history, the remote command queue and
 * its answers, GPRS sessions, users, and the choice of free listening ports. connectMySqlDb must
 * run first, because it opens the connection and prepares the statement fields that later methods
 * reuse. Many query methods make at most two passes: if the first pass throws an SQLException,
 * they reconnect with the stored parameters and retry once; otherwise the exception propagates.
 * Device changes are copied into DispatcherCache, and many methods serialize on the DBHelper class
 * lock.
 */
package channelserver;

import com.mysql.cj.jdbc.exceptions.PacketTooBigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import service.RemoteDevCommand;

import utils.Com0Com;
import utils.HexConverter;
import utils.Logger;
import utils.Pair;

/**
 * All state is static: the connection, the prepared statements built on it, the port cache, the
 * language table, the session ids and the online user names, so every caller shares one copy of
 * each.
 */
public class DBHelper {

    /**
     * Для работы с БД использовать эту переменную
     */
    private static Connection cn;
    /**
     * Holds the ports already stored in the devices table, kept sorted by the TreeSet.
     * getFreeIpAndPorts reloads it from scratch when it is empty or has grown to the width of the
     * allowed range, and addDevice and editDeviceReportEntry add ports as they write them.
     */
    private static final TreeSet<Integer> dbPorts = new TreeSet<>();
    /**
     * addDevice writes this value in place of an empty device password when it inserts a new
     * devices row.
     */
    private static final String DEFAULT_PASSWORD = "5492";

    static final boolean DEBUG_DB = true;

    /**
     * Server messages, indexed by their line position in the selected language file. Index 36
     * holds the message logged when no free address can be found.
     */
    public static String[] language = new String[93];
    /***
     * Загрузка языковых параметров для сервера из файла lang/&lt;выбранный язык&gt;.ini
     */
    protected static synchronized void loadLanguage() {
        // The file that names the selected language lives under the server application directory.
        // When it is missing, an empty file is created so the read below does not fail.
        String fileName = NIOServer.getServerAppDir() + "lang" + File.separatorChar + "selected.ini";
        File langFile = new File(fileName);
        if (!langFile.exists()) {
            try {
                langFile.createNewFile();
            } catch (IOException e) {
                Logger.log(e);
            }
        }
        String selectedLang = null;
        // Only the first line is read. An empty file gives null, which selects the built-in
        // default language below.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            selectedLang = br.readLine();
        } catch (IOException e) {
            Logger.log(e);
        }
        // The language file itself is opened from the lang directory relative to the working
        // directory, not under getServerAppDir(). It is expected to hold at least language.length
        // lines.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("lang" +
                File.separatorChar + ((selectedLang == null) ? "русский":selectedLang)+".ini"), StandardCharsets.UTF_8))) {
            for (int i = 0; i < language.length; i++) {
                // Entries are taken by position. Each line is split at its first space and the
                // text after it is kept, so the line 'k Hello world' stores 'Hello world', and a
                // line with no space stores an empty string.
                String[] parts = br.readLine().trim().split(" ", 2);
                language[i] = parts.length > 1 ? parts[1] : "";
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Возвращает свободные IP-адрес и порт
     *
     * @return адрес или null, если свободного нет
     */
    public static synchronized Device.Address getFreeIpAndPort() throws SQLException {
        // Passing true lets a port that DispatcherCache reports as blocked be handed out when no
        // unblocked port is left.
        LinkedList<Device.Address> l = getFreeIpAndPorts(1, true);
        if (l.isEmpty()) {
            return null;
        } else {
            return l.getFirst();
        }
    }

    /**
     * Возвращает до count свободных пар IP-адрес и порт
     *
     * @return список адресов
     */
    protected static synchronized LinkedList<Device.Address> getFreeIpAndPorts(int count, boolean withoutBlockedNewPorts) throws SQLException {
        Logger.logd("DB: Get free ip & port", true);
        int port = -1;
        LinkedList<Device.Address> result = new LinkedList<>();
        // At most two passes; the second runs only after an SQLException in the first has led to a
        // successful reconnect.
        for (int i = 0; i < 2; i++) {
            try {
                // The cache is rebuilt from the devices table when it is empty, or when it holds
                // as many ports as the range is wide.
                if (dbPorts.isEmpty() || dbPorts.size() >= WorkerThread.rulesPort2 - WorkerThread.rulesPort1) {
                    dbPorts.clear();
                    try (ResultSet rs = getPortList.executeQuery()) {
                        while (rs.next()) {
                            // Rows with a NULL port are skipped, because getInt would read them as
                            // 0.
                            if (rs.getString(2) == null) {
                                continue;
                            }
                            dbPorts.add(rs.getInt(2));
                        }
                    }
                }
                // minPort is where the next search over blocked plus stored ports starts.
                // minBlockedPort is where the fallback search over stored ports alone starts.
                int minPort = WorkerThread.rulesPort1;
                int minBlockedPort = WorkerThread.rulesPort1;
                Logger.logd("DB: Get blocked ports", true);
                // The set returned for the rules IP is extended in place below, with the stored
                // ports and with each port handed out, so later primary searches in this call skip
                // ports already returned.
                Set<Integer> blockedNewPorts = DispatcherCache.getBlockedNewPorts(WorkerThread.rulesIp,  "");

                for (int j = 0; j < count; j++) {
                    // The primary search runs while the fallback has not yet moved minBlockedPort
                    // away from rulesPort1.
                    if (minBlockedPort == WorkerThread.rulesPort1) {
                        // Finds the lowest port at or above minPort that is neither stored nor
                        // blocked. When withoutBlockedNewPorts is set, it may instead return a
                        // blocked port that is not stored, and disable it in DispatcherCache.
                        port = getMinPortWithBlocking(blockedNewPorts, minPort, withoutBlockedNewPorts);
                    }

                    if (port == -1) {
                        // Only callers that accept blocked ports get this fallback search. For
                        // getNewFreeIpAndPorts, a -1 here ends the list.
                        if (withoutBlockedNewPorts) {
                            port = getMinPortWithBlocking(blockedNewPorts, minBlockedPort, true);
                            minBlockedPort = port + 1;
                        }
                    } else {
                        minPort = port + 1;
                    }

                    if (port == -1) {
                        break;
                    } else if (port < WorkerThread.rulesPort1 || port > WorkerThread.rulesPort2) {
                        Logger.log("BAD PORT: " + port);
                        Logger.logd("DB: Get free ip & port finished (null)", true);
                        break;
                    }
                    blockedNewPorts.add(port);

                    // Every returned address uses the single configured rulesIp; only the port
                    // varies.
                    result.add(new Device.Address(WorkerThread.rulesIp, port));
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                // The retry rule shared by the methods below: only the first failure may reconnect
                // and retry. A failed reconnect or a second failure rethrows the SQLException.
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            // Reached after a pass with no SQLException, so no second pass runs.
            break;
        }
        Logger.logd("DB: Get free ip & port finished", true);
        return result;
    }

    /**
     * Adds the stored ports into the caller's blocked set, so that set grows over the calls made
     * during one allocation.
     */
    private static synchronized int getMinPortWithBlocking(Set<Integer> blockedNewPorts, int minPort, boolean withoutBlockedNewPorts) {
        blockedNewPorts.addAll(dbPorts);
        int port = getMinPort(blockedNewPorts, minPort);
        // When every port is stored or blocked and blocked ports are allowed, the search is
        // repeated over stored ports only. The port found is marked disabled in DispatcherCache
        // for the rules IP.
        if (port == -1 && withoutBlockedNewPorts) {
            port = getMinPort(dbPorts, minPort);
            if (port != -1) {
                DispatcherCache.disablePort(WorkerThread.rulesIp, port);
            }
        }
        return port;
    }

    /**
     * Walks the sorted set and moves minPort past each consecutive taken value, stopping at the
     * first gap. With {5000, 5001, 5003} and minPort 5000, it moves to 5001, then to 5002, meets
     * 5003 and returns 5002. Values below minPort are skipped, and a result above rulesPort2
     * becomes -1.
     */
    private static synchronized int getMinPort(Set<Integer> portSet, int minPort) {
        for (Integer integer : portSet.stream().sorted().collect(Collectors.toList())) {
            int blockedPort = integer;
            if (blockedPort > minPort) {
                break;
            } else if (blockedPort == minPort) {
                minPort++;
            }
        }
        return (minPort > WorkerThread.rulesPort2) ? -1 : minPort;
    }

    /**
     * Starts the gap search at the bottom of the configured range.
     */
    private static synchronized int getMinPort(Set<Integer> portSet) {
        return getMinPort(portSet, WorkerThread.rulesPort1);
    }

    /**
     * Возвращает ещё не назначенные свободные IP-адрес и порт
     *
     * @return адрес или null, если свободного нет
     */
    protected static synchronized Device.Address getNewFreeIpAndPort() throws SQLException {
        // Works like getFreeIpAndPort, except that ports blocked in DispatcherCache are not handed
        // out.
        LinkedList<Device.Address> addresses = getNewFreeIpAndPorts(1);
        if (!addresses.isEmpty()) {
            return addresses.getFirst();
        } else {
            return null;
        }
    }

    /**
     * Возвращает до count ещё не назначенных свободных пар IP-адрес и порт
     *
     * @return список адресов
     */
    protected static synchronized LinkedList<Device.Address> getNewFreeIpAndPorts(int count) throws SQLException {
        Logger.logd("DB: Get new free ip & port", true);
        // Passing false turns off both fallbacks, so the result may hold fewer than count
        // addresses, or none.
        LinkedList<Device.Address> address = getFreeIpAndPorts(count, false);
        Logger.logd("DB: Get new free ip & port finished", true);
        return address;
    }

    /**
     * Decides which proposed imei-to-address changes can be applied. An imei is accepted when its
     * proposed address passes AddressManager.isGoodAddress and is held neither by another device
     * nor by an earlier accepted proposal.
     */
    public static synchronized Set<String> isPossibleSetAddress(Map<String, Device.Address> imeiAddress) throws SQLException {
        Set<Device.Address> usedAddress = new HashSet<>();
        Set<String> possible = new HashSet<>();
        // Works on a copy, because entries are removed while the device rows are scanned.
        imeiAddress = new HashMap<>(imeiAddress);
        for (int i = 0; i < 2; i++) {
            try (ResultSet rs = getPortList.executeQuery()) {
                while (rs.next()) {
                    String ip = rs.getString(1);
                    int port = rs.getInt(2);
                    String imei = rs.getString(3);
                    Device.Address address = imeiAddress.get(imei);
                    // A row is kept as occupied when its imei has no proposal, or when its stored
                    // address already equals the proposal; for that match the stored IP only has
                    // to contain the proposed IP. A device whose proposal differs from its current
                    // address is skipped, so its old address becomes free for others.
                    if (address == null || (ip != null && ip.contains(address.ip) && port == address.port)) {
                        usedAddress.add(new Device.Address(ip, port));
                        if (AddressManager.isGoodAddress(address) && imeiAddress.containsKey(imei)) {
                            possible.add(imei);
                        }
                        // Proposals matched by their own row are settled here and left out of the
                        // second step.
                        imeiAddress.remove(imei);
                    }
                }
                // The remaining proposals claim addresses in the map's iteration order, and add
                // fails on an address already taken. Example: device A sits on port 5000 and
                // device B asks for 5000. A's row marks 5000 as used, so B is refused.
                imeiAddress.forEach((imei, address) -> {
                    if (usedAddress.add(address)) {
                        if (AddressManager.isGoodAddress(address)) {
                            possible.add(imei);
                        }
                    }
                });
                return possible;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        return possible;
    }

    /**
     * Needs four values: host, port, user and password. It closes the old connection and runs
     * connectMySqlDb again, which re-runs the schema script and replaces every prepared statement
     * field. A false result tells callers to rethrow.
     */
    private static synchronized boolean reconnect(String[] db) {
        if (db == null || db.length < 4) {
            return false;
        }
        conParams = db;
        close();
        try {
            Logger.logd("DB: Reconnect", true);
            connectMySqlDb(db[0], db[1], db[2], db[3]);
            Logger.logd("DB: Reconnect finished", true);
            return true;
        } catch (SQLException | IOException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * connectMySqlDb prepares these once per connection and they are reused. They belong to cn, so
     * each reconnect replaces them, and any batch pending on the old objects stays with them.
     */
    private static PreparedStatement isAuthPrep;
    private static PreparedStatement getPortAndIp;
    private static PreparedStatement updCommandAns;
    private static PreparedStatement updCommandAns2;
    private static PreparedStatement insDeviceAns;
    private static PreparedStatement insCommandSms;
    private static PreparedStatement updCommandSent;
    private static PreparedStatement getNewCommands;
    private static PreparedStatement checkUser;
    private static PreparedStatement getUserAccess;
    private static PreparedStatement addGprsDisconnectEntry;
    private static PreparedStatement editDevAddress;
    private static PreparedStatement getPortList;
    /**
     * Host, port, user and password from the last connect, read by every retry path.
     */
    private static String[] conParams;
    /**
     * The number of columns getDevices reads from a devices row. The lengths 12 + 14 and 12 + 25
     * used there are the expected list sizes with history only, and with history plus a session.
     */
    private static final int devicesCountColumn = 12;

    /**
     * Создание соединения с БД, её генерация, если её нет
     */
    protected static void connectMySqlDb(String host, String port, String user, String password) throws SQLException, IOException {
        Logger.logd("DB: connectMySqlDb", true);
        try {
            // A missing driver class is only logged; the connection attempt below decides whether
            // to fail.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
        }

        // Stored before connecting so that reconnect can reuse them.
        conParams = new String[]{host, port, user, password};

        // This first URL names no schema, so the script below can run before the schema exists.
        // allowMultiQueries lets one statement text carry several statements, which executeQuery
        // relies on for batches.
        String conn = "jdbc:mysql://" + host + ":" + port + "/" + "?user=" + user + "&password=" + password +
                "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false";

        cn = DriverManager.getConnection(conn);

        //reading sql file
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("src" +
                File.separatorChar + "DB" + File.separatorChar + "mydb.sql")), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            int i = 1;
            while (line != null) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(line.trim());
                } catch (Exception e) {
                    Logger.log(i + ": " + e.getMessage());
                }
                line = br.readLine();
                i++;
            }
        }

        // The bootstrap connection is dropped, and a new one with autoReconnect is opened on the
        // schema itself for all later work.
        cn.close();

        cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver4" + "?user=" + user + "&password=" + password +
                "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false&autoReconnect=true");
        isAuthPrep = cn.prepareStatement("SELECT IP, port FROM devices WHERE imei=? AND password=?;");

        getPortAndIp = cn.prepareStatement("select IP, port from devices where imei=?;");

        updCommandSent = cn.prepareStatement("UPDATE commands SET com_date=?, attempts = attempts+1 WHERE id=?");

        // NIOServer.maxRemAttempts is copied into the SQL text here, so a later change to it takes
        // effect only after the next connect or reconnect.
        getNewCommands = cn.prepareStatement("SELECT * FROM commands WHERE id > ? AND NOT command is NULL AND answer is NULL AND attempts < " + NIOServer.maxRemAttempts + ";");

        updCommandAns = cn.prepareStatement("UPDATE commands SET answer=?, error=?, ans_date=? WHERE id=?;");

        // the stored command may carry the device's service password in front of its '$'
        updCommandAns2 = cn.prepareStatement("UPDATE commands SET answer=?, error=?, ans_date=? WHERE imei=? and command_id=? and SUBSTRING(command, LOCATE('$', command))=? ORDER BY id DESC LIMIT 1;");

        // The encapsulation value is copied from the device's row, so nothing is inserted for an
        // imei that has no devices row.
        insDeviceAns = cn.prepareStatement("INSERT INTO commands (imei, command_id, answer, com_date, ans_date, error, encapsulation) "
                + "SELECT ?, ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei=?;");

        insCommandSms = cn.prepareStatement("insert into commands (imei, command_id, answer, ans_date, queued, com_date, error, command) values (?, ?, ?, ?, ?, ?, ?, ?);");

        checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");

        getUserAccess = cn.prepareStatement("select access from users where name=?;");

        // The disdate IS NULL condition closes a session only once; a second disconnect for the
        // same id changes no row.
        addGprsDisconnectEntry = cn.prepareStatement("UPDATE sessions SET sessions.traffic=?, sessions.trfin=?, sessions.trfout=?, sessions.disdate=? WHERE sessions.id=? AND sessions.disdate IS NULL");

        editDevAddress = cn.prepareStatement("UPDATE devices SET IP=?, port=?, interface=?, password=?, channel=? WHERE imei=?;");

        // Other methods read these columns by position: 1 is IP, 2 is port, 3 is imei.
        getPortList = cn.prepareStatement("select IP, port, imei from devices;");

        Logger.logd("DB: connectMySqlDb finished", true);
    }

    protected static void updateDeviceAddress(String imei, Device.Address address) throws SQLException {
        Logger.logd("DB: Update device address", true);
        // The cache gets the new 'ip:port' text before the database is written, and keeps it even
        // when both attempts fail.
        DispatcherCache.updateDevice(imei, new Pair<>("address", address.ip + ":" + address.port));
        for (int i = 0; i < 2; i++) {
            // The port is bound as text, like the other writes of this column.
            try (PreparedStatement prep = DBHelper.cn.prepareStatement("UPDATE devices set IP=?, port=? WHERE imei=?;")) {
                prep.setString(1, address.ip);
                prep.setString(2, String.valueOf(address.port));
                prep.setString(3, imei);
                prep.executeUpdate();
                Logger.logd("DB: Update device address finished: " + imei, true);
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: Update device address finished", true);
    }

    protected static List<String> getCallbackOn() throws SQLException {
        Logger.logd("DB: getCallbackOn", true);
        List<String> callbackOn = new LinkedList<>();
        for (int i = 0; i < 2; i++) {
            // Collects the imei of each device whose callback column is 1, in the order the server
            // returns the rows.
            try (PreparedStatement prep = DBHelper.cn.prepareStatement("SELECT imei FROM devices WHERE callback = 1;");
                    ResultSet rs = prep.executeQuery()) {
                while (rs.next()) {
                    callbackOn.add(rs.getString("imei"));
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: getCallbackOn finished", true);
        return callbackOn;
    }

    /**
     * Appends a snapshot row to deviceHistory and refreshes the cached device. action is 0 when
     * addDevice inserts a device and 2 after an edit. A null device is ignored.
     */
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        if (device == null) {
            return;
        }
        Logger.logd("DB: addDeviceReportEntry", true);
        DispatcherCache.putDevice(device);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement(
                    "insert into deviceHistory (date, action, imei, address, phone1, phone2, timetable, otap, firmware, revision, hardware, build, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                // The history timestamp comes from NIOServer.currentTimeMillis, the same clock the
                // other date writes here use.
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setInt(2, action);
                prep.setString(3, device.getImei());
                // The address is stored as one 'ip:port' string.
                prep.setString(4, device.getIP() + ":" + device.getPort());
                prep.setString(5, device.getPhone1());
                prep.setString(6, device.getPhone2());
                prep.setString(7, device.getTimetable());
                prep.setString(8, device.getOTAP());
                prep.setInt(9, device.getFirmware());
                prep.setInt(10, device.getRevision());
                prep.setString(11, device.getHardware());
                prep.setString(12, device.getBuild());
                prep.setString(13, device.getDevType());
                prep.executeUpdate();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addDeviceReportEntry finished", true);
    }

    /**
     * Writes edited settings to the devices row and logs a history entry. An empty IP or a port of
     * 0 in newDev is taken from oldDev, but only when oldDev exists and has the same kind of
     * interface; otherwise an IOException is thrown. This path has no retry.
     */
    public static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException, IOException {
        Logger.logd("DB: editDeviceReportEntry", true);
        String query = "update devices set ";
        String ip;
        if (newDev.getIP() != null && !newDev.getIP().isEmpty()) {
            ip = newDev.getIP();
        } else if (oldDev == null || newDev.isIp() != oldDev.isIp()) {
            throw new IOException("Empty IP address");
        } else {
            ip = oldDev.getIP();
        }
        query += "IP=?,";
        // Example: newDev with port 0 and oldDev with port 5005, both of the same interface type,
        // give 'port=5005,'.
        if (newDev.getPort() != 0) {
            query += "port=" + newDev.getPort() + ",";
        } else if (oldDev == null || newDev.isIp() != oldDev.isIp()) {
            throw new IOException("Empty IP port");
        } else {
            query += "port=" + oldDev.getPort() + ",";
        }
        // The method itself is not synchronized, so the shared port cache is updated under the
        // class lock.
        synchronized (DBHelper.class) {
            dbPorts.add(newDev.getPort());
        }
        query += "description=?,";
        // Numeric values are concatenated into the SQL, while text values are bound below. A
        // negative status is stored as 0.
        query += "state=" + Math.max(newDev.getStatus(), 0) + ",";
        query += "delivery=" + newDev.getDelivery() + ",";
        // callback is written as '1' or '0'.
        query += "callback='" + (newDev.getCallback() ? 1 : 0) + "',";
        query += "password=?";
        query += " where imei=? LIMIT 1;";

        try (PreparedStatement prep = cn.prepareStatement(query)) {
            // Text passes through String.valueOf, so a null description or password is stored as
            // the text 'null'.
            prep.setString(1, String.valueOf(ip));
            prep.setString(2, String.valueOf(newDev.getDescription()));
            prep.setString(3, String.valueOf(newDev.getPassword()));
            prep.setString(4, String.valueOf(newDev.getImei()));
            prep.executeUpdate();
        }
        // The history row, with action 2, is written after the update.
        addDeviceReportEntry(2, newDev);
        Logger.logd("DB: editDeviceReportEntry finished", true);
    }

    /**
     * Polls the commands added since the previous poll, grouped by imei. It returns only rows that
     * have a command, no answer yet, and fewer than the allowed attempts. Each list keeps the
     * order in which the rows arrive.
     */
    public static synchronized HashMap<String, List<RemoteDevCommand>> getNewCommands() throws SQLException {
        HashMap<String, List<RemoteDevCommand>> res = new HashMap<>();
        Logger.logd("DB: getNewCommands", true);
        for (int i = 0; i < 2; i++) {
            try {
                getNewCommands.setLong(1, lastSelectedCommandId);
                ResultSet rs = getNewCommands.executeQuery();

                while (rs.next()) {
                    res.computeIfAbsent(rs.getString("imei"), k -> new LinkedList<>()).add(new RemoteDevCommand(rs.getInt("command_id"), rs.getBytes("command"),
                            rs.getInt("attempts"), rs.getBoolean("interrupt"), rs.getLong("queued"), rs.getLong("id"), rs.getString("encapsulation")));
                    // The cursor moves to the id of every row read, so it ends on the last row's
                    // id and the next poll asks only for later ids.
                    lastSelectedCommandId = rs.getLong("id");
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: getNewCommands finished", true);
        return res;
    }
    /**
     * Starts at 0, so the first poll after start-up fetches every pending command.
     */
    private static long lastSelectedCommandId = 0;

    protected static synchronized void updCommandSent(long id) throws SQLException {
        Logger.logd("DB: updCommandSent", true);
        for (int i = 0; i < 2; i++) {
            try {
                // Each send stamps com_date and counts an attempt. Once attempts reaches
                // NIOServer.maxRemAttempts, the command no longer matches getNewCommands.
                updCommandSent.setLong(1, NIOServer.currentTimeMillis());
                updCommandSent.setLong(2, id);
                updCommandSent.executeUpdate();
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        Logger.logd("DB: updCommandSent finished", true);
    }

    /**
     * Stores a device's answer on the command row with the given id. psSaveHexAnswer picks the
     * answer encoding from commandId.
     */
    protected static synchronized void updCommandAns(int commandId, long id, byte[] answer, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: updCommandAns", true);
        for (int i = 0; i < 2; i++) {
            try {
                Logger.log("Encapsulation command answer: " + HexConverter.bytesToHex(answer));
                psSaveHexAnswer(commandId, answer, updCommandAns, 1);
                updCommandAns.setBoolean(2, error);
                updCommandAns.setLong(3, ans_date);
                updCommandAns.setLong(4, id);
                updCommandAns.executeUpdate();
                Logger.logd("DB: updCommandAns finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    private static synchronized void psSaveHexAnswer(int commandId, byte[] answer, PreparedStatement ps, int index) throws SQLException{
        // Answers to Command.TEMPID, Command.GETGPIOID and Command.GETCOMID are stored as hex text
        // at the given parameter index; all other answers are stored as raw bytes.
        if (commandId == Command.TEMPID || commandId == Command.GETGPIOID || commandId == Command.GETCOMID) {
            ps.setString(index, HexConverter.bytesToHex(answer));
            Logger.log("updCommandAnswer: " + HexConverter.bytesToHex(answer));
        } else {
            ps.setBytes(index, answer);
            // The log line decodes the bytes with the platform default charset.
            Logger.log("updCommandAnswer: " + new String(answer));
        }
    }

    /**
     * Used when a device answers without the row id: the row is found by imei, command_id and
     * command text instead.
     */
    protected static synchronized void updCommandAns2(String imei, String answer, int commandId, byte[] command, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: updCommandAns2", true);
        for (int i = 0; i < 2; i++) {
            try {
                // HexConverter.convertCP1251 turns the answer text into bytes before it is stored.
                updCommandAns2.setBytes(1, HexConverter.convertCP1251(answer));
                Logger.log("updCommandAnswer: " + answer);
                updCommandAns2.setBoolean(2, error);
                updCommandAns2.setLong(3, ans_date);
                updCommandAns2.setString(4, imei);
                updCommandAns2.setInt(5, commandId);
                // The command bytes are decoded with the platform default charset for the
                // comparison in SQL.
                updCommandAns2.setString(6, new String(command));
                updCommandAns2.executeUpdate();
                Logger.logd("DB: updCommandAns2 finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Inserts a new command row for an SMS answer, taking queued and com_date from the newest row
     * with command_id 21 for the same imei.
     */
    protected static synchronized void insCommandSms(String imei, String answer, int commandId, String command, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: insCommandSms", true);
        for (int i = 0; i < 2; i++) {
            ResultSet rs = null;
            PreparedStatement lastSms = null;
            try {
                // Prepared on each call. If this lookup fails, the failure is only logged and the
                // insert still goes ahead.
                lastSms = DBHelper.cn.prepareStatement(
                        "SELECT * FROM commands WHERE command_id=21 AND imei=? ORDER BY id DESC LIMIT 1;");
                lastSms.setString(1, imei);
                rs = lastSms.executeQuery();
            } catch (SQLException ex) {
                Logger.log(ex);
            }

            try {
                insCommandSms.setString(1, imei);
                insCommandSms.setInt(2, commandId);
                insCommandSms.setBytes(3, HexConverter.convertCP1251(answer));
                insCommandSms.setLong(4, ans_date);

                // With no earlier row, both queued and com_date fall back to ans_date.
                if (rs != null && rs.next()) {
                    insCommandSms.setLong(5, rs.getLong("queued"));
                    insCommandSms.setLong(6, rs.getLong("com_date"));
                } else {
                    insCommandSms.setLong(5, ans_date);
                    insCommandSms.setLong(6, ans_date);
                }

                insCommandSms.setBoolean(7, error);
                insCommandSms.setString(8, command);
                insCommandSms.executeUpdate();
                Logger.logd("DB: insCommandSms finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            } finally {
                // Closing the lookup statement also closes its result set; this runs whatever the
                // outcome of the insert.
                if (lastSms != null) {
                    try {
                        lastSms.close();
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                }
            }
        }
    }

    /**
     * Inserts a new command row that holds an answer, without needing an existing command row.
     */
    protected static synchronized void insDeviceAns(String imei, int commandId, byte[] answer, long ans_date, boolean error) throws SQLException {
        Logger.logd("DB: insDeviceAns", true);
        for (int i = 0; i < 2; i++) {
            try {
                // imei is bound twice: once as the column value, and once in the WHERE clause of
                // the SELECT that supplies encapsulation.
                insDeviceAns.setString(1, imei);
                insDeviceAns.setInt(2, commandId);
                psSaveHexAnswer(commandId, answer, insDeviceAns, 3);
                // The caller's ans_date fills com_date, and the current time fills ans_date.
                insDeviceAns.setLong(4, ans_date);
                insDeviceAns.setLong(5, NIOServer.currentTimeMillis());
                insDeviceAns.setBoolean(6, error);
                insDeviceAns.setString(7, imei);
                insDeviceAns.executeUpdate();
                Logger.logd("DB: insDeviceAns finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Queues the same insert as insDeviceAns on the shared statement without running it. The
     * answer is stored as raw bytes whatever commandId is, and rows reach the database only
     * through insDeviceAnsBatchCommit.
     */
    protected static synchronized void insDeviceAnsBatch(String imei, int commandId, byte[] answer, long ans_date, boolean error) throws SQLException {
        Logger.logd("DB: insDeviceAnsBatch", true);
        for (int i = 0; i < 2; i++) {
            try {
                insDeviceAns.setString(1, imei);
                insDeviceAns.setInt(2, commandId);
                insDeviceAns.setBytes(3, answer);
                insDeviceAns.setLong(4, ans_date);
                insDeviceAns.setLong(5, NIOServer.currentTimeMillis());
                insDeviceAns.setBoolean(6, error);
                insDeviceAns.setString(7, imei);
                insDeviceAns.addBatch();
                Logger.logd("DB: insDeviceAnsBatch finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Runs every insert added to the insCommandSms statement's batch.
     */
    protected static synchronized void insCommandSmsBatchCommit() throws SQLException {
        Logger.logd("DB: insCommandSmsBatchCommit", true);
        for (int i = 0; i < 2; i++) {
            try {
                insCommandSms.executeBatch();
                Logger.logd("DB: insCommandSmsBatchCommit finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Sends every row queued by insDeviceAnsBatch in one batch. After a reconnect the statement is
     * new, so only rows added since then are sent.
     */
    protected static synchronized void insDeviceAnsBatchCommit() throws SQLException {
        Logger.logd("DB: insDeviceAnsBatchCommit", true);
        for (int i = 0; i < 2; i++) {
            try {
                insDeviceAns.executeBatch();
                Logger.logd("DB: insDeviceAnsBatchCommit finished", true);
                return;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
    }

    /**
     * Makes no database call: it returns the device's own address when AddressManager accepts it,
     * otherwise null.
     */
    protected static synchronized Device.Address isAuthenticated(Device device) {
        Logger.logd("DB: isAuthenticated", true);
        Device.Address address = device.getAddress();
        Logger.logd("DB: isAuthenticated finished", true);
        return AddressManager.isGoodAddress(address) ? address : null;
    }

    /**
     * Updates the device row only when imei and password both match. A positive update count
     * counts as success and returns the device's address; otherwise the result is null.
     */
    public static Device.Address doAuthentication(Device device) throws SQLException, IOException {
        Logger.logd("DB: doAuthentication", true);

        for (int i = 0; i < 2; i++) {
            try (PreparedStatement authPrep = cn.prepareStatement("update devices set channel=?, state=?, serveraddress=?, interface=?, encapsulation=? where (imei=? AND password=?);");
                    PreparedStatement firm = cn.prepareStatement("select firmware, revision, hardware, build from deviceHistory where imei=? order by id desc limit 1")) {
                firm.setString(1, String.valueOf(device.getImei()));
                authPrep.setInt(1, device.getChannel());
                authPrep.setInt(2, Math.max(device.getStatus(), 0));
                authPrep.setString(3, device.getServerAddress());
                authPrep.setString(4, device.get_interface());
                authPrep.setString(5, device.getEncapsulation());
                authPrep.setString(6, device.getImei());
                authPrep.setString(7, device.getPassword());

                int q = authPrep.executeUpdate();
                if (q > 0) {
                    Device.Address result = device.getAddress();
                    if (!AddressManager.isGoodAddress(result)) {
                        // A rejected in-memory address is replaced by the one stored for this
                        // imei, which may be null.
                        result = getPortAndIP(device.getImei());
                    }
                    updateDeviceDescriptionIfNotExist(device.getImei(), device.getDescription());
                    try (ResultSet rs = firm.executeQuery()) {
                        // Compares the newest history row with the reported firmware, revision,
                        // hardware and build; any difference leads to an edit and a new history
                        // entry. Because oldDev is null there, that edit needs a non-empty IP and
                        // a non-zero port on the device, or it throws IOException.
                        if (rs.next() && (rs.getInt("firmware") != device.getFirmware()
                                || rs.getInt("revision") != device.getRevision()
                                || !rs.getString("hardware").equals(device.getHardware())
                                || !rs.getString("build").equals(device.getBuild()))) {
                            editDeviceReportEntry(device, null);
                        }
                    }

                    Logger.logd("DB: doAuthentication finished", true);
                    return result;
                } else {
                    // No row matched imei and password, so the loop stops without a retry and null
                    // is returned.
                    break;
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                // The same retry rule, written inverted: a second failure or a failed reconnect
                // rethrows.
                if (i == 1 || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: doAuthentication finished", true);
        return null;
    }

    /**
     * Fills the description only when the stored one is empty or the row is absent. Every
     * exception here is logged and swallowed, so the calling authentication continues.
     */
    private static synchronized void updateDeviceDescriptionIfNotExist(String imei, String desc) {
        Logger.logd("DB: updateDeviceDescriptionIfNotExist", true);
        try (PreparedStatement st = cn.prepareStatement("SELECT description FROM devices WHERE `imei`=?;")) {
            st.setString(1, String.valueOf(imei));
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    String result = rs.getString(1);
                    if (result.isEmpty()) {
                        updateDeviceDescription(imei, desc);
                    }
                } else {
                    updateDeviceDescription(imei, desc);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        Logger.logd("DB: updateDeviceDescriptionIfNotExist finished", true);
    }

    /**
     * A single attempt without reconnect; an SQLException goes to the caller.
     */
    private static synchronized void updateDeviceDescription(String imei, String desc) throws SQLException {
        Logger.logd("DB: updateDeviceDescription", true);
        try (PreparedStatement st1 = cn.prepareStatement("UPDATE `devices` SET `description`=? WHERE `imei`=?;")) {
            st1.setString(1, String.valueOf(desc));
            st1.setString(2, String.valueOf(imei));
            st1.executeUpdate();
        }
        Logger.logd("DB: updateDeviceDescription finished", true);
    }

    /**
     * Changes only the cached status, not the database. Nothing happens for a null imei, for a
     * device that is not cached, or for a cached device whose status is -1.
     */
    protected static synchronized void setState(String imei, int state) throws SQLException {
        Logger.logd("DB: setState - IMEI: " + imei, true);
        Device dev;
        if (imei != null && (dev = DispatcherCache.getDevice(imei)) != null && dev.getStatus() != -1) {
            DispatcherCache.updateDevice(imei, new Pair<>("status", Integer.toString(state)));
            Logger.logd("DB: setState finished - IMEI: " + imei, true);
            return;
        }
        Logger.logd("DB: setState finished - IMEI: null", true);
    }

    /**
     * True only when the device row exists and its delivery column is 1.
     */
    public static synchronized boolean isDevDeliver(String imei) throws SQLException {
        boolean deliver = false;
        Logger.logd("DB: isDevDeliver", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = DBHelper.cn.prepareStatement("select delivery from devices where imei=?;")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs != null && rs.next()) {
                        deliver = rs.getInt("delivery") == 1;
                    }
                    Logger.logd("DB: isDevDeliver finished", true);
                    return deliver;
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        Logger.logd("DB: isDevDeliver finished", true);
        return deliver;
    }

    public static synchronized Device getDeviceByPhone(String phone) throws SQLException {
        Device device = null;
        Logger.logd("DB: getDeviceByPhone", true);
        for (int i = 0; i < 2; i++) {
            // The subquery keeps only the newest history row of each imei. Among those whose
            // phone1 or phone2 matches and whose action is not 1, the row with the highest id
            // wins, so an imei whose newest row has action 1 never matches.
            try (PreparedStatement stat = DBHelper.cn.prepareStatement(
                    "select imei from deviceHistory where (phone1=? OR phone2=?) AND id IN "+
                            "(SELECT max(id) FROM deviceHistory GROUP BY imei) AND NOT action=1 ORDER BY id DESC LIMIT 1;")) {
                stat.setString(1, String.valueOf(phone));
                stat.setString(2, String.valueOf(phone));
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        // The device comes from DispatcherCache, so the result is null when the
                        // imei is not cached.
                        device = DispatcherCache.getDevice(rs.getString("imei"));
                    }
                    Logger.logd("DB: getDeviceByPhone finished", true);
                    return device;
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
        }
        Logger.logd("DB: getDeviceByPhone finished", true);
        return device;
    }

    protected static synchronized Device.AddressImei[] getPortsAndIPs() throws SQLException {
        ArrayList<Device.AddressImei> addressImeiList = new ArrayList<>();
        Logger.logd("DB: getPortsAndIP", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = DBHelper.cn.createStatement(); ResultSet rs = stat.executeQuery("select IP, port, imei from devices;")) {
                while (rs.next()) {
                    // The port text is cut at its first newline before parsing, so '5001\nx'
                    // yields 5001. Text that is still not a number throws NumberFormatException.
                    addressImeiList.add(new Device.AddressImei(new Device.Address(
                            rs.getString(1),
                            Integer.parseInt(rs.getString(2).split("\n")[0])), rs.getString(3)));
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Device.AddressImei[] res = new Device.AddressImei[addressImeiList.size()];
        addressImeiList.toArray(res);
        Logger.logd("DB: getPortsAndIPs finished", true);
        return res;
    }

    /**
     * Lists the numbers used by COM devices as a flat list, two per device: for IP 'COM12' and
     * port 13 it adds 12 and then 13.
     */
    public static synchronized List<Integer> getBusyComPorts() throws SQLException {
        ArrayList<Integer> ports = new ArrayList<>();
        Logger.logd("DB: getBusyComPorts", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = DBHelper.cn.createStatement(); ResultSet rs = stat.executeQuery("select IP, port from devices where IP LIKE 'COM%';")) {
                while (rs.next()) {
                    ports.add(Integer.parseInt(rs.getString(1).substring(3)));
                    ports.add(rs.getInt(2));
                }
                return ports;
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            } finally {
                Logger.logd("DB: getBusyComPorts finished", true);
            }
        }
        return null;
    }

    /**
     * Uses the prepared getPortAndIp statement and returns null when the imei has no row.
     */
    private static synchronized Device.Address getPortAndIP(String imei) throws SQLException {
        Device.Address address = null;
        Logger.logd("DB: getPortAndIP", true);
        for (int i = 0; i < 2; i++) {
            getPortAndIp.setString(1, imei);
            try (ResultSet rs = getPortAndIp.executeQuery()) {
                if (rs.next()) {
                    address = new Device.Address(rs.getString(1), Integer.parseInt(rs.getString(2).split("\n")[0]));
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: getPortAndIP finished", true);
        return address;
    }

    /**
     * Saves a device. A missing IP (null, empty or '0') is first replaced by a free address from
     * getFreeIpAndPort; if none is available, the device is not saved at all.
     */
    protected static synchronized void addDevice(Device newDevice) throws SQLException {
        Logger.logd("DB: addDevice", true);
        if (newDevice.getIP() == null || newDevice.getIP().isEmpty() || newDevice.getIP().equals("0")) {
            Device.Address deviceAddress = null;
            // A free address is looked up only when rulesIp is configured.
            if (WorkerThread.rulesIp != null) {
                deviceAddress = getFreeIpAndPort();
            }
            if (deviceAddress == null) {
                NIOServer.startLogLine(36, language[36]);
                return;
            }
            newDevice.setIP(deviceAddress.ip);
            newDevice.setPort(deviceAddress.port);
        }

        // With openServerSocketsOnStart, the device starts serving right away: a COM thread for a
        // non-IP device, or a listening socket for an IP device. A socket failure is only logged.
        if (WorkerThread.openServerSocketsOnStart) {
            if (!newDevice.isIp()) {
                WorkerThread.startAppCOMThread(newDevice, null);
            } else {
                try {
                    NIOAppServer.addServerSocket(new Device.Address(newDevice.getIP(), newDevice.getPort()));
                } catch (IOException ex) {
                    Logger.log(ex);
                }
            }
        }

        Logger.logd("DB: addDevice", true);
        // The previous cached entry is fetched before putDevice replaces it, because it decides
        // between insert and update below.
        Device oldDev = DispatcherCache.getDevice(newDevice.getImei());
        DispatcherCache.putDevice(newDevice);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement addDevice = DBHelper.cn.prepareStatement("insert into devices (imei, channel, state, IP, port, description, password, delivery, interface, encapsulation, serveraddress, callback) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                dbPorts.add(newDevice.getPort());
                // Unknown devices, and devices cached with status -1, are inserted with history
                // action 0. Other devices only get their address, interface, password and channel
                // updated, with action 2.
                if (oldDev == null || oldDev.getStatus() == -1) {
                    addDevice.setString(1, newDevice.getImei());
                    addDevice.setInt(2, newDevice.getChannel());
                    addDevice.setInt(3, Math.max(newDevice.getStatus(), 0));
                    addDevice.setString(4, newDevice.getIP());
                    addDevice.setString(5, String.valueOf(newDevice.getPort()));
                    addDevice.setString(6, newDevice.getDescription());
                    // An empty password is replaced by DEFAULT_PASSWORD in the new row.
                    addDevice.setString(7, newDevice.getPassword().isEmpty() ? DEFAULT_PASSWORD : newDevice.getPassword());
                    addDevice.setBoolean(8, newDevice.getDelivery());
                    addDevice.setString(9, newDevice.get_interface());
                    addDevice.setString(10, newDevice.getEncapsulation());
                    addDevice.setString(11, newDevice.getServerAddress());
                    addDevice.setBoolean(12, newDevice.getCallback());
                    addDevice.executeUpdate();

                    addDeviceReportEntry(0, newDevice);
                } else {
                    editDevAddress.setString(1, newDevice.getIP());
                    editDevAddress.setString(2, String.valueOf(newDevice.getPort()));
                    editDevAddress.setString(3, newDevice.get_interface());
                    editDevAddress.setString(4, newDevice.getPassword());
                    editDevAddress.setInt(5, newDevice.getChannel());
                    editDevAddress.setString(6, newDevice.getImei());
                    editDevAddress.executeUpdate();

                    addDeviceReportEntry(2, newDevice);
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addDevice finished", true);
    }

    /*
     * IMEI -> id последней GPRS-сессии в таблице sessions
     */
    private static final Map<String, Integer> lastSession = new HashMap<>();
    /**
     * Opens a session row for a GPRS connection and remembers its generated id per imei for the
     * matching disconnect.
     */
    protected static void addGPRSConnectionEntry(String imei, int csq, int sim, String balance, long connTime) throws SQLException
    {
        Logger.logd("DB: addGPRSConnectionEntry1. Time - "+connTime, true);

        float b = -1f;
        // balance stays -1 when it is empty or not a number, and -1 is written as NULL; a parsed
        // value of exactly -1 is also written as NULL.
        if (!balance.isEmpty()) {
            try {
                b = Float.parseFloat(balance);
            } catch (NumberFormatException e) {
                Logger.log(e);
            }
        }

        for (int i = 0; i < 2; i++) {
            try (PreparedStatement addGprsConnectEntry = cn.prepareStatement("insert into sessions (conndate, imei, `csq`, sim, balance) values (?, ?, ?, ?, ?);", Statement.RETURN_GENERATED_KEYS)) {
                addGprsConnectEntry.setLong(1, connTime);
                addGprsConnectEntry.setString(2, imei);
                addGprsConnectEntry.setInt(3, csq);
                addGprsConnectEntry.setInt(4, sim);
                if (b == -1F) {
                    addGprsConnectEntry.setNull(5, Types.FLOAT);
                } else {
                    addGprsConnectEntry.setFloat(5, b);
                }
                addGprsConnectEntry.executeUpdate();
                try (ResultSet rs = addGprsConnectEntry.getGeneratedKeys()) {
                    if (rs.next()) {
                        // The method is not synchronized, so lastSession is written under the
                        // class lock. A newer session for the same imei replaces the older id.
                        synchronized (DBHelper.class) {
                            lastSession.put(imei, rs.getInt(1));
                        }
                    }
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addGPRSConnectionEntry1 finished", true);
    }

    /**
     * Closes the last session opened for imei and records its traffic. Nothing is done without
     * traffic or a remembered session id. traffic entries 0, 1 and 2 go to traffic, trfin and
     * trfout.
     */
    protected static synchronized void addGPRSDisconnectionEntry(String imei, List<Integer> traffic, long disconnectionDate, boolean batch) throws SQLException {
        if (traffic == null || lastSession.get(imei) == null) {
            return;
        }
        Logger.logd("DB: addGPRSConnectionEntry2 - IMEI: " + imei, true);
        for (int i = 0; i < 2; i++) {
            try {
                addGprsDisconnectEntry.setInt(1, traffic.get(0));
                addGprsDisconnectEntry.setInt(2, traffic.get(1));
                addGprsDisconnectEntry.setInt(3, traffic.get(2));
                addGprsDisconnectEntry.setLong(4, disconnectionDate);
                addGprsDisconnectEntry.setInt(5, lastSession.get(imei));

                // In batch mode the row is only queued; executeBatchDisconnect sends it.
                if (!batch) {
                    addGprsDisconnectEntry.executeUpdate();
                } else {
                    addGprsDisconnectEntry.addBatch();
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }

            break;
        }
        Logger.logd("DB: addGPRSConnectionEntry2 finished - IMEI: " + imei, true);
    }

    /**
     * An ArrayIndexOutOfBoundsException from executeBatch is logged and swallowed. An SQLException
     * triggers a reconnect and is rethrown without a retry.
     */
    protected static synchronized void executeBatchDisconnect() throws SQLException {
        Logger.logd("DB: executeBatchDisconnect", true);
        try {
            addGprsDisconnectEntry.executeBatch();
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.log(e);
        } catch (SQLException ex) {
            Logger.log(ex);
            reconnect(conParams);
            throw ex;
        }
        Logger.logd("DB: executeBatchDisconnect finished", true);
    }

    protected static synchronized void flushGPRSStats() throws SQLException {
        Logger.logd("DB: flushGPRSStats", true);
        // Closes the session of every online channel, recording its traffic so far with the
        // current time, then sends all rows as one batch.
        if (NIOServer.imeiOnline != null && NIOServer.traffic != null) {
            for (int i = 0; i < 2; i++) {
                try {
                    for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
                        String imei = entry.getValue();
                        // A channel with no traffic entry, or an imei with no remembered session
                        // id, adds no row.
                        addGPRSDisconnectionEntry(imei, NIOServer.traffic.get(entry.getKey()), NIOServer.currentTimeMillis(), true);
                    }
                    executeBatchDisconnect();
                    break;
                } catch (SQLException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        }
        Logger.logd("DB: flushGPRSStats finished", true);
    }

    /**
     * Logs a settings result as a command row with command_id 25. The answer holds 'description:',
     * the description and 'result:<n>', converted by HexConverter.convertCP1251, and both dates
     * get the current time. A null imei is ignored.
     */
    public static synchronized void addSettingsEntry(String imei, String description, int result) throws SQLException {
        if (imei == null) {
            return;
        }
        Logger.logd("DB: addSettingsEntry", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement(
                    "insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, imei);
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", description, "result:" + result)));
                prep.setInt(5, 25);
                prep.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addSettingsEntry finished", true);
    }

    /**
     * Uses the same row layout as addSettingsEntry, with command_id 24.
     */
    public static synchronized void addUpdateFirmwareEntry(String imei, String description, int result) throws SQLException {
        Logger.logd("DB: addUpdateFirmwareEntry: "+description, true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement(
                    "insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, imei);
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", description, "result:" + result)));
                prep.setInt(5, 24);
                prep.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addUpdateFirmwareEntry finished", true);
    }

    /**
     * Uses the same row layout with command_id 23 and the device's imei; a null device is ignored.
     */
    public static synchronized void addSMSEntry(Device dev, String description, int result) throws SQLException {
        if (dev == null) {
            return;
        }
        Logger.logd("DB: addSMSEntry", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement(
                    "insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", description, "result:" + result)));
                prep.setInt(5, 23);
                prep.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addSMSEntry finished", true);
    }

    /**
     * Uses the same row layout with command_id 22; a null device is ignored.
     */
    public static synchronized void addCallEntry(Device dev, String description, int result) throws SQLException {
        if (dev == null) {
            return;
        }
        Logger.logd("DB: addCallEntry", true);

        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement(
                    "insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", description, "result:" + result)));
                prep.setInt(5, 22);
                prep.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        Logger.logd("DB: addCallEntry finished", true);
    }


    /**
     * Turns each row into a list of size strings, reading NULL as an empty string. In put mode the
     * list becomes the device's entry under the imei at imeiIndex. Otherwise only the first row
     * per imei is used: a deviceHistory row (imeiIndex 3) whose third column is 1 queues the
     * device for deletion and drops its entry, and any other first row is appended to the existing
     * entry.
     */
    private static synchronized void putComputeCortege(Map<String, List<String>> devicesMap, ResultSet rs, Set<String> updated, int imeiIndex, int size, boolean put) throws SQLException {
        List<String> list = new ArrayList<>();
        long maxId = -1;
        while (rs.next()) {
            List<String> cortege = new ArrayList<>();
            for (int j = 1; j <= size; j++) {
                String value = rs.getString(j);
                cortege.add((value == null) ? "" : value);
            }
            if (put) {
                devicesMap.put(cortege.get(imeiIndex), cortege);
                maxId = Math.max(maxId, Long.parseLong(cortege.get(imeiIndex)));
            } else {
                try {
                    if (imeiIndex == 3 && !updated.contains(cortege.get(imeiIndex)) && Integer.parseInt(cortege.get(2)) == 1) {
                        list.add(cortege.get(imeiIndex));
                        devicesMap.remove(cortege.get(imeiIndex));
                    } else if (updated.add(cortege.get(imeiIndex))) {
                        // Long.parseLong runs before the merge, so an imei that is not a decimal
                        // long throws. The exception is caught below and the entry is left
                        // unchanged.
                        maxId = Math.max(maxId, Long.parseLong(cortege.get(imeiIndex)));
                        devicesMap.computeIfPresent(cortege.get(imeiIndex), (key, value) -> {
                            value.addAll(cortege);
                            return value;
                        });
                    }
                } catch (NullPointerException | NumberFormatException ignored) {
                }
            }
        }

        // Deletions go in groups of at most 500 imeis, so 1200 queued imeis make calls with 500,
        // 500 and 200.
        for (int beginIndex = 0; beginIndex < list.size(); beginIndex += 500) {
            List<String> imeisSubList = list.subList(beginIndex, beginIndex + Math.min(list.size() - beginIndex, 500));
            removeDevices(String.join(",", imeisSubList));
        }
    }

    /**
     * Loads one row per imei from table. In put mode the key is the imei itself; otherwise it is
     * the highest id per imei, which picks the newest deviceHistory or sessions row. Each row is
     * fetched by its own query.
     */
    private static synchronized void getDevicesDataFromTable(Map<String, List<String>> devicesMap, String table, int imeiIndex, int size, boolean put) throws SQLException {
        Set<String> upd = new HashSet<>();
        String ind = put ? "imei" : "id";
        try (PreparedStatement maxPrep = DBHelper.cn.prepareStatement("SELECT MAX(" + ind + ") FROM " + table + " GROUP BY imei" +
                " ORDER BY imei;"); ResultSet rs = maxPrep.executeQuery()) {
            List<Long> list = new LinkedList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            for (long id : list) {
                try (PreparedStatement historyPrep = DBHelper.cn.prepareStatement("SELECT * FROM " + table + " WHERE " + ind + " = " + id + ";");
                        ResultSet rsHistory = historyPrep.executeQuery()) {
                    if (rsHistory.next()) {
                        // Steps back before the first row so that putComputeCortege's loop reads
                        // it too.
                        rsHistory.previous();
                        putComputeCortege(devicesMap, rsHistory, upd, imeiIndex, size, put);
                    } else {
                        // An empty result stops the whole pass over this table, so imeis after it
                        // are not read.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the device list from the database. devices rows give 12 columns keyed by imei, the
     * newest deviceHistory row adds 14, and the newest sessions row adds 11. Devices flagged for
     * removal by their history are deleted along the way.
     */
    public static synchronized List<Device> getDevices() throws SQLException {
        Map<String, List<String>> devicesMap = new HashMap<>();

        Logger.logd("DB: getDevices", true);
        for (int i = 0; i < 2; i++) {
            try {

                Logger.log("D");
                getDevicesDataFromTable(devicesMap, "devices", 0, devicesCountColumn, true);
                Logger.log("DH");
                getDevicesDataFromTable(devicesMap, "deviceHistory", 3, 14, false);
                Logger.log("S");
                getDevicesDataFromTable(devicesMap, "sessions", 9, 11, false);
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }

        Logger.logd("DB: getDevices finished", true);
        // A device with history but no session holds 12 + 14 = 26 values. A padded copy gets 11
        // default session values, some copied from entries 13, 0 and 1, to reach 37.
        List<List<String>> list = devicesMap.values().stream()
                .filter(strings -> strings.size() == devicesCountColumn + 14)
                .map(strings -> Stream.concat(strings.stream(), Arrays.stream(new String[]{"0", strings.get(13), "0",
                        "", "1", strings.get(13), "0", "0", "0", strings.get(0), strings.get(1)})).collect(Collectors.toList()))
                .collect(Collectors.toList());

        // Only lists of exactly 37 values become Device objects; the unpadded 26-value originals
        // and devices without history are left out here.
        List<Device> devices = Stream.concat(list.stream(), devicesMap.values().stream())
                .filter(e -> e.size() == devicesCountColumn + 25)
                .map(Device::deviceFromCortege)
                .peek(d -> d.setGPIO(new ArrayList<>()))
                .collect(Collectors.toList());

        // Addresses are checked and repaired before the list is returned.
        return markErrorDevicesAddresses(devices);
    }

    /**
     * Checks every device's address against the configured rules, marks failures with status -2,
     * and tries to give them a usable address, saving the ones it can. Returns the same list it
     * was given, with devices changed in place.
     */
    private static synchronized List<Device> markErrorDevicesAddresses(List<Device> devices) {

        List<Pair<Integer, Integer>> coms = new ArrayList<>();
        try {
            // Usable COM pairs come from Com0Com.getComs, keeping pairs whose two numbers are both
            // at least rulesCom. If reading them fails, the list stays empty and every COM device
            // that reaches the pair check fails it.
            coms = Com0Com.getComs().stream().map(x -> new Pair<>(x[0], x[1]))
                    .filter(p -> p.getKey() >= WorkerThread.rulesCom)
                    .filter(p -> p.getValue() >= WorkerThread.rulesCom)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            Logger.log(e);
        }

        Set<String> addressInUse = new HashSet<>();
        Set<String> phonesInUse = new HashSet<>();
        List<Device> errorDevices = new ArrayList<>();

        // Devices are processed from highest status down, so when two share an address, the one
        // with the higher status keeps it and the later one is marked.
        for (Device device : devices.stream()
                .sorted(Comparator.comparingInt(Device::getStatus).reversed())
                .collect(Collectors.toList())) {

            // An address counts as taken from its first add; a second device with the same address
            // text is an error.
            boolean isAddressError = device.getIP() == null || device.getStatus() == -11
                    || !addressInUse.add(device.getAddress().toString());

            if (!isAddressError) {
                if (device.isIp()) {
                    isAddressError = !device.getIP().equals(WorkerThread.rulesIp);
                    isAddressError |= device.getPort() < WorkerThread.rulesPort1
                            || WorkerThread.rulesPort2 < device.getPort();
                } else {
                    // For a COM device, the number after the first three characters of the IP and
                    // the port must both lie in rulesCom..255 and form a known pair. 'COM12' with
                    // port 13 needs the pair (12, 13).
                    int port1 = Integer.parseInt(device.getIP().substring(3));
                    isAddressError = port1 < WorkerThread.rulesCom || 255 < port1;
                    isAddressError |= device.getPort() < WorkerThread.rulesCom || 255 < device.getPort();
                    isAddressError |= !coms.contains(new Pair<>(port1, device.getPort()));
                }
            }

            if (isAddressError) {
                // A COM device's port is set to -1 and every marked device gets rulesIp, so a COM
                // device always needs a new port in the next step.
                device.setStatus(-2);
                if (!device.isIp()) {
                    device.setPort(-1);
                }
                device.setIP(WorkerThread.rulesIp);
                errorDevices.add(device);
            }
        }
        Logger.log("Devices marked/all: " + errorDevices.size() + "/" + devices.size());

        try {
            // Asks for as many new addresses as there are marked devices, excluding blocked ports.
            LinkedList<Device.Address> addresses = getNewFreeIpAndPorts(errorDevices.size());
            boolean firstLog = true;
            for (Iterator<Device> it = errorDevices.listIterator(); it.hasNext();) {
                Device device = it.next();
                // Port 0 means no port. A port is kept when it is in range and its address on
                // rulesIp is still free, and that check also reserves the address.
                boolean deviceWithoutPort = device.getPort() == 0;
                boolean goodPort = WorkerThread.rulesPort1 <= device.getPort() && device.getPort() <= WorkerThread.rulesPort2 &&
                        addressInUse.add(device.getAddress().toString());
                if (deviceWithoutPort || !goodPort) {
                    Device.Address address = addresses.poll();
                    // When the pool runs out, the device keeps status -2 with port 0, and the
                    // message is logged once per call.
                    if (address == null) {
                        if (firstLog) {
                            NIOServer.startLogLine(36, language[36]);
                            firstLog = false;
                        }
                        device.setPort(0);
                        continue;
                    } else {
                        device.setIP(address.ip);
                        device.setPort(address.port);
                    }
                }
                // Only devices that had no port, or could keep theirs, are saved with status 0 and
                // removed from the error list. A device that got a new address because its old one
                // was bad keeps status -2, with the new address held in memory only; a COM device
                // marked above ends this way.
                if (deviceWithoutPort || goodPort) {
                    device.setStatus(0);
                    try {
                        editDeviceReportEntry(device, null);
                        it.remove();
                    } catch (Exception e) {
                        Logger.logd(e.getMessage(), true);
                        // A failed save puts the device back to status -2.
                        device.setStatus(-2);
                    }
                }
            }
        } catch (SQLException e) {
            Logger.log("Updating error address catch exception with DB: " + e.getMessage());
        }

        Logger.log("Devices error/all: " + errorDevices.size() + "/" + devices.size());
        return devices;
    }

    /**
     * ims is a comma-separated imei list inserted as is into each IN clause. Dependent rows in
     * sessions, commands and deviceHistory are deleted first and devices last. executeQuery
     * reports errors through its returned text, which is not checked here.
     */
    public static synchronized void removeDevices(String ims) throws SQLException {
        Logger.logd("DB: removeDevices", true);
        if (ims.isEmpty()) {
            return;
        }
        executeQuery("DELETE FROM sessions WHERE imei IN (" + ims + ");");

        executeQuery("DELETE FROM commands WHERE imei IN (" + ims + ");");

        executeQuery("DELETE FROM deviceHistory WHERE imei IN (" + ims + ");");

        executeQuery("DELETE FROM devices WHERE imei in (" + ims + ");");
        Logger.logd("DB: removeDevices finished", true);
    }

    /**
     * Sets every device with a positive state to 0, and closes open sessions with zero traffic and
     * a disconnect time equal to the connect time. The cache is refreshed only when asked.
     */
    protected static synchronized void setAllOffline(boolean needUpdateDeviceAfterSet) throws SQLException {
        Logger.logd("DB: setAllOffline", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("update devices set state=0 where state>0;");
                    PreparedStatement ps = cn.prepareStatement("update sessions set disdate=conndate, traffic=0 where disdate is NULL;")) {
                prep.execute();
                ps.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            break;
        }
        if (needUpdateDeviceAfterSet) {
            DispatcherCache.updateDevices();
        }
        Logger.logd("DB: setAllOffline finished", true);
    }

    /**
     * New mode returns 32 lowercase hex digits, zero-padded by the %032x format. Old mode returns
     * the 16 raw digest bytes decoded as UTF-8 text. Returns null only if MD5 is unavailable.
     */
    public static synchronized String md5(String value, boolean oldmode) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (oldmode) {
                return new String(md.digest(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            }
            md.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            value = String.format("%032x", new BigInteger(1, digest));
            return value;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
        }
        return null;
    }
    /*
     *   Пользователь: имя, MD5 пароля, уровень доступа и права (Y/N):
     *   enc_com mod_modem_set update_set add_delete_modem mod_modem_des firm_upgrade mod_warn_set
     */

    protected static synchronized void addUser(String name, String password, int access, List<String> rights) throws SQLException {
        // New users are stored with the new-mode hash only.
        Logger.logd("DB: addUser", true);
        password = md5(password, false);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = DBHelper.cn.prepareStatement(
                    "insert into users (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade,mod_warn_set) values "
                            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                prep.setString(1, name);
                prep.setString(2, password);
                prep.setString(3, "" + access);
                // Parameters 4..10 take rights 0..6. A right counts when its first character is
                // 'Y', and missing entries count as 'N', so rights ['Y', 'N', 'Y'] sets enc_com
                // and update_set and clears the other five.
                for (int j = 4; j <= 10; j++) {
                    String right = j >= rights.size() + 4 ? "N" : rights.get(j - 4);
                    prep.setBoolean(j, right.charAt(0) == 'Y');
                }
                prep.executeUpdate();
                Logger.logd("DB: addUser finished", true);
            } catch (SQLException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                }
                throw ex;
            }
            // Reached after the first successful insert; a retry follows only a failure that was
            // reconnected.
            return;
        }
        Logger.logd("DB: addUser finished", true);
    }

    public static synchronized boolean checkUser(String name, String password) {
        Logger.logd("DB: checkUser", true);
        String hexPass = md5(password, false);
        try {
            boolean answer = false;
            // the hash may be stored in the new or the old format
            for (int i = 0; i < 3; i++) {
                try {
                    checkUser.setString(1, name);
                    checkUser.setString(2, hexPass);
                    try (ResultSet rs = checkUser.executeQuery()) {
                        // All three passes run a query. After a miss, the old-mode hash is used in
                        // later passes, and the last pass decides: if the new hash fails and the
                        // old one matches, the passes give false, true, true and the result is
                        // true. A stored new hash matches on all three.
                        answer = (rs != null && rs.next());
                        if (!answer) {
                            hexPass = md5(password, true);
                        }
                    }
                } catch (SQLException ex) {
                    Logger.log(ex);
                    // Only a failure in the first pass may reconnect; the loop then moves on to
                    // the next pass instead of repeating the first.
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                }
            }
            Logger.logd("DB: checkUser finished", true);
            return answer;
        } catch (SQLException e) {
            Logger.log(e);
        }
        Logger.logd("DB: checkUser finished", true);
        return false;
    }

    /**
     * Names of the users currently online; getOfflineUserName also locks on the set itself.
     */
    public final static Set<String> names = new HashSet<>();

    /**
     * With setOnline, the name is registered and returned, or null is returned when it is already
     * online. Without it, the name is returned only if no one with that name is online.
     */
    public static synchronized String getOfflineUserName(String user, boolean setOnline) {
        synchronized (names) {
            if (setOnline) {
                return names.add(user) ? user : null;
            } else {
                return names.contains(user) ? null : user;
            }
        }
    }

    /**
     * Compares String.hashCode, widened to long, against hash and returns the first match in set
     * order; two names with equal hash codes cannot be told apart.
     */
    public static synchronized String getUserByHash(long hash) {
        for (String entry : names) {
            if (entry.hashCode() == hash) {
                return entry;
            }
        }
        return null;
    }

    public static synchronized void unregister(String name) {
        if (name != null) {
            names.remove(name);
        }
    }

    /**
     * True when users has no rows; an SQL error that persists gives false.
     */
    protected static synchronized boolean isUsersEmpty() {
        Logger.logd("DB: isUsersEmpty", true);
        try {
            for (int i = 0; i < 2; i++) {
                try (Statement stat = DBHelper.cn.createStatement(); ResultSet rs = stat.executeQuery("select * from users;")) {
                    Logger.logd("DB: isUsersEmpty finished", true);
                    return (rs == null || !rs.next());
                } catch (SQLException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        Logger.logd("DB: isUsersEmpty finished", true);
        return false;
    }

    /**
     * Returns the access column of the named user, or -1 when the user is unknown or the query
     * keeps failing.
     */
    public static synchronized int getUserAccess(String name) {
        Logger.logd("DB: getUserAccess", true);
        try {
            for (int i = 0; i < 2; i++) {
                try {
                    getUserAccess.setString(1, name);
                    try (ResultSet rs = getUserAccess.executeQuery()) {
                        Logger.logd("DB: getUserAccess finished", true);
                        if (rs != null && rs.next()) {
                            return rs.getInt(1);
                        } else {
                            return -1;
                        }
                    }
                } catch (SQLException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    }
                    throw ex;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }

        Logger.logd("DB: getUserAccess finished", true);
        return -1;
    }

    /**
     * Runs free SQL text and encodes the outcome as a string: 'ERROR', 'NONE', 'PACKETTOOBIG~~',
     * 'OK', 'id:' with generated keys, or a SELECT table. The text must end with ';' and contain a
     * space; the word before the first space selects the SELECT path.
     */
    public static synchronized String executeQuery(String query) {
        if (!query.endsWith(";")) {
            return "ERROR";
        }
        String typeQuery = query.substring(0, query.indexOf((byte) ' '));

        // '###;' marks a semicolon that does not count as a separator; more than one remaining
        // piece makes a batch. 'UPDATE a SET x=1;UPDATE b SET y=2;' is a batch, while 'x###;y'
        // inside one statement stays one statement and is sent as 'x;y' once the '###' markers are
        // removed.
        boolean isBatch = query.replaceAll("###;", "").split(";").length > 1;

        query = query.replaceAll("###", "");
        StringBuilder answer = new StringBuilder();

        try {
            if (isBatch) {
                // A batch runs as one multi-statement text, which allowMultiQueries permits, and
                // answers 'OK'.
                try (PreparedStatement prep = cn.prepareStatement(query)) {
                    prep.executeUpdate();
                    answer = new StringBuilder("OK");
                }
            } else {
                if (typeQuery.equalsIgnoreCase("SELECT")) {
                    try (PreparedStatement prep = cn.prepareStatement(query); ResultSet rs = prep.executeQuery()) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int columnCount = rsmd.getColumnCount();
                        // The row count is taken by jumping to the last row. No rows gives 'NONE',
                        // and more than NIOServer.maxRow rows gives 'PACKETTOOBIG~~'.
                        rs.last();
                        int rowCount = rs.getRow();
                        if (rowCount == 0) {
                            return "NONE";
                        } else if (rowCount>NIOServer.maxRow) {
                            return "PACKETTOOBIG~~";
                        }
                        for (boolean hasNext = rs.first(); hasNext; hasNext = rs.next()) {
                            for (int index = 1; index <= columnCount; index++) {
                                String value = rs.getString(index);
                                try {
                                    // Columns whose label contains 'answer' are decoded from their
                                    // bytes as Cp1251. A NULL value keeps getString's null, which
                                    // is appended as 'null'.
                                    if (rsmd.getColumnLabel(index).contains("answer")) {
                                        value = new String(rs.getBytes(index), Charset.forName("Cp1251"));
                                        Logger.log("ISO: " + value + " " + HexConverter.bytesToHex(rs.getBytes(index)));
                                    }
                                } catch (NullPointerException ignored) {
                                }
                                // Values are joined by '###', and each row ends with '%%%'.
                                answer.append(value).append((index == columnCount) ? "%%%" : "###");
                            }
                        }
                        StringBuilder prefix = new StringBuilder();
                        for (int index = 1; index <= columnCount; index++) {
                            prefix.append(rsmd.getColumnLabel(index)).append((index == columnCount) ? ":" : "###");
                        }
                        // A header of column labels, joined by '###' and ended by ':', goes in
                        // front. Columns id and name with rows (1, a) and (2, b) give
                        // 'id###name:1###a%%%2###b%%%'.
                        answer.insert(0, prefix);
                    }
                } else {
                    // Other statements answer 'id:' followed by each generated key and '%%%', for
                    // example 'id:57%%%', or just 'id:' when there are no keys.
                    try (PreparedStatement prep = cn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                        prep.executeUpdate();
                        try (ResultSet rs = prep.getGeneratedKeys()) {
                            answer = new StringBuilder("id:");
                            while (rs != null && rs.next()) {
                                answer.append(rs.getString(1)).append("%%%");
                            }
                        }
                    }
                }
            }
        } catch (PacketTooBigException | OutOfMemoryError ex) {
            // Oversized results reconnect and answer 'PACKETTOOBIG~~'. Syntax errors answer
            // 'ERROR' without reconnecting. Other SQL errors reconnect and answer 'PACKETTOOBIG~~'
            // when the message mentions Java heap space, otherwise 'ERROR'.
            Logger.log(ex);
            Logger.log("Reconnect");
            reconnect(conParams);
            return "PACKETTOOBIG~~";
        } catch (SQLSyntaxErrorException ex) {
            Logger.log(ex);
            return "ERROR";
        } catch (SQLException e) {
            Logger.log(e);
            Logger.log("Reconnect");
            reconnect(conParams);
            return (e.getMessage().contains("Java heap space")) ? "PACKETTOOBIG~~" : "ERROR";
        }
        return answer.toString();
    }

    /**
     * Закрытие текущего соединения с БД
     */
    protected static synchronized void close() {
        // Closing the connection also releases the prepared statements created on it; an error
        // while closing is only logged.
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }
}
