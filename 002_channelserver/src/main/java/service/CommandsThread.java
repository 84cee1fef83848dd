/*
 * Runs a background loop, once per second, that does three jobs: it polls GPIO state on online
 * devices at set intervals, it moves queued long commands (firmware updates and remote settings)
 * into WorkerThread's in-progress maps, and it reports GPIO alarm changes by SMS and mail. GPIO
 * reports arrive through addDevGpioChanged and offline. These write per-device entries into the
 * static warnings map and flag the device in warnImeis, and sendWarnings later drains that set
 * into a single report. commandsPropagate first prunes and requeues tasks through clearCommands
 * and downgradeCommands, then moves tasks while fewer than four are in progress. All shared state
 * is static, so every instance and caller works on the same queues and maps.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;

import utils.HtmlBuilder;
import utils.Logger;
import utils.MailUtil;
import utils.Pair;
import utils.Warning;

public class CommandsThread implements Runnable {

    /**
     * Per IMEI, entries are keyed by 1-based GPIO number, so key k maps to index k - 1 in the
     * Warning arrays.
     */
    private static final ConcurrentHashMap<String, Map<Byte, ModemThread.DelEntry>> warnings = new ConcurrentHashMap<>();
    /**
     * Holds the IMEIs whose entries still need reporting; an IMEI stays here until sendWarnings
     * has handled every changed entry or finds no cached device for it.
     */
    private static final Set<String> warnImeis = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds mail subject/body pairs waiting for MailUtil; run drops all of them after 24 hours
     * without a successful send.
     */
    private static final ConcurrentLinkedDeque<Pair<String, String>> emails = new ConcurrentLinkedDeque<>();
    private static final DateFormat localDF = DateFormat.getTimeInstance();
    /**
     * Time of the last broadcast GPIO poll; run resets it after each broadcast, and
     * sendGpioTask(String) reads it to skip single polls when a broadcast is near.
     */
    public static long gpioDelay = System.currentTimeMillis();


    /**
     * Each entry currently in a warning state gets state -2 and is processed, so it no longer
     * holds that warning; other entries are copied unchanged. The IMEI's map is replaced by a
     * fresh copy with the same keys rather than edited in place, and nothing happens for an IMEI
     * with no entries.
     */
    protected static void offline(String imei) {
        Map<Byte, ModemThread.DelEntry> list = warnings.get(imei);
        if (list != null) {
            Map<Byte, ModemThread.DelEntry> tmp = new ConcurrentHashMap<>();
            long now = System.currentTimeMillis();
            for (var e : list.entrySet()) {
                ModemThread.DelEntry del = e.getValue();
                // map keys are 1-based gpio numbers
                byte gpio = (byte) (e.getKey() - 1);
                if (Warning.isWarning(gpio, del.getCurState())) {
                    del.setCurState((byte) -2, now);
                    del.process();
                }
                // gpio + 1 restores the original map key.
                tmp.put((byte) (gpio + 1), del);
            }
            warnings.put(imei, tmp);
        }
    }

    /**
     * Records a GPIO report and flags the device for the next sendWarnings pass; the IMEI is
     * flagged even when the reported state equals the stored one.
     */
    public static void addDevGpioChanged(String imei, Command.GpioChange gc) {
        // gc.gpio is 1-based, so gpio == gpioNames.length is still a valid index
        // (gpioNames.length - 1).
        // Anything above it is ignored.
        if (gc.gpio > Warning.gpioNames.length)
            return;
        Map<Byte, ModemThread.DelEntry> list = warnings.computeIfAbsent(imei, k -> new ConcurrentHashMap<>());
        // A new entry starts at 1 when state 0 already counts as a warning for that GPIO,
        // otherwise at 0.
        ModemThread.DelEntry del = list.computeIfAbsent(gc.gpio, g ->
            new ModemThread.DelEntry((byte) (Warning.isWarning((byte) (gc.gpio - 1), (byte) 0) ? 1 : 0)));
        // The timestamp changes only when the state differs, so repeated identical reports keep
        // the time of the first change.
        if (del.getCurState() != gc.state) {
            del.setCurState(gc.state, NIOServer.currentTimeMillis());
        }
        Logger.log("ADD WARNING: " + gc.gpio + " " + gc.state);
        warnImeis.add(imei);
    }

    @Override
    public void run() {
        long commandDelay = System.currentTimeMillis();
        long mailDelay = System.currentTimeMillis();
        // Each pass ends with a one-second sleep, so the 20-second and GPIO intervals are checked
        // with about one second of granularity; any exception inside a pass is printed and the
        // loop continues with the next pass.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The broadcast poll runs only while server monitoring is on and more than
                // autoGpioUpdate ms have passed since the last broadcast.
                if (Warning.isServerMonitoring && (System.currentTimeMillis() - gpioDelay > Warning.autoGpioUpdate)) {
                    sendGpioTask();
                    gpioDelay = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - commandDelay >  20000) {                                          // 20s delay for "commandsPropagate"
                    commandsPropagate();
                    commandDelay = System.currentTimeMillis();
                }
                if (!warnImeis.isEmpty()) {
                    sendWarnings();
                }
                // mailDelay records the last successful send or empty queue; a MessagingException
                // leaves it unchanged, so the 24-hour limit below keeps counting.
                if (!emails.isEmpty()) {
                    try {
                        MailUtil.sendMails(emails, Warning.warnEmails);
                        mailDelay = System.currentTimeMillis();
                    } catch (MessagingException e) {
                        Logger.log(e);
                    }
                } else
                    mailDelay = System.currentTimeMillis();
                // 86,400,000 ms is 24 h. Queued mails are dropped once they have waited that long
                // with no successful send.
                if (System.currentTimeMillis() - mailDelay > 86_400_000)
                    emails.clear();
                try {
                    // The interrupt status is restored after catching, so the loop ends.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    Logger.log(e);
                    Thread.currentThread().interrupt();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds one report for all flagged devices. Each changed entry of an informing GPIO becomes a
     * table row marked UNDEFINED, COLLAPSED or RECOVERED, the counts are summed into an SMS line,
     * and the mail is queued for run. A changed entry in a warning state for which
     * Warning.needInform(date) is false is left unprocessed, and this keeps the IMEI flagged for a
     * later pass.
     */
    private void sendWarnings() {
        StringBuilder sms = new StringBuilder();
        HtmlBuilder mailBuilder = new HtmlBuilder();
        mailBuilder.addLabel("A few devices gpi status was changed").addNewLine().addSeparator().addNewLine();
        HtmlBuilder tableBuilder = new HtmlBuilder();
        tableBuilder.addTableHeader(
            new HtmlBuilder().
                addTableHeaderCell("IMEI").addTableHeaderCell("DESCRIPTION").
                addTableHeaderCell("ALARM").addTableHeaderCell("GPIO").
                addTableHeaderCell("STATUS").execute());
        HtmlBuilder bodyBuilder = new HtmlBuilder();
        // The counters are atomic wrappers so the forEach lambda below can update them; the lambda
        // may only capture effectively final variables.
        AtomicInteger countWarn = new AtomicInteger();
        AtomicInteger countWarnDel = new AtomicInteger();
        AtomicInteger countWarnUndefined = new AtomicInteger();
        int countDev = 0;
        // Iterating a synchronizedSet requires holding its lock, which also keeps
        // addDevGpioChanged from adding while entries are removed.
        synchronized (warnImeis) {
        Iterator<String> del = warnImeis.iterator();
        while (del.hasNext()) {
            String imei = del.next();
            Device dev = DispatcherCache.getDevice(imei);
            // A device missing from the cache is unflagged without being reported.
            if (dev == null) {
                del.remove();
                continue;
            }
            String description = dev.getDescription();
            Map<Byte, ModemThread.DelEntry> warn = warnings.get(imei);
            AtomicBoolean anyProcessed = new AtomicBoolean(false);
            AtomicBoolean allProcessed = new AtomicBoolean(true);
            AtomicBoolean change = new AtomicBoolean(false);
            // Entries that did not change, or whose GPIO is not informing, are only processed and
            // mirrored into the device, with no row.
            warn.forEach((k, v) -> {
                if (v.stateChanged() &&
                    Warning.isInformingWarning((byte) (k - 1))) {
                    Logger.log(k + " " + v.curState + " " + v.lastState +
                        " " + v.stateChanged() + " " + v.date);
                    if (!Warning.needInform(v.date) &&
                        Warning.isWarning((byte) (k - 1), v.curState))
                        allProcessed.set(false);
                    else {
                        HtmlBuilder rowBuilder = new HtmlBuilder();
                        rowBuilder.addTableCell(imei).addTableCell(description).addTableCell(Warning.gpioNames[k - 1]).addTableCell("GPIO" + k + " = " + v.curState);
                        // An unsupported state gets no row and does not count its device, but the
                        // entry is still processed below.
                        if (Warning.isSupported((byte) (k - 1), v.curState)) {
                            if (!Warning.isStated((byte) (k - 1), v.curState)) {
                                countWarnUndefined.getAndIncrement();
                                rowBuilder.addTableCell("UNDEFINED");
                            } else if (Warning.isWarning((byte) (k - 1), v.curState)) {
                                countWarn.getAndIncrement();
                                rowBuilder.addTableCell("COLLAPSED");
                            } else {
                                countWarnDel.getAndIncrement();
                                rowBuilder.addTableCell("RECOVERED");
                            }
                            // Mirrors the entry state into the cached Device; the device is
                            // written back once after the loop if any GPIO differed.
                            changeIfNeed(dev, change, k, v);
                            bodyBuilder.addTableRow(rowBuilder.execute());
                            anyProcessed.set(true);
                        }
                        v.process();
                    }
                } else {
                    v.process();
                    changeIfNeed(dev, change, k, v);
                }
            });
            if (change.get())
                DispatcherCache.putDevice(dev);
            // A device counts once however many rows it produced, and it is unflagged only when
            // none of its entries was deferred.
            if (anyProcessed.get())
                countDev++;
            if (allProcessed.get())
                del.remove();
        }
        }
        tableBuilder.addTableBody(bodyBuilder.execute());
        tableBuilder.clearToTable(tableBuilder.execute());
        tableBuilder.clearToDiv(tableBuilder.execute(), List.of("style=\"border: 1px solid; width: 1000px; padding: 1px;\""));
        mailBuilder.addDiv(tableBuilder.execute(), List.of("align=\"center\""));
        // When no device produced a row, no SMS or mail is created.
        if (countDev == 0)
            return;
        // For example, two COLLAPSED rows and one RECOVERED row on two devices give "Total
        // warnings: 2 collapsed, 1 recovered and 0 undefined on 2 devices."
        sms.append("Total warnings: ").append(countWarn.get()).append(" collapsed, ").append(countWarnDel.get()).
            append(" recovered and ").append(countWarnUndefined.get()).append(" undefined on ").append(countDev).
            append(" devices.");
        mailBuilder.addNewLine().addSeparator().addNewLine().addParagraph(sms.toString()).addNewLine();
        mailBuilder.addParagraph("Collected: " + localDF.format(new Date(System.currentTimeMillis())));
        mailBuilder.addParagraph("Collector 4.0");
        // SMS gets only the summary line, while the mail carries the full table.
        if (Warning.isSMS()) {
            Logger.log("ADD SMS TO SEND");
            ModemThread.handleFormedSMS(sms.toString(), Warning.warnNumbers);
        }
        if (Warning.isMail()) {
            Logger.log("ADD EMAIL TO SEND");
            emails.add(new Pair<>("GPIO warning", mailBuilder.execute()));
        }
    }

    /**
     * compareAndSet(false, changed) can only flip the flag from false to true, so once any GPIO of
     * the device changes, the flag stays set for the rest of the pass.
     */
    private void changeIfNeed(Device dev, AtomicBoolean change, Byte k, ModemThread.DelEntry v) {
        boolean changedGpioX = dev.setGPIO(new Command.GpioChange(k, v.curState, 0L));
        change.compareAndSet(false, changedGpioX);

    }

    /**
     * Sends run on a worker, not on the loop thread; the command goes to every IMEI with an open
     * channel, and sendAutoCommand filters each one further.
     */
    public static void sendGpioTask() {
        WorkerThread.addTaskExecutor(() -> {
            for (Map.Entry<String, SocketChannel> entry : NIOServer.onlineImei.entrySet())
                sendAutoCommand(Command.gpioCommand, entry.getKey());
        });
    }

    /**
     * Polls one device unless a broadcast poll is due within 30 seconds. Example: with
     * autoGpioUpdate at 300000 and the last broadcast 280000 ms ago, 280000 + 30000 > 300000, so
     * the single poll is skipped. The worker waits until at least one second has passed since this
     * call before sending.
     */
    public static void sendGpioTask(String imei) {
        long now = System.currentTimeMillis();
        if (Warning.isServerMonitoring && (now - gpioDelay + 30000  > Warning.autoGpioUpdate))                  // define 30 seconds
            return;
        WorkerThread.addTaskExecutor(() -> {
            try {
                long localNow = System.currentTimeMillis();
                if (localNow - now < 1000)
                    Thread.sleep(1000 - (localNow - now));
                sendAutoCommand(Command.gpioCommand, imei);
            } catch (InterruptedException e) {
            }
        });
    }


    /**
     * Sends only to a device that has an open channel and a cached record with a non-empty
     * encapsulation and status 1 or 2; otherwise the command is dropped without notice.
     */
    protected static void sendAutoCommand(byte[] command, String imei) {
        SocketChannel socketChannel = NIOServer.onlineImei.get(imei);
        Device dev = DispatcherCache.getDevice(imei);
        if (socketChannel != null && dev != null && !dev.getEncapsulation().isEmpty() &&
            (dev.getStatus() == 1 || dev.getStatus() == 2)) {
            ByteBuffer buf = ByteBuffer.wrap(command);
            NIOServer.send(socketChannel, buf.array(), false);
            buf.clear();
        }
    }

    /**
     * True when the device already holds an in-progress firmware or settings task.
     */
    private static boolean isActiveDevice(String imei) {
        return WorkerThread.atmSettings.containsKey(imei) || WorkerThread.tc65Settings.containsKey(imei) ||
            WorkerThread.updateFirmware.containsKey(imei);
    }

    /**
     * New in-progress tasks are accepted only while fewer than four are held across the three maps
     * combined.
     */
    private static boolean isReadyServer() {
        return WorkerThread.atmSettings.size() + WorkerThread.tc65Settings.size() + WorkerThread.updateFirmware.size() < 4;
    }

    public static void commandsPropagate() {
        commandsPropagate("");
    }

    /**
     * An empty IMEI means the periodic full pass. With an IMEI it is a targeted pass that returns
     * early if that device already has an in-progress task or no queued tasks. Being synchronized,
     * the two forms never edit the shared queue and maps at the same time.
     */
    public synchronized static void commandsPropagate(String imei) {
        Logger.log("PRP wc//" + imei + " " + WorkerThread.tasks.size() + " " + isReadyServer() + " " + WorkerThread.atmSettings.size() + " " + WorkerThread.updateFirmware.size() + " " + WorkerThread.tc65Settings.size());
        if (!imei.isEmpty() && (isActiveDevice(imei) || WorkerThread.tasksImeis.getOrDefault(imei, 0) == 0))
            return;
        // Stale in-progress tasks are requeued only during the full pass.
        clearCommands(imei.isEmpty());
        Iterator<Pair<String, LongStatedCommand>> it = WorkerThread.tasks.iterator();
        Logger.log("PRP: " + WorkerThread.tasks.size() + " " + isReadyServer() + " " + WorkerThread.atmSettings.size() + " " + WorkerThread.updateFirmware.size() + " " + WorkerThread.tc65Settings.size());
        // Tasks are taken from the head while capacity remains, so requeued tasks placed there are
        // tried first.
        while (it.hasNext() && isReadyServer()) {
            Pair<String, LongStatedCommand> taskPair = it.next();
            Device dev = DispatcherCache.getDevice(taskPair.getKey());
            // Tasks of the targeted IMEI bypass the online and active checks; any other task needs
            // a cached, online device with no task in progress.
            if (!imei.equals(taskPair.getKey()) &&
                (dev == null || !dev.isOnlineStatus() || isActiveDevice(dev.getImei())))
                continue;
            // The device's current connection is broken before its task is installed.
            NIOServer.breakConnection(taskPair.getKey());
            // The task moves to the map that matches its command type; a command of none of these
            // types is still removed from the queue.
            if (taskPair.getValue().command instanceof FirmUpdate) {
                Logger.log("task FU: tasks -> ufMap");
                WorkerThread.updateFirmware.put(taskPair.getKey(), taskPair.getValue());
            } else if (taskPair.getValue().command instanceof RemoteSettingsATM) {
                WorkerThread.atmSettings.put(taskPair.getKey(), taskPair.getValue());
                Logger.log("task SET: tasks -> atmMap");
            } else if (taskPair.getValue().command instanceof RemoteSettingsTC65) {
                Logger.log("task SET: tasks -> tcMap");
                WorkerThread.tc65Settings.put(taskPair.getKey(), taskPair.getValue());
            }
            // Decrements the device's queued-task count, never below zero; an absent key is stored
            // as 0.
            WorkerThread.tasksImeis.merge(taskPair.getKey(), 0, (a, b) -> a > 0 ? a - 1 : 0);
            it.remove();
        }
    }

    /**
     * Walks the queue from tail to head. For each device and task kind (F for firmware, S for any
     * other command) it keeps only the first task it meets that was queued within the last 24
     * hours. For a device with status below 4, every other task is logged to the database (code 6
     * for firmware, 4 for settings) and removed. Example: queued S1, F1, S2 from head to tail
     * keeps S2 and F1, while S1 is recorded and removed. Tasks of an uncached device, or one with
     * status 4 or above, are removed without a database entry, and the device's count is dropped.
     */
    private static void clearCommands(boolean needDowngrade) {
        if (needDowngrade)
            downgradeCommands();
        long now = NIOServer.currentTimeMillis(); // now to check for outdatedness
        Set<Pair<String, Character>> typeTask = new HashSet<>();
        Iterator<Pair<String, LongStatedCommand>> it = WorkerThread.tasks.descendingIterator();
        while (it.hasNext()) {
            var task = it.next();
            Device dev = DispatcherCache.getDevice(task.getKey());
            if (dev != null && dev.getStatus() < 4) {
                // keep only the newest non-outdated task of each type per device
                if (now - task.getValue().command.queued <= 86_400_000 &&
                    typeTask.add(new Pair<>(task.getKey(),
                        task.getValue().command instanceof FirmUpdate ? 'F' : 'S')))
                    continue;
                Logger.log("clear task: " + task.getKey() + " " + task.getValue().command.description);
                // A failed database write is logged, and the task is still removed.
                try {
                    if (task.getValue().command instanceof FirmUpdate)
                        DBHelper.addUpdateFirmwareEntry(task.getKey(), task.getValue().command.description, 6);
                    else DBHelper.addSettingsEntry(task.getKey(), task.getValue().command.description, 4);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                it.remove();
                WorkerThread.tasksImeis.merge(task.getKey(), 0, (a, b) -> a > 0 ? a - 1 : 0);
            } else {
                it.remove();
                WorkerThread.tasksImeis.remove(task.getKey());
            }
        }
    }

    /**
     * Runs in the order firmware, ATM settings, TC65 settings; each requeued task is added at the
     * head, so the last one requeued ends up first.
     */
    private static void downgradeCommands() {
        downgradeStatusedCommands(WorkerThread.updateFirmware.entrySet().iterator());
        downgradeStatusedCommands(WorkerThread.atmSettings.entrySet().iterator());
        downgradeStatusedCommands(WorkerThread.tc65Settings.entrySet().iterator());
    }

    /**
     * Each task that is no longer active has its status cleared and its device's queued count
     * incremented, and it is moved back to the head of the queue.
     */
    private static void downgradeStatusedCommands(Iterator<Map.Entry<String, LongStatedCommand>> iterator) {
        while (iterator.hasNext()) {
            var task = iterator.next();
            if (!task.getValue().isActive()) {
                task.getValue().clearStatus();
                WorkerThread.tasksImeis.merge(task.getKey(), 1, Integer::sum);
                WorkerThread.tasks.addFirst(new Pair<>(task.getKey(), task.getValue()));
                iterator.remove();
                Logger.log("task " + task.getValue().command.getClass() + ": Map -> tasks");
            }
        }
    }
}
