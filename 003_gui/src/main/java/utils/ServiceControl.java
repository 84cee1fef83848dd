/*
 * Controls a Windows service through the sc command-line tool. Start and stop log the tool's
 * output, and isRunning looks for RUNNING in the query output. Each call runs one sc process
 * synchronously through execute.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceControl {
    /**
     * Waits 300 ms, then reads both streams to their end and waits for the process to exit. Stderr
     * text comes first, and lines are joined without separators.
     */
    private static String execute(String command) throws IOException {
        Process proc = Runtime.getRuntime().exec(command);
        // Closing stdin tells the child that no input will arrive, so it cannot block waiting for
        // any.
        proc.getOutputStream().close();
        BufferedReader er = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Logger.log(e);
            // Restores the interrupt flag so callers can still see it; reading the output
            // continues anyway.
            Thread.currentThread().interrupt();
        }
        String line;
        StringBuilder out = new StringBuilder();
        try {
            while ((line = er.readLine()) != null) {
                out.append(line);
            }
            while ((line = in.readLine()) != null) {
                out.append(line);
            }
        } finally {
            er.close();
            in.close();
        }
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            // If interrupted while waiting, the child is killed and the output collected so far is
            // returned.
            proc.destroy();
            Thread.currentThread().interrupt();
        }
        return out.toString();
    }

    public static void start() throws IOException {
        Logger.log("Start Service iRZ_Collector_Server_4: " + execute("sc start iRZ_Collector_Server_4"));
    }

    public static void stop() throws IOException {
        Logger.log("STOP Service iRZ_Collector_Server_4: " + execute("sc stop iRZ_Collector_Server_4"));
    }

    public static boolean isRunning() throws IOException {
        String command = "sc query iRZ_Collector_Server_4";
        String state = execute(command);
        // A plain substring test on the joined output; an error message or a failed query without
        // that word gives false.
        return state.contains("RUNNING");
    }
}
