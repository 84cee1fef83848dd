/*
 * Single-instance guard: reads the stored pid and scans process listings for a line whose second
 * column equals it. On a match it logs and exits with status 9. Otherwise it stores the current
 * runtime name through the setter.
 */
package utils;

import clientapp.Writables;

import enums.StandardError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Завершает программу, если процесс с сохранённым pid ещё запущен, иначе сохраняет текущий pid.
 * Each program hands in the getter and setter of its own pid file.
 */
public class LaunchController {
    public static void control(Supplier<String> getPid, Consumer<String> setPid) {
        String prevPid = getPid.get();
        boolean needToClose = false;
        String[] JavaStartPrograms = {"java.exe", "javaw.exe", "javaws.exe"};
        for (String javaStartProgram : JavaStartPrograms) {
            // On Windows, tasklist is filtered by each java executable name; elsewhere the same ps
            // query runs on each of the three loop passes.
            try (BufferedReader taskListReader = new BufferedReader(
                    new InputStreamReader((Writables.win ? Runtime.getRuntime().exec("cmd /C tasklist /FI \"ImageName eq " + javaStartProgram + "\"") : Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps -aux | grep java"})).getInputStream()))) {
                String line;
                while ((line = taskListReader.readLine()) != null) {
                    String[] tmp = line.trim().split("[\\s]+");
                    if (tmp.length > 1) {
                        // Column 1 holds the pid in both tasklist and ps output. Lines with fewer
                        // than two columns, such as blank lines, are skipped.
                        needToClose |= tmp[1].equalsIgnoreCase(prevPid);
                    }
                }
            } catch (IOException e) {
                Logger.log(StandardError.SYSTEM, e);
            }
        }
        if (needToClose) {
            Logger.log("Application has already been launched");
            System.exit(9);
        }
        // Reached only when no listed process matched the stored value.
        setPid.accept(ManagementFactory.getRuntimeMXBean().getName());
    }
}
