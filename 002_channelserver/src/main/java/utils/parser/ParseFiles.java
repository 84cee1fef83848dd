/*
 * Reads and writes the server's plain-text settings files, most of them in the config folder under
 * NIOServer.getServerAppDir(). When a file is missing or unreadable, most getters log the error
 * and return a fallback value instead of throwing. createMainConfigFileIfNotExist runs once, when
 * the properties file is absent: it moves the values from the line-based ports.ini into it and
 * then deletes ports.ini. getWarnSettings pads warning.ini to the fixed positional layout that
 * Warning.update reads front to back, and setWarnSettings writes such a list back. The private
 * readLine, readLines and writeLines helpers share the UTF-8 handling for reading and writing
 * lines.
 */
package utils.parser;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import utils.Logger;

public class ParseFiles {

    /**
     * Returns true only when the whole file content is exactly "0", so a trailing newline gives
     * false; the bytes are decoded with the platform default charset, and any IOException gives
     * false.
     */
    public static boolean getSocketsOnStart() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "sockets.ini";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            return new String(b).equals("0");
        } catch (IOException e) {
            Logger.log(e);
        }
        return false;
    }

    public static boolean initLogging() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "loggers.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            // Only a first line of "1", or an empty file, turns loggers on. The logs and cache
            // folders are created under the working directory if absent.
            String first = br.readLine();
            boolean loggers = first == null || first.trim().equals("1");

            String logDirPath = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar;
            String cacheDirPath = System.getProperty("user.dir") + File.separatorChar + "cache" + File.separatorChar;

            File logDir = new File(logDirPath);
            File cacheDir = new File(cacheDirPath);

            if (!logDir.exists()) logDir.mkdir();
            if (!cacheDir.exists()) cacheDir.mkdir();

            return loggers;
        } catch (IOException | NumberFormatException ex) {
            Logger.log(ex);
        }
        // When loggers.ini cannot be read, logging defaults to on and the log and cache folders
        // are not created.
        return true;
    }

    /**
     * Returns four trimmed lines, ignoring any after them, or null when fewer are read; a 3-line
     * file leaves i at 3 and returns null, and so does a file that cannot be opened, since i stays
     * 0.
     */
    public static String[] getDbParams() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "db.ini";

        String[] res = new String[4];
        String line;
        int i = 0;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            do {
                line = br.readLine();
                if (line != null) {
                    res[i] = line.trim();
                    i++;
                }
            } while (line != null && i < res.length);
        } catch (IOException e) {
            Logger.log(e);
        }

        if (i < res.length) return null;
        return res;
    }

    /**
     * Overwrites version.ini with the fixed text 4.0 followed by a line separator.
     */
    public static void dumpVersion() {
        try {
            String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "version.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println("4.0");
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Creates an empty showCom.ini when absent; an empty or unreadable file returns true, and
     * otherwise the result is true only when the trimmed first line is "+".
     */
    public static boolean showComWarn() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "showCom.ini";

        File showComFile = new File(fileName);
        if (!showComFile.exists())
            try {
                showComFile.createNewFile();
            } catch (IOException e) {
                Logger.log(e);
            }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String l = br.readLine();
            if (l != null)
                return l.trim().equals("+");
        } catch (IOException e) {
            Logger.log(e);
        }
        return true;
    }

    /**
     * The path is relative to the working directory, not the config folder; a missing file is
     * logged and yields an empty list.
     */
    public static LinkedList<String> getAllowedIms() {
        String fileName = "allowedImei.ini";
        LinkedList<String> ims = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                ims.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        return ims;
    }

    /**
     * Returns the first five lines of ipport.ini, with null entries where the file is shorter, or
     * null when the file cannot be opened.
     */
    public static String[] getRules() {
        try {
            String[] s = new String[5];
            String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "ipport.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                s[0] = br.readLine();
                s[1] = br.readLine();
                s[2] = br.readLine();
                s[3] = br.readLine();
                s[4] = br.readLine();
            }
            return s;
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * null means the file does not exist, and an empty list means it is empty; a read error
     * partway returns the lines read so far.
     */
    public static LinkedList<String> getDeliverySettings() {
        LinkedList<String> res = new LinkedList<>();
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "delivery.ini";

        File deliveryFile = new File(fileName);
        if (!deliveryFile.exists()) return null;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                res.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        return res;
    }

    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "delivery.ini";
        writeLines(set, fileName);
    }

    @SuppressWarnings("DuplicatedCode")
    public static void createMainConfigFileIfNotExist(String mainConfigPath) {
        final File mainConfig = new File(mainConfigPath);
        if (!mainConfig.exists()) {
            try (OutputStream out = new FileOutputStream(mainConfigPath)) {

                Properties properties = new Properties();

                String localAddress = "";
                String localPort = "5001";
                String clientAddress = "127.0.0.1";
                String clientPort = "5010";
                String newDeviceBehaviour = "1";

                String oldConfigPath = NIOServer.getServerAppDir() + "config" + File.separatorChar + "ports.ini";
                File oldConfigFile = new File(oldConfigPath);
                if (oldConfigFile.exists()) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(oldConfigPath), StandardCharsets.UTF_8))) {
                        localAddress = readLine(br, localAddress);
                        localPort = readLine(br, localPort);
                        clientAddress = readLine(br, clientAddress);
                        clientPort = readLine(br, clientPort);

                        // skip the six legacy lines that are no longer used
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);

                        newDeviceBehaviour = readLine(br, newDeviceBehaviour);

                    }

                    // ports.ini is deleted only after its lines have been read, because an
                    // IOException while opening it jumps to the catch, which exits first.
                    oldConfigFile.delete();
                }

                properties.setProperty("LOCAL_ADDRESS", localAddress);
                properties.setProperty("LOCAL_PORT", localPort);
                properties.setProperty("CLIENT_ADDRESS", clientAddress);
                properties.setProperty("CLIENT_PORT", clientPort);
                properties.setProperty("DEVICE_LOCAL_COM_PORT", "0");
                properties.setProperty("NEW_DEVICES_BEHAVIOUR", newDeviceBehaviour);
                // Properties.store writes escaped key=value lines, encoded in ISO 8859-1, after a
                // timestamp comment line.
                properties.store(out, null);
            } catch (IOException e) {
                Logger.log("Could not create config file. Exit service", e);
                System.exit(-1);
            }
        }
    }

    /**
     * Returns every line of the file, or null when it cannot be read; getWarnSettings replaces
     * that null with an empty list.
     */
    private static LinkedList<String> readLines(String path) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            return br.lines().collect(Collectors.toCollection(LinkedList::new));
        } catch (IOException e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * A line that is empty or at end of stream yields the default; a line holding only spaces is
     * returned as it is.
     */
    private static String readLine(BufferedReader br, String _default) {
        String line = readLine(br);
        return line.isEmpty() ? _default : line;
    }

    /**
     * Maps both end of stream and an IOException to "", so callers never receive null.
     */
    private static String readLine(BufferedReader br) {
        String line = null;
        try {
            line = br.readLine();
        } catch (IOException e) {
            line = null;
        }
        return line == null ? "" : line;
    }

    public static void rememberModemSettings(List<String> lines) {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "modem.ini";
        writeLines(lines, fileName);
    }

    public static void setServiceStartLog(List<String> lines) {
        String path = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar + "startlog.log";
        writeLines(lines, path);
    }

    /**
     * Truncates the target and writes each entry followed by the platform line separator; an
     * IOException while opening is logged and nothing is written.
     */
    private static void writeLines(List<String> lines, String pathTo) {
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(pathTo)), StandardCharsets.UTF_8))) {
            for (String s : lines)
                pw.println(s);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Writes only when warning.ini already exists as a regular file; it is never created here.
     */
    public static void setWarnSettings(LinkedList<String> resset) {
        File file = new File(NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini");
        if (file.exists() && file.isFile()) {
            String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini";
            writeLines(resset, fileName);
        }
    }

    /**
     * Same default list as in Warning; a 10-line file gets entries 10 to 15 appended, and a file
     * of 16 or more lines is returned unchanged.
     */
    public static LinkedList<String> getWarnSettings() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini";
        LinkedList<String> resset = readLines(fileName);

        String lmv = String.valueOf(Long.MAX_VALUE);
        List<String> setList = List.of("0", "", "", "", "1=3", "2=3", "3=3", lmv, lmv, "", "-", "00:00-00:00", "", "-", "00:00-00:00", "");

        if (resset == null) resset = new LinkedList<>();
        resset.addAll(setList.subList(Math.min(resset.size(), setList.size()), setList.size()));

        return resset;
    }

    /**
     * Built once when ParseFiles is initialized, so getServerAppDir() must be ready before the
     * first use of any method in this class.
     */
    private static final String pidFileName = NIOServer.getServerAppDir() + File.separatorChar + "temp" + File.separatorChar + "pidS";

    public static void setPid(String pid) {
        try (OutputStream os = new FileOutputStream(new File(pidFileName))) {
            // Keeps only the text before the first "@", so "1234@host" is written as "1234",
            // encoded with the platform default charset.
            os.write(pid.split("@")[0].getBytes());
        } catch (IOException e) {
            Logger.log(e);
        }
    }
}
