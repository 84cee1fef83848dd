/*
 * A status dialog built on the message dialog. Its button is relabelled and rewired to refresh the
 * report instead of closing. show submits the database check and the local-modem check to a single
 * background thread, runs the port checks on the calling thread meanwhile, then waits for both
 * results. It joins everything into one HTML report with the service state and the service start
 * log. Any failure shows a short error message instead.
 */
package gui;


import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import utils.ComPortChecker;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;

public class StatusDialog extends RememberMessageDialog {

    /**
     * A single thread runs the database check and the modem check one after the other, in order.
     * The daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread worker = new Thread(r);
        worker.setDaemon(true);
        return worker;
    });

    public StatusDialog() {
        super();
        messOk.setText(ConfigurationFrame.language[157]);
        // Removes every existing listener, including the one that disposes the dialog, so the
        // button only refreshes the report.
        for (ActionListener al : messOk.getActionListeners()) {
            messOk.removeActionListener(al);
        }
        messOk.addActionListener(e -> updateAndShow());
    }

    public void updateAndShow() {
        // The message depends on whether the tray is checking at that moment; show replaces it
        // with language[142] while the service is running.
        show(Tray.isCheckingNow() ?
                        ConfigurationFrame.language[144] : ConfigurationFrame.language[143],
                ConfigurationFrame.language[12]);
        // Restores the refresh label, because the base show sets the button text to language[5].
        messOk.setText(ConfigurationFrame.language[157]);
    }

    @Override
    public boolean show(String message, String title) {
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // Both tasks are submitted before the port checks so that their work overlaps with the
            // system-port scan on this thread.
            final Future<Boolean> dbFuture = futureTask(this::isDBConnected);
            final Future<String> comFuture = futureTask(this::isLocalModemConnected);
            // System ports are scanned only when the service is stopped, and each reported entry
            // gets language[22] appended.
            final List<String> systemPorts = ServiceControl.isRunning() ?
                    Collections.emptyList() :
                    Tray.confFrame.checkSystemPorts().stream()
                            .map(x -> x.concat(ConfigurationFrame.language[22]))
                            .collect(Collectors.toList());
            // get() blocks until the task finishes; the database counts as connected only if the
            // task succeeded and DBHelper still reports a connection.
            boolean dbConnected = dbFuture.get() && DBHelper.isConnected();
            List<String> rangePorts = Tray.confFrame.checkRangePorts();
            String localModemConnected = comFuture.get();

            List<String> statusMessage = new ArrayList<>(systemPorts);
            statusMessage.add(okErrorMessage(ConfigurationFrame.language[175], dbConnected));
            statusMessage.add(ConfigurationFrame.language[137] + ": " + localModemConnected);
            // An empty range list shows language[177]; otherwise language[22] is followed by the
            // comma-separated ports.
            statusMessage.add(ConfigurationFrame.language[30] + ": " +
                    (rangePorts.isEmpty() ? ConfigurationFrame.language[177] :
                            ConfigurationFrame.language[22] + ". <br>" + String.join(", ", rangePorts)));

            String finalMessage = "<html><div align=\"center\">" + String.join("<br>", statusMessage);
            finalMessage += "<br>" + ConfigurationFrame.language[141] + " " +
                    (!ServiceControl.isRunning() ? message : ConfigurationFrame.language[142]) +
                    " <br></div>";

            finalMessage += "<br>" +
                    "<div align=\"center\"> ----" + ConfigurationFrame.language[111] + "---- </div>" +
                    "<br>";
            finalMessage += ParseFiles.getServiceStartLog() + "</html>";
            return super.show(finalMessage, title);
        } catch (Exception executionException) {
            Logger.log(executionException);
            return super.centerShow(ConfigurationFrame.language[126] + executionException.getMessage(), title);
        } finally {
            // Runs on every path, so the wait cursor never stays after the report or the error is
            // shown.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    protected <T> Future<T> futureTask(Callable<T> task) {
        return executor.submit(task);
    }

    /**
     * Returns false when no database parameters are available or connecting throws. The error text
     * uses language[134] for an IOException and language[133] for anything else.
     */
    protected boolean isDBConnected() {
        try {
            String[] dbParams = ParseFiles.getDbParams();
            if (dbParams == null) return false;
            DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3], true);
        } catch (Exception ex) {
            Logger.log(ex);
            new ErrorDialog().show(ConfigurationFrame.language[50] + ". " +
                            ConfigurationFrame.language[ex instanceof IOException ? 134 : 133],
                    ConfigurationFrame.language[102]);
            return false;
        }
        return DBHelper.isConnected();
    }

    protected String isLocalModemConnected() {
        String mainConfigPath = ParseFiles.getServerAppDir() +
                "config\\mainConfig.properties";
        ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);
        // These defaults stay in force when the file cannot be read, which leads to language[176].
        String com = "-1";
        boolean needCheckCom = false;
        boolean checkModem = true;
        try (FileInputStream input = new FileInputStream(new File(mainConfigPath))) {
            Properties properties = new Properties();
            properties.load(input);
            com = properties.getProperty("DEVICE_LOCAL_COM_PORT", "-1");
            needCheckCom = Boolean.parseBoolean(
                    properties.getProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false"));
            // Port availability is also checked (checkModem) only while the service is stopped; it
            // keeps its default of true if the properties fail to load.
            checkModem = !ServiceControl.isRunning();
        } catch (IOException ex) {
            Logger.log(ex);
        }
        if (needCheckCom) {
            Tray.confFrame.setComs();
        }
        // A port is tested only when one is configured and checking is enabled. For example, COM3
        // with checking enabled gives language[5] if the port check passes and language[22] if
        // not; any other case gives language[176].
        return ConfigurationFrame.language[(!com.equals("-1") && needCheckCom) ?
                ComPortChecker.checkComPort(com, checkModem) ? 5 : 22 : 176];
    }

    /**
     * Appends language[5] or language[22] to the label, depending on the flag.
     */
    public String okErrorMessage(String message, boolean option){
        return message + ": " + (option ? ConfigurationFrame.language[5] : ConfigurationFrame.language[22]);
    }
}
