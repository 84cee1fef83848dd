package gui;

import gui.ConfigurationFrame;
import gui.ErrorDialog;
import gui.RememberMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;

import utils.ComPair;
import utils.Logger;

/**
 * Class for work with connect and data in mySQL DB
 */
public class DBHelper {
    /**
     * Connection for MySQL DB
     */
    private static Connection cn;
    /**
     * Keep history of commands to device for defHistDays days
     */
    public static int defHistDays = 7;
    /**
     * Keep last ended sessions for defSessDays days
     */
    public static int defSessDays = 7;

    /**
     * Connection parameters, connected to DB now
     */
    private static String[] conParams;

    /**
     * Connect to mySQL DB
     *
     * @param host IP address of MySQL DB
     * @param port port number of MySQL DB
     * @param user user login, using for connecting to MySQL DB
     * @param password user password, using for connecting to MySQL DB
     * @param log enable logging for some actions
     * @throws SQLException if some errors occurred in MySQL connection (connect refused, DB not found, login incorrect, password incorrect...)
     * @throws IOException if cannot read src/DB/mydb.sql for creating mySQL DB
     */
    public static void connectMySqlDb(String host, String port, String user, String password, boolean log) throws SQLException, IOException {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
        }
        conParams = new String[]{host, port, user, password};
        try {
            String conn = "jdbc:mysql://" + host + ":" + port + "/?user=" + user + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false";
            cn = DriverManager.getConnection(conn);
        } catch (SQLInvalidAuthorizationSpecException ex) {
            if (log) {
                new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[129] + " " + ConfigurationFrame.language[131], ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
            }
            cn = null;
            return;
        } catch (SQLException ex) {
            if (log) {
                new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[129] + " " + ConfigurationFrame.language[130] + " " + ConfigurationFrame.language[131], ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
            }
            cn = null;
            return;
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(new File("src/DB/mydb.sql")), StandardCharsets.UTF_8))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(line.trim());
                }
                catch (Exception e){
                    if (log) {
                        Logger.log(e);
                    }
                }
            }
        }
        cn.close();
        try {
            cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver4?user=" + user + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false");
            try {
                if (isUsersEmpty()) {
                    String[] access_set = new String[7];
                    addUser("admin", "5492", 0, access_set);
                }
            } catch (SQLException e) {
                if (log) {
                    Logger.log(e);
                }
            }
        } catch (SQLInvalidAuthorizationSpecException ex) {
            if (log) {
                new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[129] + ConfigurationFrame.language[131], ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        } catch (SQLSyntaxErrorException ex) {
            if (log) {
                new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[134], ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        } catch (SQLException ex) {
            if (log) {
                new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[129] + ConfigurationFrame.language[130], ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        }
    }

    /**
     * Reconnection to mySQL DB
     *
     * @param db connect parameters: IP address, port number, login and password
     * @return true if success reconnection
     */
    private static boolean reconnect(String[] db) {
        if (db != null && db.length >= 4) {
            conParams = db;
            close();
            try {
                connectMySqlDb(db[0], db[1], db[2], db[3], false);
                return isConnected();
            } catch (SQLException | IOException e) {
                Logger.log(e);
            }
        }
        return false;
    }

    /**
     * Enable work disabled MySQL EVENTs
     *
     * @return true if the scheduler was off and has been turned on
     * @throws SQLException if cannot execute request for on events
     */
    public static boolean turnOnSchedulerIfOff() throws SQLException {
        boolean isOn = false;
        Logger.log("TurnOn start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement();
                 ResultSet rs = stat.executeQuery("SHOW GLOBAL VARIABLES LIKE 'event_scheduler';");
                 Statement stat2 = cn.createStatement()) {
                if (rs.next()) {
                    isOn = rs.getString("Value").equalsIgnoreCase("on") || rs.getString("Value").equals("1");
                }
                if (!isOn) {
                    stat2.executeQuery("SET GLOBAL event_scheduler = ON;");
                }
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i != 0 || !reconnect(conParams)) {
                    throw ex;
                }
            }
            catch (SQLSyntaxErrorException ex) {
                if (i != 0 || !failedFindingDB(ex)) {
                    throw ex;
                }
            }
        }
        Logger.log("TurnOn finish");
        return !isOn;
    }

    /**
     * Remove old commands from history, all commands older than days days will be removed.
     * Create MySQL EVENT for remove old commands, what will be execute one time per hour.
     *
     * @param days days number, for keeping command in history
     * @throws SQLException if was problem with create MySQL EVENT of working with server's mySQL DB
     */
    public static void updHistDays(int days) throws SQLException {
        Logger.log("updHistDays start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement()) {
                stat.execute("CREATE EVENT IF NOT EXISTS clear_commands_event ON SCHEDULE EVERY 1 HOUR STARTS '2014-01-01 00:00:01' ON COMPLETION PRESERVE DO call clear_commands(7);");
                stat.executeUpdate("ALTER EVENT clear_commands_event DO call clear_commands(" + days + ");");
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i != 0 || !reconnect(conParams)) {
                    throw ex;
                }
            }
            catch (SQLSyntaxErrorException ex) {
                if (i != 0 || !failedFindingDB(ex)) {
                    throw ex;
                }
            }
        }
        Logger.log("updHistDays finish");
    }

    /**
     * Remove old sessions from history, all sessions older than days days will be removed.
     * Create MySQL EVENT for remove old sessions, what will be execute one time per hour.
     *
     * @param days days number, for keeping sessions in history
     * @throws SQLException if was problem with create MySQL EVENT of working with server's mySQL DB
     */
    public static void updSessDays(int days) throws SQLException {
        Logger.log("updSessDays start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement()) {
                stat.execute("CREATE EVENT IF NOT EXISTS clear_sessions_event ON SCHEDULE EVERY 1 HOUR STARTS '2014-01-01 00:00:01' ON COMPLETION PRESERVE DO call clear_sessions(7);");
                stat.executeUpdate("ALTER EVENT clear_sessions_event DO call clear_sessions(" + days + ");");
                break;
            }
            catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i != 0 || !reconnect(conParams)) {
                    throw ex;
                }
            }
            catch (SQLSyntaxErrorException ex) {
                if (i != 0 || !failedFindingDB(ex)) {
                    throw ex;
                }
            }
        }
        Logger.log("updSessDays finish");
    }

    /**
     * Parse int number from string. If don't any nmber -> function return -1
     *
     * @param s string for searching int number
     * @return int number from string or -1 if don't find int number
     */
    private static int parseInt(String s) {
        for (int i = 0; i < s.length(); i++) {
            int indStart = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            if (i != indStart) {
                return Integer.parseInt(s.substring(indStart, i));
            }
        }
        return -1;
    }

    /**
     * Mark used server COMs in list.
     * Result is written to parameter comes.
     *
     * @param comes list for mark used COMs to connect to device
     * @throws SQLException if have some problem with work to server's mySQL DB
     */
    public static void markBusyCOMs(ArrayList<ComPair> comes) throws SQLException {
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement();
                 ResultSet rs = stat.executeQuery("select IP, port from devices where IP LIKE 'COM%';")) {
                while (rs.next()) {
                    for (ComPair cc : comes) {
                        if (cc.com0 == parseInt(rs.getString(1))) {
                            cc.used = true;
                            break;
                        }
                    }
                }
                return;
            }
            catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i != 0 || !reconnect(conParams)) {
                    throw ex;
                }
            }
            catch (SQLSyntaxErrorException ex) {
                if (i != 0 || !failedFindingDB(ex)) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Return list of server's users
     *
     * @return ArrayList of string arrays, where string arrays are name, password, access, enc_com, mod_modem_set,
     * update_set, add_delete_modem, mod_modem_des, firm_upgrade, mod_warn_set (i = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9])
     */
    public static ArrayList<String[]> getUsers() {
        ArrayList<String[]> res = new ArrayList<>();
        try {
            for (int i = 0; i < 2; i++) {
                try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("select * from users;")) {
                    res.clear();
                    if (rs != null && rs.next()) {
                        do {
                            String[] user = new String[10];
                            user[0] = rs.getString("name");
                            user[1] = rs.getString("password");
                            user[2] = rs.getString("access");
                            user[3] = rs.getString("enc_com");
                            user[4] = rs.getString("mod_modem_set");
                            user[5] = rs.getString("update_set");
                            user[6] = rs.getString("add_delete_modem");
                            user[7] = rs.getString("mod_modem_des");
                            user[8] = rs.getString("firm_upgrade");
                            user[9] = rs.getString("mod_warn_set");
                            res.add(user);
                        } while (rs.next());
                    }
                    return res;
                }
                catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                }
                catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        }
        catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        }
        catch (SQLException e) {
            Logger.log(e);
        }
        return res;
    }

    /**
     * MD5 encoding function, that can work in 2 modes: return hex string or raw digest bytes as string
     *
     * @param value string for encoding
     * @param oldmode if true, raw digest bytes are returned as string
     * @return encoded string
     */
    public static String md5(String value, boolean oldmode) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            if (oldmode){
                return new String(md.digest(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            }
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            md.update(data);
            value = String.format("%032x", new BigInteger(1, md.digest()));
            return value;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
            return null;
        }
    }


    /**
     * Adding new user to server's DB
     *
     * @param name user login
     * @param password user password
     * @param access user access
     * @param access_set user access set when user is advanced
     * @return true if success adding
     * @throws SQLException If was problems with work with server's mySQL DB
     */
    public static boolean addUser(String name, String password, int access, String[] access_set) throws SQLException {
        password = md5(password, false);
        PreparedStatement prep = null;
        try {
            prep = cn.prepareStatement("insert into users (name, password, access) values (?, ?, ?)");
            prep.setString(1, name);
            prep.setString(2, password);
            prep.setString(3, "" + access);
            prep.addBatch();
            prep.executeBatch();
            prep.close();
            String query;
            if (access == 0) {
                query = "update users set enc_com = '1',mod_modem_set = '1',update_set = '1',add_delete_modem = '1',mod_modem_des = '1',firm_upgrade = '1',mod_warn_set = '1' where name = ?";
                prep = cn.prepareStatement(query);
                prep.setString(1, name);
            } else if (access == 1) {
                query = "update users set enc_com = ?,mod_modem_set = ?,update_set = ?,add_delete_modem = ?,mod_modem_des = ?,firm_upgrade = ?,mod_warn_set = ? where name = ?";
                prep = cn.prepareStatement(query);
                prep.setBoolean(1, access_set[0].startsWith("Y"));
                prep.setBoolean(2, access_set[1].startsWith("Y"));
                prep.setBoolean(3, access_set[2].startsWith("Y"));
                prep.setBoolean(4, access_set[3].startsWith("Y"));
                prep.setBoolean(5, access_set[4].startsWith("Y"));
                prep.setBoolean(6, access_set[5].startsWith("Y"));
                prep.setBoolean(7, access_set[6].startsWith("Y"));
                prep.setString(8, name);
            }
            prep.addBatch();
            prep.executeBatch();
            return true;
        }
        catch (SQLNonTransientConnectionException ex) {
            Logger.log(ex);
            if (!reconnect(conParams)) {
                return false;
            }
            throw ex;
        }
        catch (SQLSyntaxErrorException ex) {
            if (!failedFindingDB(ex)) {
                throw ex;
            }
        }
        finally {
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException | NullPointerException e) {
                Logger.log(e);
            }
        }
        return false;
    }

    /**
     * Changing user's password, access and access set
     *
     * @param name user login
     * @param password user password
     * @param access user access
     * @param access_set user access set when user is advanced
     */
    public static void editUser(String name, String password, int access, String[] access_set) {
        String passInDB = getHashedPassword(name);
        if (passInDB == null || !passInDB.equals(password)) {
            password = md5(password, false);
        }
        try (PreparedStatement prep =
                     cn.prepareStatement("update users set password=?, access=?," +
                             "enc_com = ?,mod_modem_set = ?,update_set = ?, " +
                             "add_delete_modem = ?,mod_modem_des = ?,firm_upgrade = ?,mod_warn_set = ? where name=?;")
        ) {
            prep.setString(1, password);
            prep.setInt(2, access);
            prep.setBoolean(3, access_set[0].startsWith("Y"));
            prep.setBoolean(4, access_set[1].startsWith("Y"));
            prep.setBoolean(5, access_set[2].startsWith("Y"));
            prep.setBoolean(6, access_set[3].startsWith("Y"));
            prep.setBoolean(7, access_set[4].startsWith("Y"));
            prep.setBoolean(8, access_set[5].startsWith("Y"));
            prep.setBoolean(9, access_set[6].startsWith("Y"));
            prep.setString(10, name);
            prep.execute();
        } catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * MD5 hash value for user's password
     *
     * @param name user login
     * @return MD5 hash for user's password
     */
    public static String getHashedPassword(String name) {
        String pass = null;
        try {
            for (int i = 0; i < 2; i++) {
                try (PreparedStatement stat = cn.prepareStatement("select password from users where name=?;")) {
                    stat.setString(1, name);
                    ResultSet rs = stat.executeQuery();
                    if (rs != null && rs.next()) {
                        pass = rs.getString("password");
                    }
                    return pass;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        }
        catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        }
        catch (SQLException e) {
            Logger.log(e);
        }
        return pass;
    }

    /**
     * Remove user from DB
     *
     * @param name user login
     */
    public static void deleteUser(String name) {
        try {
            for (int i = 0; i < 2; i++) {
                try (PreparedStatement prep = cn.prepareStatement("DELETE FROM users where name=?;")) {
                    prep.setString(1, name);
                    prep.execute();
                    return;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        }
        catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        }
        catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * Check user login and password; the old raw MD5 form of the password is tried as a fallback
     *
     * @param name user login
     * @param password user password
     * @return true if user with such login and password exists
     * @throws SQLException if there is no connection to mySQL DB
     */
    public static boolean checkUser(String name, String password) throws SQLException{
        reconnect(conParams);
        if (!isConnected() && !failedFindingDB()){
            return false;
        }
        if (cn == null){
            throw new SQLException("NO Connect");
        }
        String hexPass = md5(password, false);
        try (PreparedStatement stat = cn.prepareStatement("select * from users where name=? AND password=?;")){
            boolean answer = false;
            for(int i = 0; i < 2; i++){
                stat.setString(1, name);
                stat.setString(2, hexPass);
                try (ResultSet rs = stat.executeQuery()) {
                    answer = rs != null && rs.next();
                }
                catch (SQLNonTransientConnectionException ex){
                    Logger.log(ex);
                    if (i != 0 || !reconnect(conParams)){
                        throw ex;
                    }
                }
                catch (SQLSyntaxErrorException ex){
                    if (i == 0){
                        failedFindingDB(ex);
                    }
                }
                if (!answer){
                    hexPass = md5(password, true);
                }
            }
            return answer;
        }
        catch (SQLSyntaxErrorException ex){
            failedFindingDB(ex);
            return false;
        }
        catch (SQLException e){
            Logger.log(e);
            reconnect(conParams);
            return false;
        }
    }

    /**
     * If server's mySQL DB haven't any user in user's table -> return true, else return false
     *
     * @return true if in mySQL table users don't have any data
     */
    public static boolean isUsersEmpty() {
        try {
            for (int i = 0; i < 2; i++) {
                try (Statement stat = cn.createStatement();
                     ResultSet rs = stat.executeQuery("select * from users;")) {
                    return rs == null || !rs.next();
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        }
        catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        }
        catch (SQLException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Safe close connection to mySQL DB
     */
    public static void close() {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Looking for mySQL DB and return answer - true if find and connect, false - otherwise
     *
     * @return true if success find and connected to mySQL DB
     */
    private static boolean failedFindingDB() {
        boolean con = reconnect(conParams);
        if (!con) {
            new RememberMessageDialog().centerShow(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[132], ConfigurationFrame.language[22]);
        }
        return con;
    }

    /**
     * Looking for data base and return answer - true if find and connect, false - otherwise
     *
     * @param ex SQLSyntaxErrorException when connect to mySQL process occurred
     * @return true if success find and connected to mySQL DB
     */
    private static boolean failedFindingDB(SQLSyntaxErrorException ex) {
        Logger.log(ex);
        Logger.log("SQLException: " + ex.getMessage());
        Logger.log("SQLState: " + ex.getSQLState());
        Logger.log("VendorError: " + ex.getErrorCode());
        return failedFindingDB();
    }

    /**
     * If connection is opened, return true
     *
     * @return true if connection is opened
     */

    public static boolean isConnected() {
        boolean isConnected = false;
        try {
            if (cn != null && !cn.isClosed()) {
                try (PreparedStatement ignored = cn.prepareStatement("select 1 from users;")) {
                    isConnected = true;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        return isConnected;
    }

}
