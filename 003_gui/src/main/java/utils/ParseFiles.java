/*
 * Keeps the program's settings in small files. General and server options are key=value property
 * files; the .ini files hold one value per line, read and written by position, so a value's
 * meaning depends on its line. Almost every accessor first resolves the data folder through
 * getServerAppDir, which on Windows also creates that folder and its config, lang and temp
 * subfolders on each call. Most failures are logged through Logger and turned into a fallback such
 * as null, false, "" or built-in defaults instead of being thrown. A one-time import moves older
 * files from paths relative to the working directory into the data folder.
 */
package utils;

import gui.Tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Reads and writes the settings files. Every path sits under the data folder from getServerAppDir:
 * ALLUSERSPROFILE on Windows, the server's /etc/iRZ_Server_4/ elsewhere.
 */
public class ParseFiles {
    /**
     * Text form of Long.MAX_VALUE, used twice in the default warning settings.
     */
    private static final String maxValueText = String.valueOf(Long.MAX_VALUE);

    /**
     * Loads the whole config\config.properties file on each call. Returns the value for the key,
     * or null when the key is absent or the file cannot be read.
     */
    public static String getSetting(String set) {
        Properties prop = new Properties();
        try (InputStream istream = new FileInputStream(getServerAppDir() + "config\\config.properties")) {
            prop.load(istream);
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return prop.getProperty(set);
    }

    /**
     * Read-modify-write: loads the current properties, changes one key and rewrites the whole
     * file. A missing file is logged and treated as empty, so the new file then holds only this
     * key. Properties.store adds a timestamp comment and does not keep earlier comments or key
     * order.
     */
    public static void rememberSetting(String set, String value) {
        Properties prop = new Properties();
        try {
            try (InputStream istream = new FileInputStream(getServerAppDir() + "config\\config.properties")) {
                prop.load(istream);
            } catch (FileNotFoundException ex) {
                Logger.log(ex);
            }
            try (OutputStream output = new FileOutputStream(getServerAppDir() + "config\\config.properties")) {
                prop.setProperty(set, value);
                prop.store(output, null);
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Reads Windows environment variables. Example: a 32-bit JVM on 64-bit Windows sees
     * PROCESSOR_ARCHITECTURE "x86" but PROCESSOR_ARCHITEW6432 "AMD64", so the second test gives
     * "64" and the method returns true.
     */
    public static boolean isServ64() {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

        String realArch = arch.endsWith("64")
                || wow64Arch != null && wow64Arch.endsWith("64")
                ? "64" : "32";

        Logger.log("OS - " + realArch + "Bit");
        return realArch.equals("64");
    }

    /**
     * The stored flag is inverted: true writes "0" and false writes "1", and openSocketsOnStart
     * reads it back the same way.
     */
    public static void rememberSocketsOnStart(boolean onStart) {
        String fileName = getServerAppDir() + "config\\sockets.ini";
        try (OutputStream os = new FileOutputStream(new File(fileName))) {
            os.write(onStart ? "0".getBytes() : "1".getBytes());
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * True only when the file content is exactly "0". A missing file or any other content,
     * including a trailing newline or space, gives false.
     */
    public static boolean openSocketsOnStart() {
        String fileName = getServerAppDir() + "config\\sockets.ini";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            return new String(b).equals("0");
        } catch (IOException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Returns host, port, name and password in that order, or null when the file holds fewer than
     * four lines. A missing file is first created with four default lines and then read like an
     * existing one.
     */
    public static String[] getDbParams() {
        String fileName = getServerAppDir() + "config\\db.ini";
        String[] res = new String[4]; // 0 - host; 1 - port; 2 - name; 3 - password
        int i = 0;
        File db = new File(fileName);
        if (db.exists()) {
            i = readParams(fileName, res, i);
        } else {
            try {
                db.createNewFile();
                try (FileWriter db_fw = new FileWriter(db)) {
                    db_fw.write("127.0.0.1\r\n3306\r\nadmin\r\n5492\r\n");
                }
                i = readParams(fileName, res, i);
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        // i counts the lines read. For example, a three-line file leaves i at 3, so the method
        // returns null rather than a partly filled array.
        if (i < res.length) return null;
        return res;
    }

    /**
     * Fills res from index i onward with trimmed lines until the file ends or the array is full,
     * then returns the next free index; extra lines are ignored. On a read error it returns the
     * count reached so far.
     */
    private static int readParams(String fileName, String[] res, int i) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            do {
                line = br.readLine();
                if (line != null) {
                    res[i] = line.trim();
                    i++;
                }
            }
            while (line != null && i < res.length);
        } catch (IOException e) {
            Logger.log(e);
        }
        return i;
    }

    /**
     * Overwrites db.ini with the four values, one per line, in the order getDbParams reads them
     * back.
     */
    public static void rememberDbParams(String host, String port, String user, String password) {
        rememberSettingsList("config\\db.ini", List.of(host, port, user, password));
    }

    /**
     * When version.ini does not exist yet, it is created holding the built-in value, which is then
     * read back. If the file already exists it is not read, and the built-in value is returned.
     */
    public static String getServerVersion() {
        String v = "4.0";
        String fileName = getServerAppDir() + "config\\version.ini";
        File version = new File(fileName);
        try {
            if (version.createNewFile()) {
                try (FileWriter version_fw = new FileWriter(version)) {
                    version_fw.write(v + "\r\n");
                }
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                    v = br.readLine();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }

        } catch (IOException ex) {
            Logger.log(ex);
        }
        return v;

    }

    /**
     * Reads config.properties in the data folder root, not in its config subfolder, and returns
     * true unless mode is "secondary". If the file cannot be read, it is written with mode=main
     * and true is returned; false comes only when that write also fails.
     */
    public static boolean getMainMode() {
        Properties prop = new Properties();
        try (InputStream istream = new FileInputStream(getServerAppDir() + "config.properties")) {
            prop.load(istream);
            return !prop.getProperty("mode").equals("secondary");
        } catch (IOException e) {
            Logger.log(e);
            prop.setProperty("mode", "main");
            try (OutputStream ostream = new FileOutputStream(getServerAppDir() + "config.properties")) {
                prop.store(ostream, null);
                return true;
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return false;
    }

    /**
     * Returns the five lines of ipport.ini in the order rememberRulesSettings writes them. A
     * missing file is first created with this machine's address twice followed by three fixed
     * numbers. A short file leaves null entries, and any I/O error gives null.
     */
    public static String[] getRules() {
        try {
            String[] s = new String[5];
            String fileName = getServerAppDir() + "config\\ipport.ini";

            Logger.log(fileName);
            File ports = new File(fileName);
            if (!ports.exists()) {
                ports.createNewFile();
                try (FileWriter ports_fw = new FileWriter(ports)) {
                    ports_fw.write(InetAddress.getLocalHost().getHostAddress() + "\r\n"
                            + InetAddress.getLocalHost().getHostAddress() + "\r\n" +
                            (36001) + "\r\n" +
                            (37000) + "\r\n" +
                            (40) + "\r\n");
                }
            }
            //noinspection ConstantConditions
            return getStrings(s, fileName);
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Reads exactly s.length lines into s. readLine returns null past the end, so a short file
     * leaves null entries instead of failing.
     */
    private static String[] getStrings(String[] s, String fileName) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            for (int i = 0; i < s.length; i++) {
                s[i] = br.readLine();
            }
        }
        return s;
    }

    /**
     * Returns the fifth rules line. Any failure is logged and gives "", including getRules
     * returning null, which requireNonNull turns into an exception.
     */
    public static String getComStart() {
        try {
            return Objects.requireNonNull(getRules())[4];
        } catch (Exception e) {
            Logger.log(e);
        }
        return "";
    }


    /**
     * Replaces the file under the data folder with one UTF-8 line per entry. PrintWriter does not
     * throw on write errors, so only a failure to open the file reaches the catch.
     */
    private static void rememberSettingsList(String fileName, List<String> list) {
        try {
            String filePath = getServerAppDir() + fileName;
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
                for (String s : list) {
                    pw.println(s);
                }
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    public static void rememberRulesSettings(String ip1, String ip2, String port1, String port2, String comStart) {
        rememberSettingsList("config\\ipport.ini", List.of(ip1, ip2, port1, port2, comStart));
    }

    /**
     * Enables file logging only when the first line of loggers.ini is "1" after trimming; the
     * result goes into the shared Tray.logToFile flag that Logger checks on every call. Also makes
     * sure the logs folder under the working directory exists, which Logger needs before it can
     * append. A missing file leaves the flag unchanged and returns false.
     */
    public static boolean initLogging() {
        String fileName2 = getServerAppDir() + "config\\loggers.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName2), StandardCharsets.UTF_8))
        ) {
            String log = br.readLine();
            Tray.logToFile = log != null && log.trim().equals("1");
            String logDirPath = System.getProperty("user.dir") + "\\logs\\";
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            return Tray.logToFile;
        } catch (IOException | NumberFormatException ex) {
            Logger.log(ex);
        }
        return false;
    }

    /**
     * The path is relative to the working directory, not the data folder, and the text is decoded
     * with the platform default charset. Returns "" when the file cannot be read.
     */
    public static String getLicenseText(String lang) {
        String fileName = "..\\license\\" + lang + ".ini";
        String result = "";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        } catch (IOException e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * The existence of license.ini is the only record that the license was accepted; licenseAsked
     * creates it empty.
     */
    public static boolean needAskLicense() {
        return !(new File(getServerAppDir() + "config\\license.ini")).exists();
    }

    public static void licenseAsked() {
        try {
            (new File(getServerAppDir() + "config\\license.ini")).createNewFile();
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns false on any system other than Windows. When the data folder does not exist yet, it
     * is created with its subfolders here, and an import is needed whenever the old
     * ..\ChannelServer file is present. Otherwise the imported.ini marker written at the end of
     * importWritables must also be absent.
     */
    public static boolean needImportWritables() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            return false;
        }
        String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server_4\\";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            return new File("..\\ChannelServer").exists();
        }
        return new File("..\\ChannelServer").exists() && !(new File(path + "imported.ini")).exists();
    }

    /**
     * Copies settings from the old locations into the data folder and removes some originals.
     * Errors in the config folder step are logged and the import continues. A missing
     * ..\ChannelServer makes copyFile throw to the caller before the marker is written, so
     * needImportWritables keeps reporting that an import is needed.
     */
    public static void importWritables() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server_4\\";
        File conf = new File("..\\config");
        try {
            if (conf.exists()) {
                FileUtils.copyDirectory(conf, new File(path + "config"));
                // These files are removed from the old config folder only; their copies in the
                // data folder remain.
                FileUtils.deleteQuietly(new File("..\\config\\com.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\license.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\ports.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\short.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\showCom.ini"));
                FileUtils.deleteQuietly(new File("..\\config\\ipport.ini"));
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        File lang = new File("lang\\selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang\\selected.ini"));
            FileUtils.deleteQuietly(lang);
        }
        File db = new File("..\\ChannelServer");
        FileUtils.copyFile(db, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(db);
        FileUtils.deleteQuietly(new File("remoteControl"));
        File prop = new File("..\\config.properties");
        if (prop.exists()) {
            // config.properties is copied, but the original is kept. Creating the marker
            // afterwards makes needImportWritables return false from then on.
            FileUtils.copyFile(prop, new File(path + "config.properties"));
        }
        (new File(path + "imported.ini")).createNewFile();
    }

    /**
     * mkdir creates only one level, so the data folder itself must exist first; existing
     * subfolders are left alone.
     */
    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server_4\\";
        Arrays.asList("config", "lang", "temp").stream().map(x -> new File(path + x)).forEach(f -> {
            if (!f.exists()) {
                f.mkdir();
            }
        });
    }

    /**
     * Every accessor calls this, so on Windows the folder checks and mkdir calls run on each
     * settings read or write.
     */
    public static String getServerAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\iRZ_Server_4\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            createWritableStructure();
            return path;
        }
        return "/etc/iRZ_Server_4/";
    }

    /**
     * Writes the default server settings only when the file is absent and never changes an
     * existing file. The application exits with status -1 if the defaults cannot be written.
     */
    public static void createMainConfigFileIfNotExist(String mainConfigPath) {
        File mainConfig = new File(mainConfigPath);
        if (!mainConfig.exists()) {
            try (OutputStream out = new FileOutputStream(mainConfigPath)) {
                Properties properties = new Properties();
                properties.setProperty("LOCAL_ADDRESS", "");
                properties.setProperty("LOCAL_PORT", "5001");
                properties.setProperty("CLIENT_ADDRESS", "127.0.0.1");
                properties.setProperty("CLIENT_PORT", "5010");
                properties.setProperty("DEVICE_LOCAL_COM_PORT", "0");
                properties.setProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false");
                properties.setProperty("NEW_DEVICES_BEHAVIOUR", "1");
                properties.store(out, null);
            } catch (IOException e) {
                Logger.log("Could not create config file. Exit serverConfig app", e);
                System.exit(-1);
            }
        }
    }

    /**
     * Resolved once when the class loads, so on Windows the data folder and its subfolders already
     * exist by then. The service's PID is kept at this same path with "S" appended.
     */
    private static final String pidFileName = getServerAppDir() + File.separatorChar + "temp" + File.separatorChar + "pid";

    /**
     * Returns the file content as is, or "" when no PID file exists. Other read errors are logged
     * and also give "".
     */
    public static String getPid() {
        String result = "";
        try (InputStream is = new FileInputStream(new File(pidFileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * Unlike getPid, the fallback when the file is missing is "0".
     */
    public static String getServicePid() {
        String result = "0";
        try (InputStream is = new FileInputStream(new File(pidFileName + "S"))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Logger.log(e);
        }
        return result;
    }

    /**
     * Keeps only the text before the first "@". For example, "1234@host" is stored as "1234", and
     * a string without "@" is stored whole.
     */
    public static void setPid(String pid) {
        try (OutputStream os = new FileOutputStream(new File(pidFileName))) {
            os.write(pid.split("@")[0].getBytes());
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns five values in fixed positions: local port, client port, device COM port, new-device
     * behaviour and the check flag. Callers index the list by position. Missing keys fall back to
     * the defaults shown, and any load failure ends the application with status -2.
     */
    public static List<String> getProperties() {
        List<String> list = new ArrayList<>();
        String mainConfigPath = getServerAppDir() + "config\\mainConfig.properties";
        createMainConfigFileIfNotExist(mainConfigPath);
        try {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(new File(mainConfigPath))) {
                properties.load(in);
            }
            list.add(properties.getProperty("LOCAL_PORT", "5001"));
            list.add(properties.getProperty("CLIENT_PORT", "5010"));
            list.add(properties.getProperty("DEVICE_LOCAL_COM_PORT", ""));
            list.add(properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1"));
            list.add(properties.getProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false"));
        } catch (Exception e) {
            Logger.log("Could not load config file. Exit serverConfig app", e);
            System.exit(-2);
        }
        return list;
    }


    /**
     * Expects four integer lines and decodes them with the platform default charset. Returns null
     * when the file cannot be opened or read. A missing or non-numeric line makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static Integer[] getLocalModemSettings() {
        String path = getServerAppDir() + "config\\modem.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))))) {
            Integer[] ints = new Integer[4];
            for (int i = 0; i < 4; i++) {
                ints[i] = Integer.parseInt(br.readLine());
                Logger.log("I: " + ints[i]);
            }
            return ints;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads from a logs folder one level above the working directory and ends each line with
     * "<br>", so lines "a" and "b" give "a<br>b<br>". Returns "" when the file is missing or
     * unreadable.
     */
    public static String getServiceStartLog() {
        String path = System.getProperty("user.dir") + "\\..\\logs\\startlog.log";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), StandardCharsets.UTF_8))) {
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                answer.append(line).append("<br>");
            }
            return answer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the temp folder inside the data folder, not a single file.
     */
    public static File getTempFile() {
        return new File(getServerAppDir() + File.separatorChar + "temp");
    }

    /**
     * deleteQuietly removes a file or a whole directory and never throws, so a missing path is
     * silently ignored.
     */
    public static void removeTempFile(String absolutePath) {
        FileUtils.deleteQuietly(new File(absolutePath));
    }

    /**
     * The warning feature counts as available only when warning.ini exists as a regular file.
     */
    public static boolean isCanWarning() {
        File file = new File(ParseFiles.getServerAppDir() + "config/warning.ini");
        return file.exists() && file.isFile();
    }

    /**
     * Warning settings are a positional list of lines. When the file cannot be read, a 16-entry
     * immutable default list is returned, with the maximum long value in the eighth and ninth
     * places. A file that is read gives a modifiable LinkedList instead.
     */
    public static List<String> getWarnSettings() {
        String fileName = ParseFiles.getServerAppDir() + "config/warning.ini";
        List<String> sets = readLines(fileName);
        return sets == null ?
                List.of("0", "", "", "", "1=0", "2=0", "3=0",
                        maxValueText, maxValueText, "",
                        "-", "00:00-00:00", "",
                        "-", "00:00-00:00", "") :
                sets;
    }

    /**
     * Returns every line in a modifiable LinkedList, or null after logging when the file cannot be
     * read.
     */
    private static LinkedList<String> readLines(String path) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            return br.lines().collect(Collectors.toCollection(LinkedList::new));
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Overwrites warning.ini with one line per entry, in the same positional order getWarnSettings
     * returns.
     */
    public static void setWarnSettings(List<String> resset) {
        String fileName = ParseFiles.getServerAppDir() + "config/warning.ini";
        writeLines(resset, fileName);
    }

    /**
     * Works like rememberSettingsList, except that pathTo is a full path rather than one relative
     * to the data folder.
     */
    private static void writeLines(List<String> lines, String pathTo) {
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(pathTo)), StandardCharsets.UTF_8))) {
            for (String s : lines) {
                pw.println(s);
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }
}
