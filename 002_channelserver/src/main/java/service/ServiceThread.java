/*
 * Runs a TCP service endpoint for client sessions and answers their typed service messages. run
 * binds the socket and starts one SingleService thread per accepted connection, and doOrWait turns
 * each request into a response. Requests are served from the device cache, by queueing work on the
 * modem or worker threads, or by reading and writing settings files. Report delivery takes two
 * steps: addNeedReport records that a user asked for a kind of report, and when that report
 * becomes ready, addReports moves it into the user's ready set, which NEW requests drain one entry
 * at a time. closeAll stops every tracked session thread and then closes the listening socket,
 * which ends the accept loop.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.Notification;
import enums.ServiceMessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import utils.Pair;
import utils.Warning;
import utils.parser.LongParser;
import utils.parser.ParseFiles;

import static channelserver.DBHelper.language;
import static channelserver.NIOServer.startLogLine;
import static utils.Logger.log;

/**
 * Only the bind address is per instance; the socket, notification maps and thread queues are
 * static, so every session and worker sees the same state.
 */
public class ServiceThread implements Runnable {

    private final InetAddress IP;
    private final Integer PORT;
    /**
     * Assigned by run and closed by closeAll; being static, it refers to the socket of whichever
     * instance ran last.
     */
    private static ServerSocket serverSocket = null;
    /**
     * Per user name, the report kinds the user asked for that are not yet ready.
     */
    protected static final Map<String, ConcurrentSkipListSet<Notification>> needNotifications = new ConcurrentHashMap<>();
    /**
     * Per user name, reports that are ready and wait to be fetched with a NEW request.
     */
    protected static final Map<String, ConcurrentSkipListSet<Notification>> notifications = new ConcurrentHashMap<>();
    /**
     * Holds the accepted session threads; every reader casts the entries to SingleService.
     */
    protected static final Queue<Thread> singleThreads = new LinkedBlockingQueue<>(Set.of());
    protected static final ConcurrentLinkedQueue<Thread> foreignThreads = new ConcurrentLinkedQueue<>(new ArrayList<>());

    public ServiceThread(String ip, int port) throws UnknownHostException {
        IP = InetAddress.getByName(ip);
        PORT = port;
    }

    /**
     * Session threads are closed before the server socket. Closing the socket makes the blocked
     * accept in run throw, and the loop then ends on its isClosed check.
     */
    public static void closeAll() {
        if (foreignThreads != null) {
            Iterator<Thread> t = foreignThreads.iterator();
            while (t.hasNext()) {
                ((ForeignService) t.next()).close();
            }
        }
        Iterator<Thread> t = singleThreads.iterator();
        while (t.hasNext()) {
            ((SingleService) t.next()).close();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            log(ex);
        }
    }

    /**
     * Only the ATM settings branch can throw IOException here; all other failures come back as
     * reject, no-data or no-modem responses, and unknown types get a wait message.
     */
    public static ServiceMessage doOrWait(String userName, ServiceMessage message) throws IOException {
        Notification report;
        switch (message.getType()) {
            case NEW:
                // A user with no entry gets a throwaway empty set, which is not stored, so the
                // reply is no-data.
                ConcurrentSkipListSet<Notification> notificationSet = notifications.getOrDefault(userName, new ConcurrentSkipListSet<>(Set.of()));
                // pollFirst removes only the lowest-ordered pending report, so each NEW request
                // delivers one notification and repeated requests drain the rest.
                if ((report = notificationSet.pollFirst()) == null) {
                    return ServiceMessage.getNoDataResponse();
                }
                switch (report) {
                    case CALL_REPORT_READY:
                        return ServiceMessage.getCallReportReady();
                    case UPD_REPORT_READY:
                        return ServiceMessage.getUpdReportReady();
                    case SET_REPORT_READY:
                        return ServiceMessage.getSettingsReportReady();
                    case SMS_REPORT_READY:
                        return ServiceMessage.getSMSReportReady();
                    case RAW_SMS_REPORT_READY:
                        return ServiceMessage.getRawSmsReportReady();
                    case DEV_SET_LOADED:
                        return new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, null);
                    case WARN_UPDATED:
                        return ServiceMessage.getWarnSet();
                }
                return ServiceMessage.getNoDataResponse();
            case DEVICEINFO:
                String smData = new String(message.getData(), Charset.forName("cp1251"));
                if (smData.contains("WHERE devices.imei=")) {
                    // 19 skips the 18 characters of "WHERE devices.imei" plus the following "=",
                    // so parsing starts at the first IMEI digit.
                    long imei = new LongParser().parse(smData.substring(smData.indexOf("WHERE devices.imei") + 19));
                    Device device = DispatcherCache.getDevice(Long.toString(imei));
                    // A device flagged as removed answers NONE even while it is still cached.
                    if (device != null && !DispatcherCache.isRemovedImei(Long.toString(imei))) {
                        return ServiceMessage.dataMessage("imei###state###ips###ports###channel###description###password###delivery###devtype###interfaces###serveraddress###encapsulation###hardware###build###callback###address###phone1###phone2###timetable###otap###firmware###revision###csq###sim###disdate###blocked###gpio:"
                                + device);
                    } else {
                        return ServiceMessage.dataMessage("NONE");
                    }
                } else {
                    return ServiceMessage.getRejectResponse();
                }
            case SERVERTYPE:
                return ServiceMessage.getServerSettingsMessage(NIOServer.mainMode, WorkerThread.rulesIp, WorkerThread.rulesPort1, WorkerThread.rulesPort2,
                        Warning.isServerMonitoring, Warning.getWarningParams());
            case CALLDEVICES:
                if (ModemThread.isAlive()) {
                    // Payload "first@@@n1;n2" becomes addCall("first", [n1, n2]); with no "@@@"
                    // separator the request is rejected.
                    String body[] = new String(message.getData()).split("@@@", 2);
                    if (body.length != 2) {
                        return ServiceMessage.getRejectResponse();
                    }
                    ModemThread.addCall(body[0], new LinkedList<>(Arrays.asList(body[1].split(";"))));
                    // The call report reaches this user only after callReportReady runs while the
                    // user has a connected session.
                    addNeedReport(userName, Notification.CALL_REPORT_READY);
                    return ServiceMessage.getOKResponse();
                } else {
                    return ServiceMessage.getNoModemResponse();
                }
            case PDUSMSDEVICES:
                if (ModemThread.isAlive()) {
                    String list[] = new String(message.getData()).split("@@@", 2);
                    if (list.length != 2) {
                        return ServiceMessage.getRejectResponse();
                    }
                    String u = list[0];
                    List<String> l = Arrays.asList(list[1].split("%%%"));
                    addNeedReport(userName, Notification.UPD_REPORT_READY);
                    ModemThread.addPDUSMS(new Pair<>(u, new LinkedList<>(l)));
                    return ServiceMessage.getOKResponse();
                } else {
                    return ServiceMessage.getNoModemResponse();
                }
            case SMSDEVICES:
                if (ModemThread.isAlive()) {
                    log("Thread sms is alive!");
                    String body = new String(message.getData());
                    if (!body.contains("^^^")) {
                        return ServiceMessage.getRejectResponse();
                    }
                    // Expected payload is "user@@@type@@@text^^^num1%%%num2". For example
                    // "u@@@row@@@hi^^^1%%%2" gives text "hi", numbers [1, 2] and a raw SMS report.
                    // Text ending in "^^^" would leave no numbers, so it is rejected.
                    String ddata[] = body.split("@@@", 3);
                    if (ddata.length < 3 || !ddata[2].contains("^^^") || ddata[2].endsWith("^^^")) {
                        return ServiceMessage.getRejectResponse();
                    }
                    String user = ddata[0];
                    String type = ddata[1];
                    String sms = ddata[2].substring(0, ddata[2].indexOf("^^^"));
                    String numbers[] = ddata[2].split("\\^\\^\\^")[1].split("%%%");
                    addNeedReport(userName, type.equalsIgnoreCase("row") ? Notification.RAW_SMS_REPORT_READY : Notification.SMS_REPORT_READY);
                    ModemThread.addSMS(user, type, sms, numbers);
                    return ServiceMessage.getOKResponse();
                } else {
                    log("Thread sms isn't alive!");
                    return ServiceMessage.getNoModemResponse();
                }
            case GETDELSET:
                LinkedList<String> res = ParseFiles.getDeliverySettings();
                // A null list and an empty list both answer no-data.
                if (res != null && !res.isEmpty()) {
                    return ServiceMessage.getDelSet(res);
                } else {
                    return ServiceMessage.getNoDataResponse();
                }
            case SETDELSET:
                // The -1 limit keeps trailing empty fields, so positions survive: "a;;" yields
                // ["a", "", ""]. The same list is saved to file and handed to the modem thread.
                String set[] = new String(message.getData()).split(";", -1);
                LinkedList<String> resset = new LinkedList<>(Arrays.asList(set));
                ParseFiles.setDeliverySettings(resset);
                ModemThread.setDeliverySettings(resset);
                return ServiceMessage.getOKResponse();
            case GETWARSET:
                LinkedList<String> res2 = ParseFiles.getWarnSettings();
                if (res2.isEmpty()) {
                    return ServiceMessage.getNoDataResponse();
                } else {
                    return ServiceMessage.getWarnSet(res2);
                }
            case SETWARSET:
                set = new String(message.getData()).split(";", -1);
                resset = new LinkedList<>(Arrays.asList(set));
                // "1" is put in front of the client fields before saving. Warning.update then
                // reloads, and every connected session is told the warning settings changed.
                resset.addFirst("1");
                ParseFiles.setWarnSettings(resset);
                Warning.update();
                warnUpdated();
                return ServiceMessage.getOKResponse();
            case GETSMSPROGRESS:
                return ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft());
            case CSQUPDATETASK:
                // Sending runs on a worker so the client gets OK at once; each IMEI currently in
                // the online map gets a CSQ command.
                WorkerThread.addTaskExecutor(() -> {
                    for (Entry<String, SocketChannel> entry : NIOServer.onlineImei.entrySet()) {
                        CommandsThread.sendAutoCommand(Command.csqCommand, entry.getKey());
                    }
                });
                return ServiceMessage.getOKResponse();
            case SENDCOMMANDS:
                // New commands from the database are appended to each IMEI's pending queue. Only
                // IMEIs with an online channel are sent right away; the others keep their queue. A
                // database error is only logged, because the client has already been answered OK.
                WorkerThread.addTaskExecutor(() -> {
                    try {
                        HashMap<String, List<RemoteDevCommand>> coms = DBHelper.getNewCommands();
                        for (Entry<String, List<RemoteDevCommand>> entry : coms.entrySet()) {
                            SocketChannel sc = NIOServer.onlineImei.get(entry.getKey());
                            ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(entry.getKey());
                            if(list == null){
                                list = new ConcurrentLinkedQueue<>();
                            }
                            list.addAll(entry.getValue());
                            WorkerThread.devCommands.put(entry.getKey(), list);
                            if (sc != null) {
                                WorkerThread.sendCommands(sc, entry.getKey());
                            }
                        }
                    } catch (SQLException ex) {
                        log(ex);
                    }
                });
                return ServiceMessage.getOKResponse();
            case FIRMWAREUPDATE:
                if (NIOServer.mainMode) {
                    // Payload is "imeis@@@description@@@firmware bytes"; outside main mode the
                    // request is rejected.
                    String cmd[] = new String(message.getData()).split("@@@", 3);
                    if (cmd.length < 3) {
                        return ServiceMessage.getRejectResponse();
                    }
                    String imeis = cmd[0];
                    // The description is decoded again as Cp1251, a single-byte charset, so its
                    // character count equals its byte count.
                    String descr = new String(message.getData(), Charset.forName("Cp1251")).split("@@@", 3)[1];
                    cmd[1] = descr;
                    String[] ims = imeis.split(";", 0);
                    // Byte offset of the firmware: header length plus two 3-byte separators. This
                    // matches the raw bytes only while each header character is one byte. For
                    // example, IMEIs "1=a" (3) and description "fw" (2) give 3+3+2+3 = 11, so the
                    // binary starts at byte 11.
                    int length = cmd[0].length() + 3 + cmd[1].length() + 3;
                    int binLength = message.getData().length - length;
                    if (binLength < 0) {
                        return ServiceMessage.getRejectResponse();
                    }
                    byte[] firmware = new byte[binLength];
                    System.arraycopy(message.getData(), length, firmware, 0, binLength);
                    // One FirmUpdate, cut into pages, is shared by every listed IMEI, and each
                    // IMEI gets its own wrapper.
                    createLongStatedCommand(ims, new FirmUpdate(FirmUpdate.cutToPages(firmware), descr));
                    log("Firmware accepted: " + firmware.length);
                    addNeedReport(userName, Notification.UPD_REPORT_READY);
                    return ServiceMessage.getOKResponse();
                } else {
                    return ServiceMessage.getRejectResponse();
                }
            case REMOTESETTINGS:
                // Payload is "imei=value;...@@@description@@@flag@@@body". Flag "1" sends the
                // body's raw bytes as TC65 settings; any other flag parses the body as ATM
                // commands.
                String ddata[] = new String(message.getData()).split("@@@", 4);
                if (ddata.length != 4 || !NIOServer.mainMode) {
                    return ServiceMessage.getRejectResponse();
                }
                String descr = new String(message.getData(), Charset.forName("Cp1251")).split("@@@", 4)[1];
                ddata[1] = descr;
                String[] imsPass = ddata[0].split(";");
                boolean tc65 = ddata[2].equals("1");
                if (tc65) {
                    RemoteSettingsTC65 rem = new RemoteSettingsTC65(ddata[3].getBytes(), ddata[1]);
                    createLongStatedCommand(imsPass, rem);
                    addNeedReport(userName, Notification.SET_REPORT_READY);
                    log("Settings accepted");
                    return ServiceMessage.getOKResponse();
                } else {
                    try {
                        RemoteSettingsATM settingsATM = new RemoteSettingsATM(ATMCommand.getCommandsFromString(ddata[3]), ddata[1]);
                        createLongStatedCommand(imsPass, settingsATM);
                        log("Settings accepted");
                        addNeedReport(userName, Notification.SET_REPORT_READY);
                        return ServiceMessage.getOKResponse();
                    } catch (IOException ex) {
                        log(ex);
                        // Only ATM format errors become a file-format response; any other
                        // IOException is rethrown to the caller.
                        if (ex.getMessage().contains("ATMCommand: wrong format")) {
                            return ServiceMessage.getErrorFileFormatResponse();
                        } else {
                            throw ex;
                        }
                    }
                }
            case BLOCKEDMODEM:
                String data = new String(message.getData());
                log("Modem was blocked " + data);
                // "imei:by:user" splits into the IMEI and the user, which are recorded in the
                // cache as a blocked or unblocked event.
                String[] imei_user = data.split(":by:", 2);
                if (imei_user.length < 2) {
                    return ServiceMessage.getRejectResponse();
                }
                DispatcherCache.updateDevice(imei_user[0], new Pair<>("blocked", imei_user[1]));
                return ServiceMessage.getOKResponse();
            case UNBLOCKEDMODEM:
                data = new String(message.getData());
                log("Modem was unblocked " + data);
                imei_user = data.split(":by:", 2);
                if (imei_user.length < 2) {
                    return ServiceMessage.getRejectResponse();
                }
                DispatcherCache.updateDevice(imei_user[0], new Pair<>("unblocked", imei_user[1]));
                return ServiceMessage.getOKResponse();
            case KEEPALIVE:
                return ServiceMessage.keepAlive();
            default:
                return ServiceMessage.waitMessage();
        }
    }

    /**
     * Each entry must be "imei=value". tasksImeis counts the queued tasks per IMEI, so an IMEI
     * listed twice ends at 2, and the pair is appended to the shared task list.
     */
    private static void createLongStatedCommand(String[] imsPass, LongCommand command) {
        for (String imsPas : imsPass) {
            String x[] = imsPas.split("=", 2);
            WorkerThread.tasksImeis.merge(x[0], 1, Integer::sum);
            WorkerThread.tasks.add(new Pair<>(x[0], new LongStatedCommand(command, x[1])));
        }
    }

    /**
     * The first request stores a new set for the user, and later ones are added into it; set
     * semantics make a repeated request count once.
     */
    protected static void addNeedReport(String user, Notification report) {
        needNotifications.merge(user, new ConcurrentSkipListSet<>(Set.of(report)), (a, b) -> {
            a.addAll(b);
            return a;
        });
    }

    private static boolean removeNotificationNeed(String user, Notification report) {
        // Throws NullPointerException when the user never asked for any report; addReports relies
        // on catching it.
        return needNotifications.get(user).remove(report);
    }

    private static void addReport(String user, Notification report) {
        notifications.merge(user, new ConcurrentSkipListSet<>(Set.of(report)), (a, b) -> {
            a.addAll(b);
            return a;
        });
    }

    /**
     * Each connected session whose name had asked for this report has the request moved into its
     * ready set. Sessions without a request entry throw NullPointerException, which is swallowed
     * so the loop goes on. Requests from users with no session stay pending. The ready set is
     * keyed by name, so sessions sharing a name share one set.
     */
    private static void addReports(Notification report) {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            try {
                if (removeNotificationNeed(ss.name, report)) {
                    addReport(ss.name, report);
                }
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public void run() {

        try {
            // A failed bind is logged and ends this thread, so no sessions are ever accepted.
            serverSocket = new ServerSocket();
            SocketAddress sa = new InetSocketAddress(IP, PORT);
            serverSocket.bind(sa);
            startLogLine(4, language[4] + ": " + language[5]);
        } catch (IOException ex) {
            log(ex);
            startLogLine(4, language[55]);
            return;
        }
        while (!serverSocket.isBound()) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException ex) {
                log(ex);
            }
        }
        log("Service socket bound " + serverSocket.getInetAddress().getCanonicalHostName() + ":" + serverSocket.getLocalPort());
        int k = 0;
        // Accept errors are logged and the loop retries; it exits only once the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                Socket clientSocket = serverSocket.accept();
                // Each connection runs in its own thread and is registered before it starts, so
                // the broadcast methods can reach it.
                Thread t = new SingleService(clientSocket);
                singleThreads.add(t);
                t.start();
            } catch (IOException ex) {
                log(ex);
                if (k == 0) {
                    k++;
                }
            }
        }
    }

    /**
     * Every session holding a slot for this IMEI gets the settings, decoded as UTF-8, in element 1
     * of that slot and is marked ready. DEV_SET_LOADED is then announced only to users who asked
     * for it.
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.imeiSettings.get(imei) != null) {
                String answer = new String(settings, StandardCharsets.UTF_8);
                ss.imeiSettings.get(imei)[1] = answer;
                ss.settingsReady = true;
            }
        }
        addReports(Notification.DEV_SET_LOADED);
    }

    /**
     * Unlike addReports, this needs no prior request: every connected session gets WARN_UPDATED.
     */
    protected static void warnUpdated() {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();

            addReport(ss.name, Notification.WARN_UPDATED);
        }
    }

    protected static void callReportReady() {
        addReports(Notification.CALL_REPORT_READY);
    }

    public static void updReportReady() {
        // While any firmware task is still queued the update report is held back, so it is sent
        // only once the last one has left the task list.
        if (WorkerThread.tasks.stream().anyMatch((x) -> (x.getValue().command instanceof FirmUpdate))) {
            return;
        }
        addReports(Notification.UPD_REPORT_READY);
    }

    static void smsReportReady() {
        addReports(Notification.SMS_REPORT_READY);
    }

    public static void settingsReportReady() {
        // The settings report is held back while any non-firmware task is still queued.
        if (WorkerThread.tasks.stream().anyMatch((x) -> (!(x.getValue().command instanceof FirmUpdate)))) {
            return;
        }
        addReports(Notification.SET_REPORT_READY);
    }

    static void rawSmsReportReady() {
        addReports(Notification.RAW_SMS_REPORT_READY);
    }
}
