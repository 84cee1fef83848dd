/*
 * Keeps the client's one socket connection to the server and runs every server request, one at a
 * time, on a single background worker. Public and protected entry points only put a GeneralTask on
 * a shared blocking queue. The run loop of this thread takes tasks one by one and calls each while
 * the connected flag is set; otherwise it sleeps a second and drops the task. Each task builds a
 * ServiceMessage, sends it through getLongAns, which connects lazily and waits on the shared
 * Sender for the reply, and then updates the windows from the answer. The socket, sender,
 * connected flag and loginResult are static and shared by login, the queued tasks and the two
 * table actions.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.ChangeDialog;
import gui.DeliveryPanel;
import gui.ShowColumnsDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import reports.RemoteReportEntry;

import service.ServiceMessage;

import utils.Logger;
import utils.Sender;
import utils.ServerSettings;
import utils.Validation;

/**
 * An instance of this thread is the only consumer of the task queue; every static method that
 * talks to the server goes through that queue, except login, which uses its own LoginThread.
 */
public class HostConnection extends Thread {

    /**
     * Server address and port are copied from MainWindow when this class is first initialized;
     * connect opens its socket with these values.
     */
    static InetAddress IP = MainWindow.IP;
    static Integer PORT = MainWindow.PORT;
    /**
     * Stays null until the first successful connect, and goes back to null in the deferred cleanup
     * posted by disconnect.
     */
    private static Socket socket = null;
    /**
     * Set by connect after the Sender exists and cleared at once by disconnect; the run loop only
     * calls tasks while it is true.
     */
    private static boolean connected = false;
    public static Sender sender;
    static String login, password;
    /**
     * Unbounded queue shared by all entry points; several pollers skip adding work when it already
     * holds three or more tasks.
     */
    private static final LinkedBlockingQueue<GeneralTask> tasks = new LinkedBlockingQueue<>();
    /**
     * Lower bound, in milliseconds, for responseWait in setResponseWait.
     */
    public static final int REFRESH_PERIOD = 3000;
    /**
     * Milliseconds the Sender waits for an answer; passed to a new Sender in connect and updated
     * on the live one by setResponseWait.
     */
    public static int responseWait = 15000;
    /**
     * Multiplier applied to the measured login round trip when setResponseWait sizes the timeout.
     */
    public static int coefWait = 3;
    private static final int maxResponseWait = 15000;
    /**
     * Set after a version-error dialog has been shown so repeated mismatches don't raise it again;
     * any normal answer clears it.
     */
    private static boolean vmismatch = false;
    /**
     * loginResult codes: NOTREADY while a login runs, then NOCONN, VERSERROR, REJECTED or OK.
     */
    public static final int NOTREADY = -1, NOCONN = 0;
    private static final int VERSERROR = 1, REJECTED = 2;
    public static final int OK = 3;
    /**
     * Read by other code to learn how the latest login ended; login resets it to NOTREADY before
     * starting LoginThread.
     */
    public static int loginResult = NOTREADY;
    /**
     * Kept so a new login call can interrupt a login still in progress.
     */
    public static Thread loginThread;

    /**
     * Stores the credentials in the static login and password fields; nothing else in this class
     * reads them.
     */
    protected static void rememberLoginData(String name, String password) {
        login = name;
        HostConnection.password = password;
    }

    /**
     * Converts seconds to milliseconds, scales by coefWait and clamps to the range REFRESH_PERIOD
     * to maxResponseWait. Example: 2 s gives 3*2*1000 = 6000 ms; 1 s gives 3000 ms; 6 s gives
     * 18000, clamped to 15000 ms.
     */
    protected static void setResponseWait(int seconds) {
        responseWait = Math.min(Math.max(coefWait * seconds * 1000, REFRESH_PERIOD), maxResponseWait);
        // Before the first connect there is no Sender yet; connect then passes the current
        // responseWait to the new Sender.
        if (sender != null) {
            sender.setTimeWait(responseWait);
        }
    }

    /**
     * Opens the socket and creates the Sender only when not connected and no socket exists. Called
     * at the start of every getLongAns, so connecting happens on demand on whichever thread sends
     * the first request.
     */
    private static void connect() throws IOException {
        try {
            if (connected) {
                return;
            }
            // The login status panel is raised while connecting unless it is already visible.
            if (!MainWindow.isLoginShowing()) {
                MainWindow.showLoginStat(true, "connect1");
            }
            if (socket == null) {
                socket = new Socket(IP, PORT);
                sender = new Sender(socket, responseWait);
                // Label changes are posted to the Swing event thread because connect runs on the
                // worker or login thread.
                SwingUtilities.invokeLater(() -> {
                    MainWindow.noIrzConnLabel.setVisible(false);
                    MainWindow.noConnLabel.setVisible(false);
                });
                connected = true;
                Logger.log("Connected to server. Address: " + IP + ":" + PORT);
            }
        } catch (IOException e) {
            // A failure that comes after connected was set is not reported or rethrown.
            if (connected) {
                return;
            }
            Logger.log("Connection to server failed. Address: " + IP + ":" + PORT);
            Logger.log(StandardError.CONNECTION, e);
            // After a failed connect, the pending new-devices list is cleared and tab 2 is
            // disabled; if tab 2 was selected, the first tab is shown instead.
            SwingUtilities.invokeLater(() -> {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).clear();
                MainWindow.jTabbedPane1.setEnabledAt(2, false);
                if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                }
            });
            // Rethrown so getLongAns, and through it the task, treats the failure as an IO error.
            throw e;
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Clears pending Sender queries and queues a close message to the server; the socket, sender
     * and connected flag stay as they are. Needs an existing sender.
     */
    public static void softDisconnect() {
        if (!MainWindow.isLoginShowing()) {
            MainWindow.showLoginStat(true, "soft");
        }
        sender.clear();
        sender.addQuery(ServiceMessage.close());
    }

    /**
     * Tears down the connection. The socket is captured in closing first so the deferred cleanup
     * can tell whether a newer socket has replaced it.
     */
    public static void disconnect() {
        final Socket closing = socket;
        if (!MainWindow.isLoginShowing()) {
            MainWindow.showLoginStat(true, "disconnectS");
        }
        try {
            // Pending queries are cleared and the Sender is interrupted before the socket is
            // closed.
            if (socket != null) {
                sender.clear();
                sender.interrupt();
                socket.close();
            }
            // Only reached when closing did not throw; an IOException skips it and is just logged.
            DBHelper.showDisconnect();
        } catch (IOException e) {
            Logger.log(StandardError.CONNECTION, e);
        } finally {
            // The flag drops at once so the run loop stops calling tasks; socket and sender are
            // nulled later on the event thread.
            connected = false;
            SwingUtilities.invokeLater(() -> {
                MainWindow.noIrzConnLabel.setVisible(true);
                if (!MainWindow.isLoginShowing()) {
                    MainWindow.showLoginStat(true, "disconnectS");
                }
                // Only the socket this call closed is dropped; a connection made meanwhile stays.
                if (socket != null && socket == closing) {
                    socket = null;
                    sender = null;
                }
            });
        }
    }

    /**
     * Queues a request asking the server to send its pending device commands; failures show the
     * generic error text.
     */
    protected static void commandDevices() {
        tasks.add(new CommandDevicesTask());
    }

    private static class CommandDevicesTask extends GeneralTask {

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSendCommand();
            return processMessageWaitOK(sm, null);
        }
    }

    /**
     * Only one login runs at a time: the previous login thread is interrupted, the result is reset
     * to NOTREADY, and a new LoginThread starts. Callers learn the outcome by polling loginResult.
     */
    public static void login(String name, String pass, boolean startRefresh) {
        MainWindow.interruptThread(loginThread);
        loginResult = NOTREADY;
        loginThread = new LoginThread(name, pass, startRefresh);
        loginThread.start();
    }

    /**
     * Runs the authorization exchange off the event thread and uses its round-trip time to set the
     * request timeout for later traffic.
     */
    private static class LoginThread extends Thread {

        String login;
        String pass;
        boolean startRefresh;

        LoginThread(String login, String pass, boolean startRefresh) {
            this.login = login;
            this.pass = pass;
            this.startRefresh = startRefresh;
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                // The authorization round trip is timed to size responseWait. Example: a reply
                // after 2500 ms gives max(1000, 2500) / 1000 = 2 s by integer division, so
                // setResponseWait(2) sets 6000 ms; any reply under a second counts as 1 s.
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getAuthorization(login, pass));
                int time = (int) (Math.max(1000, System.currentTimeMillis() - start) / 1000);
                setResponseWait(time);
                Logger.log("Normal start Sender("
                        + socket.getInetAddress() + ", " + (coefWait * time) + ")");
                // Only ACCESS returns early with OK. USED and NODATA show their own error and then
                // fall through to REJECTED and a disconnect, like every other answer type.
                switch (ans.getType()) {
                    case ACCESS:
                        loginResult = OK;
                        if (startRefresh) {
                            Logger.log("StartRefr");
                            MainWindow.startRefreshing();
                        }
                        // The finally block still runs, but loginResult is already OK, so it is
                        // kept.
                        return;
                    case USED:
                        MainWindow.showError(MainWindow.language[449],
                                MainWindow.language[12]);
                        break;
                    case NODATA:
                        MainWindow.showError(MainWindow.language[251],
                                MainWindow.language[12]);
                        break;
                    default:
                        disconnect();
                }
                loginResult = REJECTED;
                disconnect();
            } catch (Exception ex) {
                Logger.log(StandardError.SERVER, ex);
                disconnect();
            } finally {
                if (loginResult == NOTREADY) {
                    loginResult = NOCONN;
                }
            }
        }
    }

    /**
     * comPairs is nulled before queuing so a waiter, such as the serial branch of addAction, can
     * tell when this task has stored a fresh result.
     */
    public static void getFreeComs() {
        ChangeDialog.comPairs = null;
        tasks.add(new GetFreeComsTask());
    }

    private static class GetFreeComsTask extends GeneralTask {

        @Override
        public Boolean call() throws Exception {
            try {
                Logger.log("getComsTask started");
                ServiceMessage ans = getLongAns(ServiceMessage.getGetAvailComs());
                if (ans.getType() == ServiceMessageType.NODATA) {
                    ChangeDialog.setComPairs(new int[0]);
                } else {
                    // The payload lists pairs separated by '.', with the two numbers of a pair
                    // separated by ','. Example: "1,2.5,6" becomes {1, 2, 5, 6}. A NODATA answer
                    // stores an empty array instead.
                    String[] pairs = new String(ans.getData(), StandardCharsets.UTF_8).split("\\.");
                    int[] cp = new int[pairs.length * 2];
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pp = pairs[i].split(",");
                        cp[i * 2] = Integer.parseInt(pp[0]);
                        cp[i * 2 + 1] = Integer.parseInt(pp[1]);
                    }
                    ChangeDialog.setComPairs(cp);
                }
                Logger.log("getComsTask finished");
                return true;
            } catch (IOException e) {
                Logger.log(StandardError.SERVER, e);
                disconnect();
                return false;
            }
        }
    }

    /**
     * Queued from CheckNewThread when the server reports a raw SMS report as ready.
     */
    private static void getRawSmsReportReady() {
        tasks.add(new GetRawSmsReportTask());
    }

    private static class GetRawSmsReportTask extends GeneralTask {

        @Override
        public Boolean call() {
            try {
                // Fetches the raw report and shows it in the remote report dialog, or shows a
                // message when it has no entries.
                ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getRawSmsReport());
                LinkedList<RemoteReportEntry> res = new LinkedList<>();
                // one entry per line, fields separated by ';'
                String[] data = new String(ans.getData()).split("\n");
                for (String d : data) {
                    if (d.isEmpty()) {
                        continue;
                    }
                    // Each line holds a number, two text fields and an integer. Example:
                    // "12;a;b;3" becomes RemoteReportEntry(12, "a", "b", 3, -1). Lines with fewer
                    // fields throw and are left to the run loop. The bytes are decoded with the
                    // platform default charset.
                    String[] dd = d.split(";");
                    res.add(new RemoteReportEntry(Long.parseLong(dd[0]), dd[1], dd[2], Integer.parseInt(dd[3]), -1));
                }
                // Lines are parsed off the event thread; only the dialog and table updates are
                // posted to it.
                if (res.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        MainWindow.showMessage(MainWindow.language[88],
                                MainWindow.language[217]);
                    });
                } else {
                    SwingUtilities.invokeLater(() -> {
                        ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).reportType = -1;
                        ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).setDataVector(res);
                        MainWindow.remoteDialog.setTitle(MainWindow.language[443]);
                        MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                        MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.remoteDialog.setVisible(true);
                        MainWindow.remoteDialog.toFront();
                    });
                }
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                disconnect();
                return false;
            }
        }
    }

    /**
     * Queues saving of the delivery settings list to the server.
     */
    protected static void setDeliverySet(LinkedList<String> set) {
        tasks.add(new SetDeliverySetTask(set));
    }

    private static class SetDeliverySetTask extends GeneralTask {

        LinkedList<String> set;

        SetDeliverySetTask(LinkedList<String> set) {
            this.set = set;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSetDelSet(set);
            // processMessageWaitOK already shows errors; language[268] is the text used for a
            // rejected or failed save.
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            // The cursor is reset whatever the result.
            MainWindow.mw.servSetTab.setCursor(MainWindow.defaultCursor);
            if (res) {
                // On success a short-lived thread shows the saved label for three seconds, so the
                // worker is not held up by the delay.
                new Thread(() -> {
                    MainWindow.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Logger.log(StandardError.SYSTEM, e);
                    }
                    MainWindow.delSetSavedLabel.setVisible(false);
                }).start();
            }
            return res;
        }
    }

    /**
     * Unless hard is set, the request is skipped when more than three tasks are queued, so
     * repeated refreshes don't pile up. The wait cursor is only set when a task is actually
     * queued, and the task resets it on both success and failure.
     */
    protected static void getDeliverySet(boolean hard) {
        if (tasks.size() <= 3 || hard) {
            MainWindow.mw.deliveryPanel.setCursor(MainWindow.waitCursor);
            tasks.add(new GetDeliverySetTask());
        }
    }

    private static class GetDeliverySetTask extends GeneralTask {

        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = getLongAns(ServiceMessage.getGetDelSet());
                // NODATA clears the panel and DELSET refills it; any other answer type leaves the
                // panel as it was.
                if (ans.getType() == ServiceMessageType.NODATA) {
                    MainWindow.clearDelSet();
                } else if (ans.getType() == ServiceMessageType.DELSET) {
                    // The -1 limit keeps trailing empty fields, so "a;;" gives three entries: "a",
                    // "" and "". These positional entries are passed on as they are.
                    String[] data = new String(ans.getData()).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    MainWindow.fillDelSet(set);
                }
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                disconnect();
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return false;
            }
        }
    }

    /**
     * Queues saving of the monitoring (warning) settings list.
     */
    public static void setMonitoringSet(LinkedList<String> set) {
        tasks.add(new SetMonitoringSetTask(set));
    }

    private static class SetMonitoringSetTask extends GeneralTask {

        LinkedList<String> set;

        SetMonitoringSetTask(LinkedList<String> set) {
            this.set = set;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getMonitorSetMes(set);
            // The same language[268] text is used for failures here as for the delivery set.
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
            if (res) {
                new Thread(() -> {
                    DeliveryPanel.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Logger.log(StandardError.SYSTEM, e);
                    }
                    DeliveryPanel.delSetSavedLabel.setVisible(false);
                }).start();
            }
            // The save button's cursor is reset whether or not the save worked.
            DeliveryPanel.saveDelSetBut.setCursor(MainWindow.defaultCursor);
            return res;
        }
    }

    /**
     * Skipped when more than three tasks are queued, unless hard is set. CheckNewThread and the
     * terminal branch of GetServerSettingsTask always pass true.
     */
    public static void getMonitoringSet(boolean hard) {
        if (tasks.size() <= 3 || hard) {
            MainWindow.mw.servDelTab.setCursor(MainWindow.waitCursor);
            tasks.add(new GetWarnSetTask());
        }
    }

    private static class GetWarnSetTask extends GeneralTask {

        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = getLongAns(ServiceMessage.getGetWarnSet());
                // NODATA clears the set and WARNSET reinitializes the panel from the ';'-separated
                // fields, trailing empties included; other answer types change nothing.
                if (ans.getType() == ServiceMessageType.NODATA) {
                    DeliveryPanel.clearSet();
                } else if (ans.getType() == ServiceMessageType.WARNSET) {
                    String[] data = new String(ans.getData()).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    Logger.log(set.toString());
                    DeliveryPanel.init(set);
                }
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                HostConnection.disconnect();
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return false;
            }
        }
    }

    /**
     * Queues sending of a settings file to the listed devices; imeis and pass are passed on
     * together to the message builder.
     */
    protected static void sendRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
        tasks.add(new SetRemoteSettingsTask(imeis, file, tc65, pass, filePath));
    }

    private static class SetRemoteSettingsTask extends GeneralTask {

        String[] imeis;
        byte[] file;
        boolean tc65;
        String[] pass;
        String filePath;

        SetRemoteSettingsTask(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
            this.imeis = imeis;
            this.file = file;
            this.tc65 = tc65;
            this.pass = pass;
            this.filePath = filePath;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getRemoteSettings(imeis, file, tc65, pass, filePath);
            return processMessageWaitOK(sm, MainWindow.language[53]);
        }
    }

    /**
     * Queues a firmware upload for the listed devices; the bytes are passed as they are to the
     * message builder.
     */
    protected static void firmwareATM(String[] imeis, byte[] b, String[] servicePass, String filePath) {
        tasks.add(new FirmwareATMTask(imeis, b, servicePass, filePath));
    }

    private static class FirmwareATMTask extends GeneralTask {

        String[] imeis;
        String filePath;
        byte[] b;
        String[] servicePass;

        FirmwareATMTask(String[] imeis, byte[] b, String[] servicePass, String filePath) {
            this.imeis = imeis;
            this.filePath = filePath;
            this.b = b;
            this.servicePass = servicePass;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getFirmwareUpdate(imeis, servicePass, b, filePath);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }

    /**
     * Only asks the server to start reading settings; the results come later through the
     * DEVSETTINGSLOADED case in CheckNewThread.
     */
    protected static void getDevSettings(ArrayList<String[]> imPass) {
        tasks.add(new GetDevSettingsTask(imPass));
    }

    private static class GetDevSettingsTask extends GeneralTask {

        ArrayList<String[]> imPass;

        GetDevSettingsTask(ArrayList<String[]> imPass) {
            this.imPass = imPass;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getGetDevSettings(imPass);
            return processMessageWaitOK(sm, MainWindow.language[329]);
        }
    }

    /**
     * The task goes on the queue before the progress flag is set on CheckNewPassThread.
     */
    public static void smsDevices(List<String> numbers, String sms, boolean needProgress) {
        tasks.add(new SMSDevicesThread(numbers, sms, needProgress));
        CheckNewPassThread.setNeedProgressFlag(needProgress);
    }

    /**
     * The row field holds the needProgress flag and goes into the message as its last argument.
     */
    private static class SMSDevicesThread extends GeneralTask {

        List<String> numbers;
        String sms;
        boolean row;

        SMSDevicesThread(List<String> numbers, String sms, boolean row) {
            this.numbers = numbers;
            this.sms = sms;
            this.row = row;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSMSDevices(numbers, sms, MainWindow.user_name, row);
            return processMessageWaitOK(sm, MainWindow.language[70]);
        }
    }

    /**
     * Only SMSPROGRESS answers update the progress display; any other answer type is ignored and
     * still counts as success.
     */
    public static void getProgress() {
        tasks.add(new GetSmsProgressTask());
    }

    private static class GetSmsProgressTask extends GeneralTask {

        @Override
        public Boolean call() {
            try {
                ServiceMessage ans = getLongAns(ServiceMessage.getGetProgressMessage());
                if (ans.getType() == ServiceMessageType.SMSPROGRESS) {
                    MainWindow.setSmsProgress(new String(ans.getData()));
                }
                return true;
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                disconnect();
                return false;
            }
        }
    }

    /**
     * Queues sending of PDU-encoded SMS texts under the current user name.
     */
    public static void pduSMSDevices(ArrayList<String> sms) {
        tasks.add(new PDUSMSDevicesTask(sms));
    }

    private static class PDUSMSDevicesTask extends GeneralTask {

        ArrayList<String> sms;

        PDUSMSDevicesTask(ArrayList<String> sms) {
            this.sms = sms;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getPDUSMSDevices(MainWindow.user_name, sms);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }

    /**
     * Sends a message and checks its answer. It returns true for OK, and also for NOMODEM and
     * ERRORFILEFORMAT after showing their dialogs. Any other answer type returns false with
     * errorMessage, or the generic text when that is null. IO or interrupt failures disconnect
     * first and also return false. Tasks that re-queue themselves on false therefore retry only in
     * those last two cases.
     */
    private static boolean processMessageWaitOK(ServiceMessage sm, String errorMessage) {
        try {
            ServiceMessage ans = getLongAns(sm);
            if (ans.getType().equals(ServiceMessageType.NOMODEM)) {
                MainWindow.showError(MainWindow.language[193], MainWindow.language[12]);
                return true;
            } else if (ans.getType().equals(ServiceMessageType.ERRORFILEFORMAT)) {
                MainWindow.showError(MainWindow.language[272], MainWindow.language[12]);
                return true;
            } else if (!ans.getType().equals(ServiceMessageType.OK)) {
                MainWindow.showError(errorMessage == null ? MainWindow.language[382] : errorMessage,
                        MainWindow.language[12]);
                return false;
            }
            return true;
        } catch (IOException | InterruptedException ex) {
            Logger.log(StandardError.SERVER, ex);
            disconnect();
            MainWindow.showError(errorMessage == null ? MainWindow.language[382] : errorMessage,
                    MainWindow.language[12]);
            return false;
        }
    }

    /**
     * Anonymous task that asks the server to refresh signal quality data; failures show the
     * generic error text.
     */
    protected static void requestCsqUpdate() {
        tasks.add(new GeneralTask() {
            @Override
            public Boolean call() {
                return processMessageWaitOK(ServiceMessage.getCsqTask(), null);
            }
        });
    }

    /**
     * Queues a call request to the listed devices with the given description.
     */
    protected static void callDevices(List<String> imeis, String descr) {
        tasks.add(new CallDevicesThread(imeis, descr));
    }

    private static class CallDevicesThread extends GeneralTask {

        List<String> imeis;
        String descr;

        CallDevicesThread(List<String> imeis, String descr) {
            this.descr = descr;
            this.imeis = imeis;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getCallDevices(imeis, descr);
            return processMessageWaitOK(sm, MainWindow.language[187]);
        }
    }

    /**
     * Reached from rejAction after the row is hidden; a failure names the IMEI in the error text.
     */
    private static void devRejected(String imei) {
        tasks.add(new RejectDevice(imei));
    }

    private static class RejectDevice extends GeneralTask {

        String imei;

        RejectDevice(String imei) {
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getDeviceRejected(imei);
            return processMessageWaitOK(sm, MainWindow.language[183] + ": " + imei);
        }
    }

    /**
     * Queues sending an edited device, together with its previous version, to the server.
     */
    public static void editDevice(Device newDev, Device oldDev) {
        tasks.add(new EditDeviceTask(newDev, oldDev));
    }

    private static class EditDeviceTask extends GeneralTask {

        Device newDev, oldDev;

        EditDeviceTask(Device newDev, Device oldDev) {
            this.newDev = newDev;
            this.oldDev = oldDev;
        }

        @Override
        public Boolean call() {
            Logger.log("editAction");
            // Both versions are serialized in one byte array, new device first, as the payload of
            // an EDITDEVICE message.
            ArrayList<Device> dev = new ArrayList<>();
            dev.add(newDev);
            dev.add(oldDev);
            byte[] devSerialized;
            try {
                devSerialized = Device.serializeDevices(dev);
            } catch (IOException e) {
                Logger.log(StandardError.DATA, e);
                MainWindow.showError(MainWindow.language[14] + ": " + newDev.getImei(), MainWindow.language[12]);
                return false;
            }
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.EDITDEVICE, devSerialized.length, devSerialized);
            ChangeDialog dialog = (ChangeDialog) MainWindow.changeDialog;
            // When the open change dialog belongs to this IMEI, its buttons are enabled again and
            // the error text is shortened.
            boolean changeDialogUsed = ((dialog != null) && dialog.getImei().equals(newDev.getImei()));
            String errorMessage = MainWindow.language[452];
            if (changeDialogUsed) {
                dialog.setEnabledButtons(true);
                // Cuts the text from the first '.' up to, but not including, the second '.'.
                // Example: "A. B. C" becomes "A" + ". C", which is "A. C".
                int ind = errorMessage.indexOf(".");
                errorMessage = errorMessage.substring(0, ind) + errorMessage.substring(errorMessage.indexOf(".", ind + 1));
            }
            Logger.log("editActionFinished");
            // A failed edit only stops here for devices with status -1 or lower: their new-devices
            // row is aborted and false is returned. Otherwise the code continues to unblock the
            // device even after a failure.
            if (!processMessageWaitOK(sm, errorMessage)) {
                if (newDev.getStatus() <= -1) {
                    MainWindow.showError(errorMessage, MainWindow.language[12]);
                    NewDevsTableModel model = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
                    model.abortRow(model.getRow(newDev.getImei()), true);
                    return false;
                }
            }
            // The device is unblocked for the current user; the change dialog is closed only when
            // it belongs to this device.
            DBHelper.unblockDevice(newDev.getImei(), MainWindow.user_name);
            if (changeDialogUsed) {
                dialog.dispose();
            }
            return true;
        }
    }

    public static void muchApproveDevices() {
        tasks.add(new MuchApproveDevices());
    }

    private static class MuchApproveDevices extends GeneralTask {

        @Override
        public Boolean call() {
            // REGISTEREDEVICE with no payload. On failure the task puts itself back at the end of
            // the queue, so it is retried after the work already queued. While disconnected, the
            // run loop would drop it.
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.REGISTEREDEVICE, 0, null);
            if (!processMessageWaitOK(sm, null)) {
                tasks.add(this);
                SwingUtilities.invokeLater(() -> {
                    MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);
                });
                return false;
            }
            return true;
        }
    }

    /**
     * Polling entry point: adds a check only when connected and fewer than three tasks are
     * waiting, so ticks don't build up a backlog.
     */
    protected static void checkNewDevices() {
        if (tasks.size() < 3 && connected) {
            tasks.add(new CheckNewThread());
        }
    }

    private static class CheckNewThread extends GeneralTask {

        @Override
        public Boolean call() {
            try {
                // The answer's type says which server-side event is ready; each case starts the
                // matching follow-up request.
                ServiceMessage sm = getLongAns(ServiceMessage.getNewList());
                try {
                    Calendar cal = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    // Reports are requested for a window from 24 hours before to 2 hours after the
                    // current time. It uses server time when settings are loaded, else the local
                    // clock. Example: time T gives T - 86,400,000 ms to T + 7,200,000 ms.
                    long time = ((MainWindow.serverSettings == null) ? System.currentTimeMillis()
                            : MainWindow.serverSettings.currentServerTimeMillis());
                    cal2.setTime(new Date(time + 2 * 60 * 60 * 1000));
                    cal.setTime(new Date(time - 24 * 60 * 60 * 1000));
                    // Answer types with no case here do nothing and the check still returns true.
                    switch (sm.getType()) {
                        case GETWARSET:
                            HostConnection.getMonitoringSet(true);
                            break;
                        case CALLREPORTREADY:
                            DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), 0);
                            break;
                        case UPDREPORTREADY:
                            DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), 2);
                            break;
                        case SETTINGSREPORTREADY:
                            DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), 3);
                            break;
                        case SMSREPORTREADY:
                            DBHelper.getRemoteAutoReport(cal.getTime(), cal2.getTime(), 1);
                            break;
                        case RAWSMSREPORTREADY:
                            HostConnection.getRawSmsReportReady();
                            break;
                        case DEVSETTINGSLOADED:
                            // A second request fetches the loaded settings. A DATA payload repeats
                            // "imei;length;text;". The length prefix lets the text itself contain
                            // ';'.
                            sm = getLongAns(new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, null));
                            if (sm.getType() == ServiceMessageType.DATA) {
                                String settings = new String(sm.getData(), StandardCharsets.UTF_8);
                                int ind = 0;
                                int allLength = settings.length();
                                // Trace for "111;3;abc;222;2;xy;": the first pass reads imei
                                // "111", length 3 and text "abc", then moves ind to 5+1+3+1 = 10.
                                // The second pass reads "222", length 2 and "xy", ending at 19.
                                // The loop stops when no ';' is left after ind, when that ';' is
                                // the last character, or when it sits at index 0.
                                while (settings.indexOf(";", ind) > 0 && settings.indexOf(";", ind) != allLength - 1) {
                                    int next = settings.indexOf(";", ind);
                                    String imei = settings.substring(ind, next);
                                    next = settings.indexOf(";", next + 1);
                                    int length = Integer.parseInt(settings.substring(ind + imei.length() + 1, next));
                                    String set = settings.substring(next + 1, next + 1 + length);
                                    ind = next + 1 + length + 1;
                                    // Error answers are reported per IMEI with a matching message
                                    // and skipped; they are not written to a file.
                                    if (Command.isErrorAnswer(set)) {
                                        if (Command.isErrorPassSetAns(set)) {
                                            MainWindow.updSettingsLoaded(
                                                    imei, MainWindow.language[185], "");
                                        } else if (Command.isBadConnectionError(set)) {
                                            MainWindow.updSettingsLoaded(
                                                    imei, MainWindow.language[196], "");
                                        } else if (Command.isUnknownCommandError(set)) {
                                            MainWindow.updSettingsLoaded(
                                                    imei, MainWindow.language[330], "");
                                        } else {
                                            MainWindow.updSettingsLoaded(
                                                    imei, MainWindow.language[12] + ": " + set, "");
                                        }
                                        continue;
                                    }
                                    // The target comes from the map filled when the request was
                                    // made. A directory target gets a file named after the IMEI
                                    // with the .atm2 extension inside it.
                                    File f = MainWindow.saveLoadedSettings.get(imei);
                                    if (f.isDirectory()) {
                                        f = new File(f.getAbsolutePath() + File.separatorChar + imei + ".atm2");
                                    }
                                    // Any old file is deleted first so the new text fully replaces
                                    // it.
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    // try-with-resources closes the stream, even when writing
                                    // fails; the text is written as UTF-8.
                                    try(FileOutputStream out = new FileOutputStream(f)) {
                                        try {
                                            out.write(set.getBytes(StandardCharsets.UTF_8));
                                        } catch (UnsupportedEncodingException ex) {
                                            Logger.log(StandardError.DATA, ex);
                                            out.write(set.getBytes());
                                        }
                                    }
                                    // The row for this IMEI is updated with the absolute path of
                                    // the written file.
                                    String path = f.getAbsolutePath();
                                    MainWindow.updSettingsLoaded(imei, MainWindow.language[327], path);
                                }
                            }
                            break;
                    }
                    return true;
                } catch (StreamCorruptedException | ClassCastException e) {
                    Logger.log(StandardError.SYSTEM, e);
                    return true;
                }
            } catch (IOException | InterruptedException e) {
                Logger.log(StandardError.SERVER, e);
                disconnect();
                return false;
            }
        }
    }

    /**
     * Queues removal of the listed devices from the server's registered set.
     */
    protected static void removeDevices(List<String> list) {
        tasks.add(new RemoveDeviceThread(list));
    }

    private static class RemoveDeviceThread extends HostConnection.GeneralTask {

        private final List<String> devs;

        RemoveDeviceThread(List<String> list) {
            devs = list;
        }

        @Override
        public Boolean call() {
            // IMEIs are joined with commas and encoded with the default charset. Example:
            // ["1","2","3"] becomes "1,2,3"; an empty list gives an empty payload.
            byte[] ser = devs.stream().reduce((x, y) -> x.concat(",").concat(y)).orElse("").getBytes();
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, ser.length, ser);
            // Same retry scheme as MuchApproveDevices: on failure the task re-queues itself and an
            // error is shown on the event thread.
            if (!HostConnection.processMessageWaitOK(sm, null)) {
                HostConnection.tasks.add(this);
                SwingUtilities.invokeLater(() -> {
                    MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);
                });
                return false;
            }
            return true;
        }
    }

    /**
     * Despite the name, it queues a task that loads the full server settings.
     */
    public static void isServerMain() {
        tasks.add(new GetServerSettingsTask());
    }

    private static class GetServerSettingsTask extends GeneralTask {

        @Override
        public Boolean call() throws Exception {
            // Parse errors are not caught here; they propagate from call to the run loop's
            // handler, which logs them and pauses for a second.
            ServiceMessage ans = HostConnection.getLongAns(ServiceMessage.getServerSettings());
            Logger.log("ServerSettings: " + ans);
            MainWindow.serverSettings = ServerSettings.parseSettings(new String(ans.getData()));
            // Later code reads MainWindow.serverSettings, for example the time source in
            // CheckNewThread and the address range in addAction.
            MainWindow.mainMode = MainWindow.serverSettings.isMainMode();
            ArrayList<String> cols = ParseFiles.getColumnsShown();
            // In terminal mode the monitoring tab and warning controls appear and the monitoring
            // set is requested; otherwise the tab and the "warn" column are removed.
            if (MainWindow.serverSettings.isTerminal()) {
                MainWindow.jTabbedPane1.addTab(MainWindow.language[460], MainWindow.mw.servDelTab);
                HostConnection.getMonitoringSet(true);
                ShowColumnsDialog.warnCheck.setVisible(true);
                MainWindow.allWarnings.setVisible(true);
                MainWindow.warnRadio.setVisible(true);
            } else {
                MainWindow.jTabbedPane1.remove(MainWindow.mw.servDelTab);
                cols.remove("warn");
                ShowColumnsDialog.warnCheck.setVisible(false);
            }
            MainWindow.updColumnsDisp(cols);
            return true;
        }
    }

    /**
     * Every request goes through here. It connects first, then blocks on the Sender until an
     * answer or its timeout.
     */
    private static ServiceMessage getLongAns(ServiceMessage sm) throws IOException, InterruptedException {
        connect();
        ServiceMessage answer = sender.addAndGetQuery(sm);
        // A missing answer is turned into an IOException so callers handle it like a dropped
        // connection, usually by disconnecting.
        if (answer == null) {
            throw new IOException("Answer null");
        }
        // A version mismatch shows its dialog once, sets loginResult to VERSERROR and always
        // throws. Any later normal answer clears vmismatch, so a new mismatch is reported again.
        if (answer.getType() == ServiceMessageType.VERSION_ERROR) {
            if (!vmismatch) {
                MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                vmismatch = true;
                loginResult = HostConnection.VERSERROR;
            }
            throw new IOException("Version error");
        }
        vmismatch = false;
        return answer;
    }

    /**
     * Lets code outside this class queue its own GeneralTask subclasses on the shared queue.
     */
    public static void addTask(GeneralTask task) {
        tasks.add(task);
    }

    /**
     * Common base for queued work; the run loop ignores the Boolean each call returns.
     */
    protected static abstract class GeneralTask implements Callable<Boolean> {

    }

    /**
     * Worker loop: runs until the thread is interrupted. It blocks on take, so it sleeps while the
     * queue is empty.
     */
    @Override
    public void run() {
        while (!this.isInterrupted()) {
            try {
                try {
                    GeneralTask t = tasks.take();
                    // Only logs a warning when more than 15 tasks are still waiting after the
                    // take; nothing is dropped.
                    if (tasks.size() > 15) {
                        Logger.log("TOO LARGE QUEUE! TASKSSIZE: " + tasks.size() + " // " + tasks + " // " + t);
                    }
                    // While disconnected, the task already taken is dropped after a one-second
                    // pause.
                    if (connected) {
                        t.call();
                    } else {
                        TimeUnit.SECONDS.sleep(1);
                    }
                } catch (Exception e) {
                    Logger.log(StandardError.SYSTEM, e);
                    // An interrupt is passed to the outer catch.
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (InterruptedException e) {
                Logger.log(StandardError.SYSTEM, e);
                // interrupt() sets the flag again after the catch cleared it, so the while
                // condition ends the loop.
                interrupt();
            }
        }
    }

    /**
     * Approve action for the new-devices table. It reads and checks the row under the table's
     * lock, then either approves the device through DBHelper or aborts the row and queues an
     * address refresh.
     */
    protected static Action addAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean valid = true;
            String devType = "";
            int modelRow;
            String description, imei, pass, address;
            Device existingDev;
            Boolean ipType;
            // Locking the table keeps this action and rejAction from working on rows at the same
            // time.
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                if (modelRow < 0) {
                    return;
                }
                description = new String(MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN).toString());
                System.out.println(description);
                imei = MainWindow.newDevsTable.getModel().getValueAt(
                        modelRow, NewDevsTableModel.IMEI_COLUMN).toString();
                if (isBlockedRow(imei, description, modelRow)) {
                    return;
                }
                Logger.log("addAction");
                // Characters flagged by Validation.isBadCharacter are removed. If Validation flags
                // only 'x', "axb" becomes "ab", the cleaned text is written back, and the action
                // stops so the user must trigger it again.
                StringBuilder descrBuilder = new StringBuilder();
                for (char c : description.toCharArray()) {
                    if (Validation.isBadCharacter(c)) {
                        valid = false;
                    } else {
                        descrBuilder.append(c);
                    }
                }
                description = descrBuilder.toString();
                if (!valid) {
                    MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, NewDevsTableModel.DESCRIPTION_COLUMN);
                    return;
                }
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).hideRow(modelRow, true);
                // The existing device is looked up in the main table first, then in the
                // new-devices model.
                existingDev = DeviceTableModel.getDevice(imei);
                if (existingDev == null) {
                    existingDev = ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getDevice(imei);
                }
                pass = MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.PASSWORD_COLUMN).toString();
                ipType = (Boolean) MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.CONNECTION_TYPE_COLUMN);
                address = MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.ADDRESS_COLUMN).toString();
                devType = MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.DEVICE_TYPE_COLUMN).toString();
                // Device types language[189] and language[190] are sent as an empty type string.
                boolean tc65 = devType.equals(MainWindow.language[189]);
                if (tc65 || devType.equals(MainWindow.language[190])) {
                    devType = "";
                }
                // Serial branch: requests the free COM pairs and polls every 100 ms until
                // GetFreeComsTask stores them. It gives up if the connection drops, and interrupts
                // are only logged.
                if (!ipType) {
                    address = ((address != null) && (!address.isEmpty())) ? address : "";
                    getFreeComs();
                    Logger.log("get coms check");
                    while (ChangeDialog.comPairs == null) {
                        if (!HostConnection.connected) {
                            return;
                        }
                        try {
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.log(StandardError.SYSTEM, ex);
                        }
                    }
                    Logger.log("got coms check");
                    // modifiable copy, ports already used in the table are removed below
                    List<String> cps = new ArrayList<>(Arrays.asList(ChangeDialog.comPairs));
                    // The address is kept when it is in the free list, or when it ends the
                    // existing device's address and that device has status -2. It gets a "COM"
                    // prefix when missing, so "5" becomes "COM5".
                    if ((existingDev.getAddress().toString().endsWith(address) && (existingDev.getStatus() == -2))
                            || cps.contains(address)) {
                        address = address.startsWith("COM") ? address : "COM".concat(address);
                    } else {
                        // Otherwise, addresses already used in the table are removed from the free
                        // list. The first remaining entry is proposed if it is a valid pair port,
                        // an error is shown, and the row fails validation.
                        int rows = MainWindow.newDevsTable.getModel().getRowCount();
                        for (int i = 0; i < rows; i++) {
                            cps.remove(MainWindow.newDevsTable.getValueAt(i, NewDevsTableModel.ADDRESS_COLUMN).toString());
                        }
                        if (!cps.isEmpty() && Validation.isPairComPort(cps.get(0))) {
                            MainWindow.newDevsTable.setValueAt(cps.get(0), modelRow, NewDevsTableModel.ADDRESS_COLUMN);
                        } else {
                            MainWindow.newDevsTable.setValueAt("", modelRow, NewDevsTableModel.ADDRESS_COLUMN);
                        }
                        MainWindow.showError(MainWindow.language[36].concat(address).concat(" ").concat(MainWindow.language[286]),
                                MainWindow.language[12]);
                        valid = false;
                    }
                } else {
                    // IP branch: an empty address falls back to the existing device's "ip:port"
                    // when that device uses IP, else stays empty.
                    address = ((address != null) && (!address.isEmpty())) ? address :
                            ((existingDev != null) && (existingDev.isIp()) ?
                            existingDev.getIP().concat(":").concat(String.valueOf(existingDev.getPort())) : "");
                    int indexOfDelimiter = address.indexOf(":");
                    String ip = "", port = "";
                    if (indexOfDelimiter == -1) {
                        port = address.isEmpty() ? "" : "-1";
                    } else {
                        ip = address.substring(0, indexOfDelimiter);
                        port = address.substring(indexOfDelimiter + 1);
                    }
                    // Valid when the ip is empty or has a port, the ip passes isIP with the flag
                    // true, and the port is empty or passes isPort.
                    valid = (ip.isEmpty() || ! port.isEmpty())
                            && Validation.isIP(ip, true) && (port.isEmpty() || Validation.isPort(port));
                    // A valid address is then checked against the server: when the ip matches the
                    // server IP and the port lies within portFirst to portLast inclusive,
                    // availability is checked for a non-empty ip. Any other address gets the
                    // language[452] error and fails.
                    if (!valid) {
                        MainWindow.showError(MainWindow.language[263].concat(" '").concat(address).concat("'"), MainWindow.language[12]);
                    } else if (ip.equals(MainWindow.serverSettings.getIP()) && (
                            Integer.parseInt(port) >= MainWindow.serverSettings.getPortFirst()
                            && Integer.parseInt(port) <= MainWindow.serverSettings.getPortLast())) {
                        if (!ip.isEmpty() && !SetAddress.checkAvailable(ip, Integer.parseInt(port), imei, MainWindow.serverSettings)) {
                            MainWindow.showError(MainWindow.language[21], MainWindow.language[12]);
                            valid = false;
                        }
                    } else {
                        MainWindow.showError(MainWindow.language[452], MainWindow.language[12]);
                        valid = false;
                    }
                }
            }
            // Approval needs both a valid row and a password accepted by
            // Validation.isServiceModePassword; anything else aborts the row, telling abortRow
            // whether validation failed.
            if (valid && Validation.isServiceModePassword(pass)) {
                Logger.log("APPROVE");
                DBHelper.deviceApproved(imei, pass, description, ipType, address, existingDev, devType);
            } else {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).abortRow(modelRow, !valid);
                System.out.println(description);
                // The description column receives the cleaned description.
                MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, NewDevsTableModel.DESCRIPTION_COLUMN);
                // Queues a request for the server to refresh the address of this device, and
                // remembers the row for reselection.
                updateDeviceAddress(imei);
                NewDevsTableModel.selectedRow = modelRow;
            }
        }
    };

    /**
     * Queues an address-update request for the given IMEI.
     */
    private static void updateDeviceAddress(String imei) {
        tasks.add(new UpdateDeviceAddressThread(imei));
    }

    private static class UpdateDeviceAddressThread extends GeneralTask {

        private final String imei;

        private UpdateDeviceAddressThread(String imei) {
            this.imei = imei;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getUpdateDeviceAddress(imei);
            // Failures show the generic error text through processMessageWaitOK.
            return processMessageWaitOK(sm, null);
        }

    }

    /**
     * A row counts as blocked when its description cell is not editable, when its description
     * equals status text language[446] or language[447], or when a different device is currently
     * blocked in the main table.
     */
    private static boolean isBlockedRow(String imei, String description, int modelRow) {
        return (!MainWindow.newDevsTable.isCellEditable(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN))
                || (description.equals(MainWindow.language[446]) || description.equals(MainWindow.language[447]))
                || ((DeviceTableModel.blockedDevice != null) && (!DeviceTableModel.blockedDevice.getImei().equals(imei)));

    }

    /**
     * Reject action for the new-devices table: under the table lock it finds the row, skips
     * blocked rows and hides the row, then queues the rejection outside the lock.
     */
    protected static Action rejAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            String description = "";
            int modelRow;
            String imei;
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                if (modelRow < 0) {
                    return;
                }
                imei = MainWindow.newDevsTable.getModel().getValueAt(
                        modelRow, NewDevsTableModel.IMEI_COLUMN).toString();
                description = MainWindow.newDevsTable.getModel().
                        getValueAt(modelRow, NewDevsTableModel.DESCRIPTION_COLUMN).toString();
                if (isBlockedRow(imei, description, modelRow)) {
                    return;
                }
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).hideRow(modelRow, false);
            }
            Logger.log("DISAPPROVE");
            NewDevsTableModel.selectedRow = modelRow;
            devRejected(imei);
        }
    };

    /**
     * Takes the row from the action command when it is a number, else uses the single selected
     * row. It returns -1 when no row or several rows are selected. An edit in progress on that row
     * is stopped so the typed value reaches the model before it is read.
     */
    private static int getRowAndStopEdit(ActionEvent e) {
        int modelRow;
        try {
            modelRow = Integer.parseInt(e.getActionCommand());
        } catch (NumberFormatException ignored) {
            if (MainWindow.newDevsTable.getSelectedRows().length != 1) {
                return -1;
            }
            modelRow = MainWindow.newDevsTable.getSelectedRow();
        }
        if (modelRow == MainWindow.newDevsTable.getEditingRow()) {
            MainWindow.newDevsTable.editingStopped(null);
        }
        return modelRow;
    }

}
