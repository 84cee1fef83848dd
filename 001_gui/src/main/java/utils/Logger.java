/*
 * Prints timestamped messages to standard output. When the static need flag is on, it also appends
 * each message to a daily file under user.dir/logs. StandardError categories are turned into fixed
 * message prefixes, then take the same path.
 */
package utils;

import enums.StandardError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Logger {
    /**
     * Off by default, so file logging starts only after setNeed(true); this static state is shared
     * by every caller.
     */
    private static boolean need = false;

    public static void setNeed(boolean need) {
        Logger.need = need;
    }

    public static boolean isNeed() {
        return need;
    }

    private static String getDateForLogFile() {
        // Gives the day part of the file name logs/dd-MM-yyyy_d.txt, so a new file starts each
        // day.
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    public static String getDateForLog() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
    }

    public static void log(String message) {
        // Passes a null throwable, so no stack trace is printed or written.
        log(message, null);
    }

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
                // A StandardError constant with no case here makes logging it throw.
                throw new IllegalStateException("Unexpected value: " + error);
        }
        log(message, tr);
    }

    public static void log(String message, Throwable tr) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        System.out.println("[" + requiredDate + "] " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
        if (need) {
            try {
                // Opened in append mode. If the file cannot be opened, for example when the logs
                // directory is absent, the IOException is only printed, so callers never see
                // logging failures.
                FileWriter fileWriter = new FileWriter(System.getProperty("user.dir") + File.separatorChar
                        + "logs" + File.separatorChar
                        + dateForLogFile + "_d.txt", true);
                fileWriter.append("[").append(requiredDate).append("] ").append(message);
                if (tr != null) {
                    // Stack frames are joined by Arrays.toString into one bracketed list on the
                    // same line.
                    fileWriter.append(" [").append(tr.toString()).append("] ").append(Arrays.toString(tr.getStackTrace()));
                }
                fileWriter.append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
