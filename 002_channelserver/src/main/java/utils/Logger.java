/*
 * Writes log lines, each stamped to the millisecond, to files or standard output depending on the
 * program that setProgram names; the default is SERVER. Every log overload ends either in the
 * server branch, which appends to an hourly file only while NIOServer.loggers is on, or in
 * logLocal for the client and the tray. setProgram should run before the first log so that the
 * time source, file names and destination match the program. writeCache dumps a device cache into
 * a separate cache folder under the same hourly name.
 */
package utils;

import channelserver.Device;
import channelserver.NIOServer;
import enums.StandardError;
import gui.Tray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Logger {
    /**
     * The program that runs in this JVM; its main says which. Each keeps its own logging: the server
     * writes hourly files while NIOServer.loggers is on, the client prints and writes logs/<day>_d.txt
     * while need is set, the tray prints and writes logs/<day>_c.txt while Tray.logToFile is set.
     */
    public enum Program { SERVER, CLIENT, TRAY }

    private static Program program = Program.SERVER;
    /**
     * Whether the client writes its day file; the tray uses Tray.logToFile instead.
     */
    private static boolean need = false;

    public static void setProgram(Program program) {
        Logger.program = program;
    }

    public static void setNeed(boolean need) {
        Logger.need = need;
    }

    public static boolean isNeed() {
        return need;
    }

    /**
     * The server takes its clock from NIOServer.currentTimeMillis, so its stamps and file names
     * follow that clock; the client and tray use the system clock.
     */
    private static long now() {
        return program == Program.SERVER ? NIOServer.currentTimeMillis() : System.currentTimeMillis();
    }

    private static String getDateForLogFile() {
        // The server's pattern adds the hour, so its file name changes every hour; the client and
        // tray get one name per day.
        DateFormat date = new SimpleDateFormat(program == Program.SERVER ? "dd-MM-yyyy_HH" : "dd-MM-yyyy");
        return date.format(new Date(now()));
    }

    public static String getDateForLog() {
        return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")).format(new Date(now()));
    }

    /**
     * The tray's form creates the logs folder and names the file <day>.log.
     */
    public static String getLogFilePath(String dateForLogFile) {
        // Only the tray's form creates the logs folder. For the others, a missing folder makes the
        // FileWriter fail with an IOException, which is printed.
        if (program == Program.TRAY) {
            new File(System.getProperty("user.dir") + File.separator + "logs").mkdirs();
            return System.getProperty("user.dir") + File.separator + "logs" + File.separator + dateForLogFile + ".log";
        }
        return System.getProperty("user.dir") + File.separator + "logs" + File.separator + dateForLogFile + ".txt";
    }

    /**
     * Lets a call site keep a debug switch inline: the message is logged only when enabled is
     * true.
     */
    public static void logd(String message, boolean enabled) {
        if (enabled) {
            log(message);
        }
    }

    public static void log(String message) {
        if (program != Program.SERVER) {
            logLocal(message, null);
            return;
        }
        // While server logging is off, messages are dropped without any output.
        if (!NIOServer.loggers) {
            return;
        }

        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogFilePath(dateForLogFile);

        try {
            // The file is opened in append mode for each message, so each line is written and
            // closed at once and the hourly file grows across calls.
            try (FileWriter fileWriter = new FileWriter(logFilePath, true)) {
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the server, the throwable and its whole stack trace become one line, since
     * Arrays.toString renders the trace as "[frame, frame, ...]".
     */
    public static void log(Throwable tr) {
        if (program != Program.SERVER) {
            logLocal(tr.toString(), tr);
            return;
        }
        log("[" + tr.toString() + "] " + Arrays.toString(tr.getStackTrace()));
    }

    public static void log(String msg, Throwable tr) {
        if (program != Program.SERVER) {
            logLocal(msg, tr);
            return;
        }
        log(msg + " [" + tr.toString() + "] " + Arrays.toString(tr.getStackTrace()));
    }

    /**
     * Maps each error category to a fixed prefix and passes it, with the throwable, to log(String,
     * Throwable). A category without a case throws IllegalStateException.
     */
    public static void log(StandardError error, Throwable tr) {
        String message;
        switch (error) {
            case SERVER:
                message = "Server send corrupted data. ";
                break;
            case CONNECTION:
                message = "Connection with server was broken. ";
                break;
            case SYSTEM:
                message = "Unexpected system exception. ";
                break;
            case JAVA:
                message = "Unexpected java exception: ";
                break;
            case FILE:
                message = "File not found or not available. ";
                break;
            case DATA:
                message = "Input data is corrupted. ";
                break;
            case MARKING:
                message = "Marking corrupted. ";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + error);
        }
        log(message, tr);
    }

    /**
     * The client's and the tray's logging: standard output, and the day's file when it is on.
     */
    private static void logLocal(String message, Throwable tr) {
        String requiredDate = getDateForLog();
        // The tray follows its own switch and the client follows need; both print to standard
        // output before any file is written.
        boolean toFile = program == Program.TRAY ? Tray.logToFile : need;
        System.out.println("[" + requiredDate + "] " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
        if (toFile) {
            // The client and tray write different files in the logs folder, <day>_d.txt and
            // <day>_c.txt, so both can run from one directory.
            String suffix = program == Program.TRAY ? "_c.txt" : "_d.txt";
            try (FileWriter fileWriter = new FileWriter(System.getProperty("user.dir") + File.separator
                    + "logs" + File.separator + getDateForLogFile() + suffix, true)) {
                fileWriter.append("[").append(requiredDate).append("] ").append(message);
                if (tr != null) {
                    fileWriter.append(" [").append(tr.toString()).append("] ").append(Arrays.toString(tr.getStackTrace()));
                }
                fileWriter.append("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only while server logging is on. It walks the deque from its last entry to its first
     * and writes each device once. Because the set remembers IMEIs already written, a repeated
     * IMEI appears only as the entry nearest the tail, with its key and serialized device. Begin
     * and end markers bracket the dump.
     */
    public static void writeCache(Deque<Pair<Long, Device>> deviceCache) {
        if (!NIOServer.loggers) {
            return;
        }

        String filePath = System.getProperty("user.dir") + File.separator + "cache" + File.separator + getDateForLogFile() + ".txt";
        try (FileWriter fw = new FileWriter(filePath, true)) {
            fw.append("DC dump begin at ").append(getDateForLog()).append("\n");
            Set<String> set = new HashSet<>();
            for (Iterator<Pair<Long, Device>> iterator = deviceCache.descendingIterator(); iterator.hasNext(); ) {
                Pair<Long, Device> entry = iterator.next();
                if (set.add(entry.getValue().getImei())) {
                    fw.append("D: ").append(Long.toString(entry.getKey())).append(": [").append(entry.getValue().serialize()).append("]\n");
                }
            }
            fw.append("DC dump end");
            // The outcome is noted in the normal log, and a failed write is logged with its
            // exception rather than thrown.
            log("DC cache was updated");
        } catch (IOException e) {
            log("DC cache wasn't updated", e);
        }
    }

    /**
     * Same as getDateForLog: the current stamp in yyyy.MM.dd HH:mm:ss.SSS form.
     */
    public static String getFormatter() {
        return getDateForLog();
    }
}
