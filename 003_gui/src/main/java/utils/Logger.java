/*
 * Writes timestamped log lines to standard output and, when the shared Tray.logToFile flag is on,
 * appends them to one text file per day in a logs folder under the working directory. Each
 * overload builds its timestamp and file path at call time, so entries move to a new file when the
 * day changes. File write errors are printed to stderr and never reach the caller.
 */
package utils;

import gui.Tray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Logger {
    /**
     * The day-month-year pattern gives one file name per day, so every entry from the same day
     * lands in the same file.
     */
    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    private static String getDateForLog() {
        DateFormat date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        return date.format(new Date());
    }

    /**
     * Creates the logs folder as a side effect and returns the ".log" path for the given date
     * text. The log methods below write a separate "_c.txt" file and do not create the folder
     * themselves, so it must already exist, for instance through this method or
     * ParseFiles.initLogging.
     */
    public static String getLogFilePath(String dateForLogFile) {
        new File(System.getProperty("user.dir") + "\\logs\\").mkdirs();
        return System.getProperty("user.dir") + "\\logs\\" + dateForLogFile + ".log";
    }

    private static String getLogTxtFilePath(String dateForLogFile) {
        return System.getProperty("user.dir") + "\\logs\\" + dateForLogFile + "_c.txt";
    }

    public static void log(final String message) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);

        System.out.println("[" + getDateForLog() + "] " + message);
        if (Tray.logToFile) {
            try (FileWriter fileWriter = new FileWriter(new File(logFilePath), true)) {
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(final String message, final Throwable tr) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);

        System.out.println("[" + requiredDate + "] " + message);
        tr.printStackTrace();
        if (Tray.logToFile) {
            try (FileWriter fileWriter = new FileWriter(new File(logFilePath), true)) {
                // The throwable text and its whole stack trace are flattened through
                // Arrays.toString, so each entry stays on a single line in the file.
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append(" [").append(tr.toString()).append("] ")
                        .append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(final Throwable tr) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);

        // Only the timestamp goes to standard output; the throwable details follow on stderr from
        // printStackTrace.
        System.out.println("[" + requiredDate + "] ");
        tr.printStackTrace();
        if (Tray.logToFile) {
            try (FileWriter fileWriter = new FileWriter(new File(logFilePath), true)) {
                fileWriter.append("[").append(requiredDate).append("] ").append(tr.toString()).append(" >>> ").append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
