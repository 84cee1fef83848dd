package utils;

import channelserver.Device;
import channelserver.NIOServer;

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
     * The name is hour-granular, so all messages within one hour of NIOServer.currentTimeMillis()
     * share a file.
     */
    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy_HH");
        return date.format(new Date(NIOServer.currentTimeMillis()));
    }

    private static String getDateForLog() {
        return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")).format(new Date(NIOServer.currentTimeMillis()));
    }

    private static String getLogFilePath(String dateForLogFile) {
        return System.getProperty("user.dir") + File.separator + "logs" + File.separator + dateForLogFile + ".txt";
    }

    public static void logd(String message, boolean enabled) {
        if (enabled) {
            log(message);
        }
    }

    /**
     * Does nothing while NIOServer.loggers is off. Each call opens the file in append mode and
     * closes it again. Write failures go only to standard error.
     */
    public static void log(String message) {
        if (!NIOServer.loggers) {
            return;
        }

        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogFilePath(dateForLogFile);

        try {
            FileWriter fileWriter = new FileWriter(logFilePath, true);
            fileWriter.append("[").append(requiredDate).append("] ").append(message).append("\n");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stack trace is flattened onto the same line as the message.
     */
    public static void log(Throwable tr) {
        log("[" + tr.toString() + "] " + Arrays.toString(tr.getStackTrace()));
    }

    public static void log(String msg, Throwable tr) {
        log(msg + " [" + tr.toString() + "] " + Arrays.toString(tr.getStackTrace()));
    }

    public static void writeCache(Deque<Pair<Long, Device>> deviceCache) {
        if (!NIOServer.loggers) {
            return;
        }

        String filePath = System.getProperty("user.dir") + File.separator + "cache" + File.separator + getDateForLogFile() + ".txt";
        try (FileWriter fw = new FileWriter(filePath, true)) {
            fw.append("DC dump begin at ").append(getDateForLog()).append("\n");
            Set<String> set = new HashSet<>();
            // Walks from the tail and keeps only the first entry per IMEI. For duplicates, the
            // entry nearest the tail is the one written.
            for (Iterator<Pair<Long, Device>> iterator = deviceCache.descendingIterator(); iterator.hasNext(); ) {
                Pair<Long, Device> entry = iterator.next();
                if (set.add(entry.getValue().getImei())) {
                    fw.append("D: ").append(Long.toString(entry.getKey())).append(": [").append(entry.getValue().serialize()).append("]\n");
                }
            }
            // There is no trailing newline, so the next dump's begin marker follows on the same
            // line.
            fw.append("DC dump end");
            log("DC cache was updated");
        } catch (IOException e) {
            log("DC cache wasn't updated", e);
        }
    }

    public static String getFormatter() {
        return getDateForLog();
    }
}
