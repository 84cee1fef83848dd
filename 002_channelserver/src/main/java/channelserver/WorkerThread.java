package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.CommandsThread;
import service.FirmUpdate;
import service.ForeignService;
import service.LongStatedCommand;
import service.ModemThread;
import service.RemoteDevCommand;
import service.RemoteSettingsATM;
import service.RemoteSettingsTC65;
import service.ServiceThread;
import service.SingleService;

import utils.HexConverter;
import utils.Logger;
import utils.Pair;
import utils.Validation;
import utils.Warning;

public class WorkerThread implements Runnable {

    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();//буфер, в который помещаются сообщения, приходящие от устройств
    public static final ConcurrentLinkedDeque<Pair<String, LongStatedCommand>> tasks = new ConcurrentLinkedDeque<>();
    public static Map<String, Integer> tasksImeis = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<Device.Address, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    static final ConcurrentHashMap<SocketChannel, Device.Address> devicesForPorts = new ConcurrentHashMap<>(100, 0.75f, 3);
    private static final byte[] keepalive = new byte[]{-75, -68, -67, -66, -65};//keepalive сообщение, которым обмениваются устройства
    static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<>(100, 0.75f, 2);
    //поток для работы с виртуальными com портами
    private static final ConcurrentHashMap<Device.Address, SingleVCOMThread> singleThreads = new ConcurrentHashMap<>(10, 0.75f, 2);
    static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<>(20, 0.75f, 2);
    static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet = new ConcurrentHashMap<>(100, 0.75f, 2);
    //режим автоматического добавления устройств
    private static final int AUTOADD = 0;
    private static final int REQUESTADD = 1;
    private static final int NOADD = 2;
    public static final Integer ATM2 = 0;
    public static final Integer TC65 = 1;
    static int newMode = REQUESTADD;
    // дистанционные настройки
    public static final ConcurrentHashMap<String, LongStatedCommand> tc65Settings = new ConcurrentHashMap<>(20, 0.75f, 3);
    public static final ConcurrentHashMap<String, LongStatedCommand> atmSettings = new ConcurrentHashMap<>(20, 75f, 3);
    public static final ConcurrentHashMap<String, LongStatedCommand> updateFirmware = new ConcurrentHashMap<>(20, 0.75f, 3);
    public static final ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> devCommands = new ConcurrentHashMap<>(20, 0.75f, 3);
    //сообщения, необходимые для работы дистанционных настроек
    static final ConcurrentHashMap<SocketChannel, String> serverDevices = new ConcurrentHashMap<>(20, 0.75f, 2);
    private static final String PASSOK = "PASSOK";
    private static final String PASSWRONG = "PASSWRONG";
    private static final String UPDATEFINISHED = "OK\r\n";
    private static final String SETTINGSOK = "SETTINGSOK";
    private static final String SETTINGSERROR = "SETTINGSERROR";
    private static final String FIRMOK = "OK";
    public static final long remoteLifeTime = 86400000L;
    private static final int maxStartParts = 5;
    private static final long lastAllowedChecked = 0;
    //минимальное время между проверками возможности соединения с сервером
    private static final int minAllowedChecked = 60000;
    private static final int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    private static final ExecutorService authExecutor = Executors.newFixedThreadPool(cores);
    static ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]> commandAnswers = new ConcurrentHashMap<>(20, 0.75f, 2);
    static boolean openServerSocketsOnStart = true;
    public static String rulesIp = null;
    public static int rulesPort1 = -1, rulesPort2 = -1, rulesCom = -1;
    protected static String clientIp;
    protected static String clientPort;

    protected WorkerThread() {
        try {
            DBHelper.setAllOffline(true);
        } catch (SQLException e) {
            Logger.log("Connection with db corrupted" + e.getMessage());
        }
        //открытие com-сокетов
        List<Device> devs = DispatcherCache.deviceList("-1");
        for (Device dev : devs) {
            if (!dev.isIp() && openServerSocketsOnStart && NIOServer.win) {
                SingleVCOMThread single = new SingleVCOMThread(dev.getAddress(), dev.getImei(), dev.getCallback());
                singleThreads.put(dev.getAddress(), single);
                single.start();
            }
        }
    }

    //удаляет запись о данных для дистанционных настроек по imei устройства
    private static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }

    //добавляет задачу в очередь для обработки в пуле потоков
    public static void addTaskExecutor(Runnable task) {
        dbExecutor.submit(task);
    }

    protected static SocketChannel stopAppCOMThread(Device.Address address) {
        SocketChannel sc = portsForDevices.get(address);
        portsForDevices.remove(address);
        if (sc != null) {
            devicesForPorts.remove(sc);
        }
        if (singleThreads.get(address) != null) {
            singleThreads.get(address).close();
            Thread t = singleThreads.get(address);
            t.interrupt();
            singleThreads.remove(address);
            Logger.log("interrupted");
        } else {
            Logger.log("removed");
        }
        return sc;
    }

    protected static void startAppCOMThread(Device dev, SocketChannel sc) {
        stopAppCOMThread(dev.getAddress());
        if (NIOServer.win) {
            SingleVCOMThread single = new SingleVCOMThread(dev.getAddress(), dev.getImei(), dev.getCallback());
            singleThreads.put(dev.getAddress(), single);
            single.start();
            if (sc != null) {
                portsForDevices.put(dev.getAddress(), sc);
                devicesForPorts.put(sc, dev.getAddress());
            }
        }
    }

    protected static SocketChannel stopAppTCPThread(Device.Address address) {
        final Set<SocketChannel> scSet;
        scSet = WorkerAppThread.clientChannels.remove(address);
        if (scSet != null) {
            try {
                for (SocketChannel sc : scSet) {
                    sc.close();
                    WorkerAppThread.channelsClient.remove(sc);
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        final ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(address);
        if (ssc != null) {
            try {
                ssc.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.channelsServer.remove(ssc);
        }
        SocketChannel sc = portsForDevices.get(address);
        if (address != null) {
            portsForDevices.remove(address);
        }
        if (sc != null) {
            devicesForPorts.remove(sc);
        }

        Logger.log("STOP APP TCP - " + address.ip + ":" + address.port);
        return sc;
    }

    protected static void startAppTCPThread(Device.Address address, SocketChannel sc) throws IOException {
        NIOAppServer.addServerSocket(address);
        if (sc != null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        }
    }

    // Authentication & Data
    private static String convertToText(String input) {
        boolean allHex = input.length() % 4 == 0;
        final int codeZero = 0x30;
        final int codeNine = 0x39;
        final int codeA = 0x41;
        final int codeF = 0x46;
        for (int idx = 0; idx < input.length(); idx++) {
            boolean isHex = (input.charAt(idx) >= codeZero && input.charAt(idx) <= codeNine) || (input.charAt(idx) >= codeA && input.charAt(idx) <= codeF);
            allHex = allHex && isHex;
            if (!isHex) {
                break;
            }
        }
        StringBuilder result = new StringBuilder();
        if (allHex) {
            for (int pos = 0; pos + 4 <= input.length(); pos += 4) {
                StringBuilder chunk = new StringBuilder();
                for (int idx = 0; idx < 4; idx++) {
                    chunk.append(input.charAt(idx + pos));
                }
                int value = Integer.valueOf(chunk.toString(), 16);
                result.append((char) value);
            }
        } else {
            result = new StringBuilder(input);
        }
        return result.toString();
    }

    protected static void processMessage(SocketChannel socket, byte[] buf) {
        try {
            String imei = NIOServer.imeiOnline.get(socket);
            if (imei == null) {
                String piece = new String(buf);
                ArrayList<String> temp = notAuthYet.merge(socket, new ArrayList<>(List.of(piece)), (existing, added) -> {
                    existing.addAll(added);
                    return existing;
                });
                if (temp.size() > maxStartParts) {
                    notAuthYet.remove(socket);
                    NIOServer.breakConnection(null, socket);
                    return;
                }
                if (piece.contains("\n")) {
                    StringBuilder startLog = new StringBuilder();
                    for (String temp1 : temp) {
                        startLog.append(temp1);
                    }
                    queueEvent.put(new DeviceMessage(socket, startLog.toString().getBytes(), MessageType.AUTHENTICATION, null));
                    notAuthYet.remove(socket);
                }
                return;
            }
            if (waitImei.containsKey(socket)) {
                //не пытаемся ничего отсылать!
                return;
            }
            if (devUseEnc(socket)) {
                EncMessage em = dataFromDev.get(socket);
                if (em == null) {
                    em = new EncMessage();
                } else if (NIOServer.currentTimeMillis() - em.initTime > 120_000) {
                    em = new EncMessage();
                }
                try {
                    em.addData(buf);
                    while (!em.isEmpty() && em.isWhole()) {
                        byte type = em.type;
                        byte[] content = em.isValid();
                        if (content != null) {
                            switch (type) {
                                case 1:
                                    if (!serverDevices.containsKey(socket)) {
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.DATA, imei));
                                    }
                                    break;
                                case 2:
                                case 3:
                                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
                                    break;
                                case 4:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.PAGEREQUEST, imei));
                                    break;
                                case 5:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.ATMSETTINGS, imei));
                                    break;
                                case 6:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.TC65SETTINGS, imei));
                                    break;
                                //COMMAND
                                case 11:
                                case 12:
                                    ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                                    byte[] com = Command.getCommandText(content);
                                    if (ans == null) {
                                        if (com == null) {
                                            commandAnswers.remove(socket);
                                            NIOServer.breakConnection(imei, socket);
                                            return;
                                        } else {
                                            ans = new ByteArrayOutputStream[2];
                                            ans[0] = new ByteArrayOutputStream(20);
                                            ans[0].write(com);
                                            ans[1] = new ByteArrayOutputStream(20);
                                        }
                                    }
                                    if (content[0] == 1 && content[1] == '@' && content[2] == 1) {
                                        String text = new String(content, StandardCharsets.UTF_8);
                                        StringBuilder message = new StringBuilder();
                                        for (int i = 3; i < text.length(); i++) {
                                            if (Integer.toHexString(text.charAt(i)).length() == 1) {
                                                message.append("0").append(Integer.toHexString(text.charAt(i)));
                                            } else {
                                                message.append(Integer.toHexString(text.charAt(i)));
                                            }
                                        }
                                        Device dev = DispatcherCache.getDevice(imei);
                                        if (dev != null) {
                                            dev.setCSQ(Integer.parseInt(message.toString(), 16));
                                            DispatcherCache.putDevice(dev);
                                        }
                                    }
                                    if ((ans[0] == null && com == null) || (ans[0] != null && com != null && Arrays.equals(ans[0].toByteArray(), com))) {
                                        if (em.isNotLastAnswerPacket()) {
                                            byte[] anss = Command.getCommandAnswer(content);
                                            ans[1].write(anss);
                                        }
                                    } else {
                                        commandAnswers.remove(socket);
                                        Logger.log("Bad command answer. Command - " + HexConverter.bytesToHex(com) + " | Answer" + Arrays.toString(ans));
                                        sendCommands(socket, imei);
                                        return;
                                    }
                                    if (em.isNotLastAnswerPacket()) {
                                        commandAnswers.put(socket, ans);
                                    } else {
                                        // the finished answer goes with its frame, so the next frame of the same read starts its own
                                        commandAnswers.remove(socket);
                                        queueEvent.put(new DeviceMessage(socket, content, type == 12 ? MessageType.DISPCOMMAND : MessageType.DEVICESENTINFO, imei, ans));
                                    }
                                    break;
                            }
                        } else {
                            NIOServer.breakConnection(imei, socket);
                            break;
                        }
                    }
                    if (em.isEmpty()) {
                        dataFromDev.remove(socket);
                    } else {
                        dataFromDev.put(socket, em);
                    }
                } catch (IOException | SQLException | IndexOutOfBoundsException | NumberFormatException e) {
                    Logger.log(e);
                }
                return;
            }
            if (isKeepalive(buf)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
                return;
            }
            if (serverDevices.containsKey(socket)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
                return;
            }
            if (updateFirmware.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST, imei));
                return;
            }
            if (atmSettings.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS, imei));
                return;
            }
            if (tc65Settings.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS, imei));
                return;
            }
            //если все предидущие случаи не подошли, то отправим получение данных из очереди
            queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA, imei));
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    protected static boolean devUseEnc(SocketChannel sc) {
        Float en = encapsProtocols.get(sc);
        return en != null && en > 0;
    }

    private boolean isRun = false;

    @Override
    public void run() {
        try {
            HashMap<String, List<RemoteDevCommand>> coms = DBHelper.getNewCommands();
            for (Map.Entry<String, List<RemoteDevCommand>> entry : coms.entrySet()) {
                ConcurrentLinkedQueue<RemoteDevCommand> clq = new ConcurrentLinkedQueue<>();
                clq.addAll(entry.getValue());
                devCommands.put(entry.getKey(), clq);
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
        isRun = true;
        NIOServer.startLogLine("Count of available cores: " + cores);
        DeviceMessage dataEvent = null;
        //infinite loop of handling client`s messages
        while (Thread.currentThread().isAlive()) {
            // Wait for data to become available
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
                dataEvent = null;
            }
            if (dataEvent != null) {
                final String imei = NIOServer.imeiOnline.get(dataEvent.socket);
                if (dataEvent.getType() != MessageType.AUTHENTICATION && imei == null) {
                    Logger.log("NULL IMEI: " + (new String(dataEvent.getData())) + " " + dataEvent.socket);
                    Logger.log(NIOServer.imeiOnline.entrySet().stream().map(x -> "[" + x.getKey() + " : " + x.getValue() + "]").collect(Collectors.joining(", ")));
                    continue;
                }
                // 0 - обычные сообщения, 1 - дистанционные настройки, 2 - обновление прошивки
                int type = 0;
                switch (dataEvent.getType()) {
                    case DATA:
                        Device.Address address = devicesForPorts.get(dataEvent.socket);
                        if (address == null) {
                            break;
                        }
                        if (address.isIp()) {
                            Set<SocketChannel> destSet = WorkerAppThread.clientChannels.get(address);
                            if (destSet == null) {
                                break;
                            }
                            for (SocketChannel dest : destSet) {
                                //loops by client list
                                NIOAppServer.send(dest, dataEvent.getData(), NIOServer.imeiOnline.get(dataEvent.socket));
                            }
                        } else if (singleThreads.get(address) != null) {
                            singleThreads.get(address).addDataToApp(dataEvent.getData());
                        }
                        break;
                    case AUTHENTICATION:
                        final DeviceMessage finalDataEvent = dataEvent;
                        authExecutor.submit(() -> {
                            long mtime = NIOServer.currentTimeMillis();
                            long time = System.nanoTime();
                            try {
                                authenticateDevice(finalDataEvent);
                            } catch (Throwable e) {
                                Logger.log(e);
                                NIOServer.breakConnection(imei, finalDataEvent.socket);
                            }
                            String imeiL = NIOServer.imeiOnline.get(finalDataEvent.socket);
                            if (imeiL != null && !imeiL.isEmpty() && Long.parseLong(imeiL) % 100 == 0) {
                                System.out.println("Auth: " + (System.nanoTime() - time) + "ns " + (NIOServer.currentTimeMillis() - mtime) + "ms");
                            }
                        });
                        break;
                    case DEVICESENTINFO:
                    case DISPCOMMAND:
                        byte[] content = dataEvent.getData();
                        String answerInHex = HexConverter.bytesToHex(content);
                        Logger.log("DISPCOMMAND answer: " + answerInHex);
                        SocketChannel socket = dataEvent.socket;
                        try {
                            // Определение является ли команда текстовой или инструментальной и сохранение её в БД в соответствии с этим
                            byte[] command = Command.getCommandText(content);
                            if (command != null && command.length != 0) {
                                if (dataEvent.getType() == MessageType.DISPCOMMAND) {
                                    ByteArrayOutputStream[] ans = dataEvent.answers;
                                    if (command.length >= 7 && Arrays.equals(command, Command.GETALLSETTINGS)) {
                                        ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
                                        if (list == null) {
                                            list = new ConcurrentLinkedQueue<>();
                                        }
                                        Iterator<RemoteDevCommand> it = list.iterator();
                                        while (it.hasNext()) {
                                            RemoteDevCommand rdc = it.next();
                                            byte[] tmp = Command.getCommandTextWithoutPass(rdc.command);
                                            if (Arrays.equals(tmp, command)) {
                                                it.remove();
                                                break;
                                            }
                                        }
                                        if (Arrays.equals(command, ans[0].toByteArray())) {
                                            ans[1].write(Command.getCommandAnswer(content));
                                            ServiceThread.settingsLoaded(imei, ans[1].toByteArray());
                                        } else {
                                            NIOServer.breakConnection(imei, socket);
                                        }
                                        break;
                                    }

                                    if (ans == null) {
                                        ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), new ByteArrayOutputStream(20)};
                                        ans[0].write(command);
                                    }
                                    long id = -1;
                                    int command_id = 0;
                                    ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
                                    if (list == null) {
                                        list = new ConcurrentLinkedQueue<>();
                                    }
                                    Iterator<RemoteDevCommand> it = list.iterator();
                                    while (it.hasNext()) {
                                        RemoteDevCommand rdc = it.next();
                                        byte[] tmp = Command.getCommandTextWithoutPass(rdc.command);
                                        if (Arrays.equals(tmp, command)) {
                                            id = rdc.id;
                                            command_id = rdc.commandID;
                                            it.remove();
                                            break;
                                        }
                                    }
                                    command_id = command_id == 0 && command[0] == 64 ? (command[1] == '\u0001' ? Command.CSQID : (command[1] == '\u0002' ? Command.GETGPIOID : command_id)) : command_id; // for GPIO in new format
                                    byte[] answer = Command.getCommandAnswer(content);
                                    long ansDate = command_id == Command.USSDID && answer.length == 0 ? 0 : NIOServer.currentTimeMillis();
                                    if (command_id == Command.GETGPIOID) {
                                        List<Command.GpioChange> gcs = new ArrayList<>();
                                        byte gpio = 1;
                                        for (int i = 0; i < answer.length; i++) {
                                            byte state = 2;
                                            if ((answer[i] >> 6 & 3) == 2 && (answer[i] >> 2 & 7) == 0) {//new format
                                                state = (byte) ((answer[i] & 2) >> 1);
                                            } else {
                                                i += (answer[i] >> 6 & 1) == 1 || (answer[i] >> 2 & 7) > 3 ? 0 : ((answer[i] >> 2 & 7) == 1 || (answer[i] >> 2 & 7) == 2 ? 2 : 4);
                                            }
                                            Command.GpioChange gc = new Command.GpioChange(gpio, state, ansDate);
                                            gcs.add(gc);
                                            if (Warning.isServerMonitoring) {
                                                CommandsThread.addDevGpioChanged(imei, gc);
                                            }
                                            gpio++;
                                        }
                                    }
                                    if (Arrays.equals(command, ans[0].toByteArray())) {
                                        try {
                                            Logger.log("ANS: " + id + " " + (new String(ans[1].toByteArray())) + " / " + (new String(answer)));
                                            if (id >= 0) {
                                                ans[1].write(answer);
                                                DBHelper.updCommandAns(
                                                        command_id,
                                                        id,
                                                        ans[1].toByteArray(),
                                                        Command.isErrorAnswer(content),
                                                        ansDate
                                                );
                                            } else {
                                                DBHelper.insDeviceAns(
                                                        imei,
                                                        command_id,
                                                        answer,
                                                        ansDate,
                                                        Command.isErrorAnswer(content)
                                                );
                                            }
                                        } catch (SQLException e) {
                                            Logger.log(e);
                                        }
                                    } else {
                                        if (id >= 0) {
                                            try {
                                                DBHelper.updCommandAns(
                                                        command_id,
                                                        id,
                                                        answer,
                                                        Command.isErrorAnswer(content),
                                                        ansDate
                                                );
                                            } catch (SQLException e) {
                                                Logger.log(e);
                                            }
                                        }
                                    }
                                } else {
                                    Logger.log("Deviceinfo");
                                    ByteArrayOutputStream[] ans = dataEvent.answers;
                                    if (ans == null) {
                                        ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), new ByteArrayOutputStream(128)};
                                        ans[0].write(command);
                                    }
                                    byte[] answer;
                                    if (Arrays.equals(command, ans[0].toByteArray())) {
                                        ans[1].write(Command.getCommandAnswer(content));
                                        answer = ans[1].toByteArray();
                                    } else {
                                        answer = Command.getCommandAnswer(content);
                                    }
                                    try {
                                        int lcId = 0;
                                        boolean dbUpdated = false;
                                        if (Arrays.equals(command, Command.GPIOCHANGE)) {
                                            lcId = Command.GPIOCHANGEID;
                                            LinkedList<Command.GpioChange> changes = Command.parseGpioChange(answer);
                                            if (changes != null && imei != null) {
                                                for (Command.GpioChange gc : changes) {
                                                    DBHelper.insDeviceAnsBatch(imei, lcId, gc.toByte(), gc.time, false);
                                                    if (Warning.isServerMonitoring) {
                                                        CommandsThread.addDevGpioChanged(imei, gc);
                                                    }
                                                }
                                                DBHelper.insDeviceAnsBatchCommit();
                                            }
                                            dbUpdated = true;
                                        } else if (Arrays.equals(command, Command.ADCPERIODVOLT) || Arrays.equals(command, Command.ADCPERIODCUR)) {
                                            if (Arrays.equals(command, Command.ADCPERIODVOLT)) {
                                                lcId = Command.ADCPERIODVOLTID;
                                            } else if (Arrays.equals(command, Command.ADCPERIODCUR)) {
                                                lcId = Command.ADCPERIODCURID;
                                            }
                                            LinkedList<Command.AdcPeriod> periods = Command.parseAdcPeriod(answer);
                                            if (periods != null) {
                                                for (Command.AdcPeriod ap : periods) {
                                                    DBHelper.insDeviceAnsBatch(imei, lcId, ap.toByte(), ap.time, false);
                                                }
                                                DBHelper.insDeviceAnsBatchCommit();
                                            }
                                            dbUpdated = true;
                                        } else if (Arrays.equals(command, Command.ADCCHANGEVOLT) || Arrays.equals(command, Command.ADCCHANGECUR)) {
                                            if (Arrays.equals(command, Command.ADCCHANGEVOLT)) {
                                                lcId = Command.ADCCHANGEVOLTID;
                                            } else if (Arrays.equals(command, Command.ADCCHANGECUR)) {
                                                lcId = Command.ADCCHANGECURID;
                                            }
                                            LinkedList<Command.AdcChange> changes = Command.parseAdcChange(answer);
                                            if (changes != null) {
                                                for (Command.AdcChange ac : changes) {
                                                    DBHelper.insDeviceAnsBatch(imei, lcId, ac.toByte(), ac.time, false);
                                                }
                                                DBHelper.insDeviceAnsBatchCommit();
                                            }
                                            dbUpdated = true;
                                        } else if (Arrays.equals(command, Command.COMCHANGE)) {
                                            lcId = Command.COMCHANGEID;
                                            LinkedList<Command.ComChange> changes = Command.parseComChange(answer);
                                            if (changes != null) {
                                                for (Command.ComChange cc : changes) {
                                                    DBHelper.insDeviceAnsBatch(imei, lcId, cc.toByte(), cc.time, false);
                                                }
                                                DBHelper.insDeviceAnsBatchCommit();
                                            }
                                            dbUpdated = true;
                                        } else if (dataEvent.getType() == MessageType.DEVICESENTINFO) {
                                            Logger.log("Deviceinfo2");
                                            byte[] com = Command.getCommandText(content);
                                            if (content[1] == '$' && content[2] == 'u' && content[3] == 's'
                                                    && content[4] == 's' && content[5] == 'd' && content[6] == '=') {
                                                Logger.log("Deviceinfo:ussd");
                                                int i = 0;
                                                while (i < content.length && content[i] != '\r') {
                                                    i++;
                                                }
                                                String str = new String(content, "Cp1251");

                                                lcId = Command.USSDID;                                                        //ussd
                                                Logger.log("Deviceinfo:ussd" + content[i + 1]);
                                                if (content[i + 1] == 0x01) {
                                                    str = str.substring(77, str.length() - 8);
                                                    str = new String(str.getBytes(Charset.forName("Cp1251")));
                                                    DBHelper.insCommandSms(
                                                            imei,
                                                            convertToText(str),
                                                            lcId,
                                                            "ussd_sms",
                                                            Command.isErrorAnswer(content),
                                                            NIOServer.currentTimeMillis()
                                                    );
                                                    DBHelper.insCommandSmsBatchCommit();
                                                }
                                                if (content[i + 1] == 0x02) {
                                                    String s0 = new String(content, Charset.forName("Cp1251"));
                                                    String[] st = s0.split("\"");
                                                    content = st[1].getBytes(Charset.forName("Cp1251"));
                                                    DBHelper.updCommandAns2(
                                                            imei,
                                                            convertToText(st[1]),
                                                            lcId,
                                                            com,
                                                            Command.isErrorAnswer(content),
                                                            NIOServer.currentTimeMillis()
                                                    );
                                                }
                                                dbUpdated = true;
                                            }
                                        }
                                        if (!dbUpdated) {
                                            DBHelper.insDeviceAns(imei, lcId, answer, NIOServer.currentTimeMillis(), Command.isErrorAnswer(content));
                                        }
                                    } catch (SQLException ex) {
                                        Logger.log(ex);
                                    }
                                }
                            } else {
                                commandAnswers.remove(socket);
                                NIOServer.breakConnection(imei, socket);
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            NIOServer.breakConnection(imei, socket);
                            commandAnswers.remove(socket);
                        } catch (NullPointerException | IndexOutOfBoundsException e) {
                            Logger.log(e);
                        }
                        break;
                    case TC65SETTINGS:
                        type = 1;
                        if (imei == null) {
                            NIOServer.breakConnection(null, dataEvent.socket);
                        } else {
                            processTC65Settings(dataEvent, imei);
                        }
                        break;
                    case ATMSETTINGS:
                        type = 1;
                        processATMSettings(dataEvent, imei);
                        break;
                    case PAGEREQUEST:
                        type = 2;
                        processPageRequest(dataEvent, imei);
                        break;
                }
                Device dev = imei == null ? null : DispatcherCache.getDevice(imei);
                if (type == 0 && dev != null && dev.getStatus() == 3 && dev.getChannel() != 1) {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    LongStatedCommand fu = updateFirmware.get(imei);
                    LongStatedCommand tc65_s = tc65Settings.get(imei);
                    LongStatedCommand atm_s = atmSettings.get(imei);
                    int attempts;
                    if (fu != null) {
                        attempts = fu.attempt + 1;
                        updateFirmware.put(imei, fu);
                        if (attempts > NIOServer.maxRemAttempts) {
                            NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                        }
                    } else if (tc65_s != null) {
                        attempts = tc65_s.attempt + 1;
                        tc65Settings.put(imei, tc65_s);
                        if (attempts > NIOServer.maxRemAttempts) {
                            NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                        }
                    } else if (atm_s != null) {
                        attempts = atm_s.attempt + 1;
                        atmSettings.put(imei, atm_s);
                        if (attempts > NIOServer.maxRemAttempts) {
                            NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                        }
                    }
                }
            }
        }
    }

    public static void sendCommands(SocketChannel sc, String imei) throws SQLException {
        ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
        if (list == null || list.isEmpty() || sc == null || !sc.isConnected()) {
            return;
        }
        Iterator<RemoteDevCommand> it = list.iterator();
        while (it.hasNext()) {
            RemoteDevCommand rdc = it.next();
            if (rdc.attempts > NIOServer.maxRemAttempts || System.currentTimeMillis() - rdc.queued > WorkerThread.remoteLifeTime) {
                if (Arrays.equals(Command.getCommandTextWithoutPass(rdc.command), Command.GETALLSETTINGS)) {
                    ServiceThread.settingsLoaded(imei, "%$sets?\r%".getBytes(StandardCharsets.UTF_8));
                }
                it.remove();
                continue;
            }
            try {
                EncMessage em = EncMessage.getCommandMessage(rdc.command, rdc.interrupt);
                NIOServer.send(sc, em.getData(), false);
                rdc.attempts++;
                DBHelper.updCommandSent(rdc.id);
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }

    //авторизация устройства
    private void authenticateDevice(DeviceMessage dataEvent) {
        byte[] arr = dataEvent.getData();
        String s = new String(arr);
        s = s.substring(0, s.length() - 1); //отбрасываем последний символ
        try {
            //Определение imei девайса
            String some = s.substring(s.indexOf("AT$IMEI=") + 8);
            String im = some.substring(0, some.indexOf(","));
            long longIm = Long.parseLong(im);
            Logger.log("New device - IMEI: " + im + " | Start device authentication");
            Device tmp = DispatcherCache.getDevice(Long.toString(longIm));
            Device device = tmp == null ? new Device(("imei=" + im).split("~")) : tmp;
            //текущее время
            String timeBuilder = "";
            if (NIOServer.mainMode) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(NIOServer.currentTimeMillis());
                timeBuilder += cal.get(Calendar.YEAR);
                if ((cal.get(cal.MONTH) + 1 + "").length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += (cal.get(Calendar.MONTH) + 1);
                if ((cal.get(Calendar.DAY_OF_MONTH) + "").length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.DAY_OF_MONTH);
                if ((cal.get(cal.HOUR_OF_DAY) + "").length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(cal.HOUR_OF_DAY);
                if ((cal.get(cal.MINUTE) + "").length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.MINUTE);
                if ((cal.get(cal.SECOND) + "").length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.SECOND);
            }
            String time = timeBuilder;

            //admin password
            String password = "";
            if (s.contains("PSW=")) {
                password = s.substring(s.indexOf("PSW=") + 4);
                password = password.substring(0, password.indexOf(","));
            }
            if (!Validation.isDevicePass(password)) {
                throw new IllegalArgumentException("wrong device password");
            }
            device.setPassword(password);
            //уровень сигнала
            int csq = 0;
            if (s.contains("CSQ=")) {
                String signal = s.substring(s.indexOf("CSQ=") + 4);
                signal = signal.substring(0, signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }
            device.setCSQ(csq);
            //код прошивки девайса
            int firmware = 0;
            if (s.contains("VER=")) {
                String firm = s.substring(s.indexOf("VER=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }
            device.setFirmware(firmware);
            //номер Sim-карты устройства
            int sim = 1;
            if (s.contains("SIM=")) {
                String sm = s.substring(s.indexOf("SIM=") + 4);
                sim += Integer.parseInt(sm.substring(0, sm.indexOf(",")));
            }
            device.setSim(sim);
            device.setTimetable("");
            //балланс
            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + 4);
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException e) {
                    Logger.log(e);
                }
            }
            if (Validation.isNotBalance(balance)) {
                balance = "";
            }
            device.setBalance(balance);
            //тип девайса
            String tc = "";
            if (s.contains("TYP=")) {
                tc = s.substring(s.indexOf("TYP=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
            }
            //режим работы девайса
            boolean server = false;
            if (s.contains("MOD=")) {
                String mod = s.substring(s.indexOf("MOD=") + 4);
                mod = mod.substring(0, mod.indexOf(","));
                if (mod.equals("SRV")) {
                    server = true;
                }
            }
            //адрес сервера
            String serveraddress = "";
            if (s.contains("IP=")) {
                String ip = s.substring(s.indexOf("IP=") + 3);
                ip = ip.substring(0, ip.indexOf(","));
                try {
                    InetAddress.getByName(ip);
                    String port = s.substring(s.indexOf("PORT=") + 5);
                    port = port.substring(0, port.indexOf(","));
                    Integer.parseInt(port);
                    serveraddress = ip + ":" + port;
                } catch (UnknownHostException | NumberFormatException e) {
                    Logger.log(e);
                }
            }
            device.setServerAddress(serveraddress);
            //ревизия девайса
            int revision = 0;
            if (s.contains("REV=")) {
                String firm = s.substring(s.indexOf("REV=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                revision = Integer.parseInt(firm);
            }
            device.setRevision(revision);
            //интерфейс передачи данных
            String dInterface = "-";
            if (s.contains("INT=")) {
                dInterface = s.substring(s.indexOf("INT=") + 4);
                dInterface = dInterface.substring(0, dInterface.indexOf(","));
                try {
                    Integer.parseInt(dInterface);
                } catch (NumberFormatException e) {
                    if (!dInterface.equals("485+232")) {
                        Logger.log(e);
                        dInterface = "";
                    } else {
                        dInterface = "||";
                    }
                }
            }
            device.set_interface(dInterface);
            //hardware version
            String hardware = "-";
            if (s.contains("HDW=")) {
                hardware = s.substring(s.indexOf("HDW=") + 4);
                hardware = hardware.substring(0, hardware.indexOf(","));
                if (Validation.isNotBalance(hardware)) {
                    hardware = "-";
                }
            }
            device.setHardware(hardware);
            //полный номер девайса
            String build = "" + firmware + "." + revision;
            if (s.contains("BLD=")) {
                build = s.substring(s.indexOf("BLD=") + 4);
                build = build.substring(0, build.indexOf(","));
                if (Validation.isNotBalance(build)) {
                    build = "-";
                }
            }
            device.setBuild(build);
            //use any protocol encapsulation
            String encaps = "";
            if (s.contains("COLPROT=")) {
                encaps = s.substring(s.indexOf("COLPROT=") + 8);
                encaps = encaps.substring(0, encaps.indexOf(","));
                if (!Validation.isEncapsVer(encaps)) {
                    encaps = "";
                }
            }
            device.setEncapsulation(encaps);
            //devtype
            String devType = "";
            if (s.contains("DEV=")) {
                devType = s.substring(s.indexOf("DEV=") + 4);
                devType = devType.substring(0, devType.indexOf(","));
                if (!Validation.isDevType(devType)) {
                    devType = "";
                }
            }
            device.setDevType(devType);
            //канал
            byte channel = -1;
            if (s.contains("CHN=")) {
                String chn = s.substring(s.indexOf("CHN=") + 4);
                channel = Byte.parseByte(chn.substring(0, chn.indexOf(",")));
            }
            device.setChannel(channel);
            //test mode
            boolean testModem = devType.startsWith("!");
            String desc = "";
            if (s.contains("LOG=")) {
                try {
                    desc = s.substring(s.indexOf("LOG=") + 4);
                    desc = desc.substring(0, desc.indexOf(","));
                } catch (Exception e) {
                    Logger.log(e);
                    desc = "";
                }
            }
            device.setDescription(device.getDescription().isEmpty() ? desc : device.getDescription());
            if (DispatcherCache.isRemovedImei(im)) {
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }
            Device.Address address = DBHelper.isAuthenticated(device);
            device.setLastVisit(Long.toString(NIOServer.currentTimeMillis()));
            String mode = formMode(s, im);
            String deviceType = tc.equals("TC65") ? "TC65" : (!devType.isEmpty() ? devType : (tc + (tc.equals("ATM") ? "2" : "")));
            device.setDevType(deviceType);
            if (device.getStatus() == -2) {
                if (isBadForAddingByRequest(dataEvent, device, time, address)) {
                    return;
                } else {
                    NIOServer.imeiOnline.put(dataEvent.socket, im);
                    NIOServer.onlineImei.put(im, dataEvent.socket);
                    return;
                }
            }

            if (address == null) {
                Logger.log("New device connected - Data: " + s);
                if (device.getStatus() >= 0) {
                    device.setStatus(newMode == AUTOADD ? 0 : -1);
                }
                switch (newMode) {
                    case AUTOADD:
                        SocketChannel dest = NIOServer.onlineImei.get(im);
                        if (dest != null) {
                            NIOServer.breakConnection(im, dest);
                            return;
                        }
                        if (!fillMaps(im, null, dataEvent)) {
                            Logger.log("Socket closed");
                            return;
                        }
                        addGPRSConnectEntry(im, csq, sim, balance);
                        dbExecutor.submit(() -> {
                            executorSubmit(device, time, mode, dataEvent);
                        });

                        break;
                    case REQUESTADD:
                        if (isBadForAddingByRequest(dataEvent, device, time, address)) {
                            return;
                        }
                        break;
                    case NOADD:
                        String timeF = (time + (",MOD=DAT," + (testModem ? ("-1.\r") : "\r")));
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
                        }
                        if (!encaps.isEmpty()) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        break;
                }
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);
            } else {
                Logger.log("Old device connected - Data: " + s);
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
                if (!fillMaps(im, address, dataEvent)) {
                    return;
                }
                addGPRSConnectEntry(im, csq, sim, balance);
                ForeignService.addDevChanged(device);
                if (mode.contains("DAT,")) {
                    device.setStatus(1);
                } else {
                    device.setStatus(3);
                }
                device.setIP(address.ip);
                device.setPort(address.port);
                dbExecutor.submit(() -> {
                    try {
                        Device.Address adr = DBHelper.doAuthentication(device);
                        if (adr == null) {
                            device.setIP(rulesIp);
                            device.setPort(0);
                            device.setStatus(-2);
                            DispatcherCache.putDevice(device);
                        }
                    } catch (SQLException | IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(null, dataEvent.socket);
                    }
                });
                String timeF = (time + mode + (testModem ? (address.port + ".\r") : "\r"));
                NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
                DispatcherCache.putDevice(device);
                if (!openServerSocketsOnStart) {
                    try {
                        Logger.log("bind: " + address.ip + ":" + address.port);
                        if (address.isIp()) {
                            startAppTCPThread(address, dataEvent.socket);
                        } else {
                            startAppCOMThread(device, dataEvent.socket);
                        }
                    } catch (IOException e) {
                        Logger.log("Address: " + address.toString(), e);
                        NIOServer.startLogLine(25, DBHelper.language[25]);
                    }
                }
                if (!encaps.isEmpty()) {
                    encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                    try {
                        if (mode.contains("DAT,")) {
                            CommandsThread.sendGpioTask(im);
                            WorkerThread.sendCommands(dataEvent.socket, im);
                        }
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) {
            Logger.log(e);
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    private void sendCommandsIfEncapsExist(DeviceMessage dataEvent, String im, String encaps) {
        if (!encaps.isEmpty()
                && !updateFirmware.containsKey(im) && !tc65Settings.containsKey(im) && !atmSettings.containsKey(im)
                ) {
            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
            try {
                CommandsThread.sendGpioTask(im);
                WorkerThread.sendCommands(dataEvent.socket, im);
            } catch (SQLException e) {
                Logger.log(e);
            }
        }
    }

    private boolean isBadForAddingByRequest(DeviceMessage dataEvent, Device device, String time, Device.Address address) {
        Logger.log("Status: " + device.getStatus());
        Device tmp = DispatcherCache.getDevice(device.getImei());
        if (tmp != null) {
            address = tmp.getAddress();
        }
        if (!AddressManager.isGoodAddress(address)) {
            dbExecutor.submit(() -> {
                try {
                    Device.Address addressF = DBHelper.getNewFreeIpAndPort();
                    if (addressF == null) {
                        device.setIP(rulesIp);
                        device.setPort(0);
                        if (device.getStatus() > -1) {
                            device.setStatus(-2);
                        }
                    } else {
                        device.setIP(addressF.ip);
                        device.setPort(addressF.port);
                    }
                    DispatcherCache.putDevice(device);
                } catch (SQLException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(device.getImei(), dataEvent.socket);
                }
            });
        }
        String timeF = (time + ",MOD=DAT,\r");
        waitImei.put(dataEvent.socket, device.getImei());
        if (NIOServer.mainMode) {
            NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
        }
        if (device.getStatus() > -1) {
            device.setStatus(-1);
        }
        DispatcherCache.putDevice(device);
        if (!device.getEncapsulation().isEmpty()) {
            encapsProtocols.put(dataEvent.socket, Float.parseFloat(device.getEncapsulation()));
        }
        return false;
    }

    private void executorSubmit(Device device, String time, String mode, DeviceMessage dataEvent) {
        try {
            Logger.log("Start approving: " + device.getImei());
            deviceApproved(device);
            // deviceApproved has dropped this connection; its closed channel must not take the
            // address from the device's next connection
            SocketChannel socket = dataEvent.socket.isOpen() ? dataEvent.socket : null;
            device.setStatus(1);
            Device.Address address = DBHelper.doAuthentication(device);
            if (address == null) {
                address = new Device.Address(rulesIp, 0);
                device.setIP(rulesIp);
                device.setPort(0);
                device.setStatus(-2);
            } else {
                device.setIP(address.ip);
                device.setPort(address.port);
                if (socket != null) {
                    portsForDevices.put(address, socket);
                    devicesForPorts.put(socket, address);
                }
            }
            String timeF = (time + mode + ("\r"));
            if (NIOServer.mainMode) {
                NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
            }
            DispatcherCache.putDevice(device);
            if (!openServerSocketsOnStart) {
                try {
                    if (address.isIp()) {
                        startAppTCPThread(address, socket);
                    } else {
                        startAppCOMThread(device, socket);
                    }
                } catch (IOException e) {
                    Logger.log("Address: " + address, e);
                    NIOServer.startLogLine(25, DBHelper.language[25]);
                }
            }
            ForeignService.addDevChanged(device);
            Logger.log("Stop approving: " + device.getImei());
            sendCommandsIfEncapsExist(dataEvent, device.getImei(), device.getEncapsulation());
        } catch (SQLException | IOException e) {
            Logger.log(e);
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    private static void addGPRSConnectEntry(String im, int csq, int sim, String balance) {
        final long now = NIOServer.currentTimeMillis();
        dbExecutor.submit(() -> {
            try {
                DBHelper.addGPRSConnectionEntry(im, csq, sim, balance, now);
            } catch (SQLException e) {
                Logger.log(e);
            }
        });
    }

    private static boolean fillMaps(String im, Device.Address address, DeviceMessage dataEvent) {
        try {
            boolean unknownDev = address == null;
            SocketChannel dest = NIOServer.onlineImei.get(im);
            if (dest != null) {
                NIOServer.breakConnection(im, dest);
                return false;
            }
            if (!unknownDev) {
                Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<SocketChannel, String> entry = it.next();
                    if (entry.getValue().equals(im)) {
                        it.remove();
                        break;
                    }
                }
            }
            if (!unknownDev) {
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
            }
            try {
                Logger.log("NIOServer.imeiOnline.put - Local address: " + dataEvent.socket.getLocalAddress() + " | IMEI: " + im);
            } catch (IOException ex) {
                Logger.log("NIOServer.imeiOnline.put(IOException) - ", ex);
                NIOServer.breakConnection(im, dataEvent.socket);
            }
            NIOServer.imeiOnline.put(dataEvent.socket, im);
            NIOServer.onlineImei.put(im, dataEvent.socket);
            if (!unknownDev) {
                ModemThread.addDevStateChanged(im, NIOServer.currentTimeMillis(), true);
            }
            return true;

        } catch (NumberFormatException ex) {
            Logger.log(ex);
            NIOServer.breakConnection(null, dataEvent.socket);
            return false;
        }
    }

    private String formMode(String s, String im) {
        String mode = (",MOD=");
        Device device = DispatcherCache.getDevice(im);
        CommandsThread.commandsPropagate(im);
        if (NIOServer.mainMode && device != null && device.getStatus() == 0) {
            if (updateFirmware.containsKey(im)) {
                boolean prog = true;
                if (s.contains("VER=")) {
                    String sector = s.substring(s.indexOf("VER=") + 4, s.indexOf("VER=") + 6);
                    if (sector.equals("01") || sector.startsWith("1")) {
                        prog = false;
                    }
                }

                LongStatedCommand lsc = updateFirmware.get(im);
                FirmUpdate fu = (FirmUpdate) lsc.command;
                if (new Date(NIOServer.currentTimeMillis()).getTime() - fu.queued > remoteLifeTime) {
                    mode += "DAT,";
                    updateFirmware.remove(im);
                } else {
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = prog ? 0 : 1;
                    } else {
                        ++lsc.attempt;
                    }
                    updateFirmware.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "FRM," + "PSW=" + lsc.pass + ",PAG=0000,";
                    }
                }
            } else if (tc65Settings.containsKey(im)) {
                LongStatedCommand lsc = tc65Settings.get(im);
                RemoteSettingsTC65 rem = (RemoteSettingsTC65) lsc.command;
                if (new Date(NIOServer.currentTimeMillis()).getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,";
                    tc65Settings.remove(im);
                } else {
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = 1;
                    } else {
                        ++lsc.attempt;
                    }
                    tc65Settings.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "SET,PSW=" + lsc.pass + ",";
                    }
                }
            } else if (atmSettings.containsKey(im)) {
                LongStatedCommand lsc = atmSettings.get(im);
                RemoteSettingsATM rem = (RemoteSettingsATM) atmSettings.get(im).command;
                if (new Date(NIOServer.currentTimeMillis()).getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,";
                    atmSettings.remove(im);
                } else {
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = 1;
                    } else {
                        ++lsc.attempt;
                    }
                    atmSettings.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "SET,PSW=" + lsc.pass + ",";
                    }
                }
            } else {
                mode += "DAT,";
            }
        } else {
            mode += "DAT,";
        }
        return mode;
    }

    //process requests from remote update
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if (imei == null) {
            return;
        }
        LongStatedCommand lsc = updateFirmware.get(imei);
        if (lsc == null) {
            return;
        }
        FirmUpdate fu = (FirmUpdate) lsc.command;
        String answer = new String(dataEvent.getData());
        switch (answer) {
            case PASSOK:
                lsc.setStatus(0);
                updateFirmware.put(imei, lsc);
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(0)).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, fu.firmPages.get(0), false);
                }
                break;
            case PASSWRONG:
                try {
                    DBHelper.addUpdateFirmwareEntry(imei, fu.description, 5);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                updateFirmware.remove(imei);
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addUpdateFirmwareEntry(imei, fu.description, 2);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                updateFirmware.remove(imei);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            default:
                try {
                    String[] resp = answer.split("%%%");
                    if (resp.length != 2) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    int next = Integer.parseInt(resp[1]);
                    lsc.setStatus(next);
                    updateFirmware.put(imei, lsc);
                    if (resp[0].equals(FIRMOK)) {
                        if (fu.firmPages.size() > next) {
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(next)).getData(), false);

                            } else {
                                NIOServer.send(dataEvent.socket, fu.firmPages.get(next), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addUpdateFirmwareEntry(imei, fu.description, 4);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                            updateFirmware.remove(imei);
                            if (updateFirmware.isEmpty()) {
                                ServiceThread.updReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's answer: " + answer);
                    }
                } catch (NumberFormatException | IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
        }
    }

    private void processTC65Settings(DeviceMessage dataEvent, String imei) {
        LongStatedCommand lsc = tc65Settings.get(imei);
        if (lsc == null) {
            return;
        }
        RemoteSettingsTC65 o = (RemoteSettingsTC65) lsc.command;
        String descr;
        try {
            String answer = new String(dataEvent.getData());
            switch (answer) {
                case PASSOK:
                    lsc.setStatus(0);
                    tc65Settings.put(imei, lsc);
                    if (devUseEnc(dataEvent.socket)) {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 6, o.file).getData(), false);
                    } else {
                        NIOServer.send(dataEvent.socket, o.file, false);
                    }
                    break;
                case PASSWRONG:
                    descr = tc65Settings.remove(imei).command.description;
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    DBHelper.addSettingsEntry(imei, descr, 3);
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSOK:
                    descr = tc65Settings.remove(imei).command.description;
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    DBHelper.addSettingsEntry(imei, descr, 0);
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSERROR:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                default:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    throw new IOException("unknown tc65 answer during settings change: " + answer);
            }
        } catch (SQLException | IOException e) {
            Logger.log(e);
            NIOServer.breakConnection(imei, dataEvent.socket);
        }
    }

    private void processATMSettings(DeviceMessage dataEvent, String imei) {
        LongStatedCommand lsc = atmSettings.get(imei);
        if (lsc == null) {
            return;
        }
        RemoteSettingsATM ar = (RemoteSettingsATM) lsc.command;
        String response = new String(dataEvent.getData());
        switch (response) {
            case PASSOK:
                lsc.setStatus(0);
                atmSettings.put(imei, lsc);
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(0).command.getBytes()).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes(), false);
                }
                break;
            case PASSWRONG:
                String descr = atmSettings.remove(imei).command.description;
                try {
                    DBHelper.addSettingsEntry(imei, descr, 3);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addSettingsEntry(imei, atmSettings.get(imei).command.description, 0);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            //anything else
            default:
                try {
                    String[] resp = response.split("%%%");
                    if (resp.length != 2) {
                        throw new IOException("wrong device response: " + response);
                    }
                    int next = Integer.parseInt(resp[1]);
                    lsc.setStatus(next);
                    atmSettings.put(imei, lsc);
                    boolean okAns = true;
                    if (next != 0) {
                        okAns = resp[0].equalsIgnoreCase(ar.commands.get(next - 1).okAnswer);
                    }
                    if (okAns) {
                        if (ar.commands.size() > next) {
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(next).command.getBytes()).getData(), false);
                            } else {
                                NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes(), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addSettingsEntry(imei, atmSettings.get(imei).command.description, 1);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                            atmSettings.remove(imei);
                            if (atmSettings.isEmpty()) {
                                ServiceThread.settingsReportReady();
                            }

                        }
                    } else {
                        throw new IOException("wrong device's response: " + response);
                    }
                } catch (Exception e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
        }
    }

    private static boolean isKeepalive(byte[] buf) {
        return Arrays.equals(buf, keepalive);
    }

    public static void deviceApproved(Device dev) throws SQLException {
        String imei = dev.getImei();
        DBHelper.addDevice(dev);
        waitImei.entrySet().removeIf(entry -> imei.equals(entry.getValue()));
        Logger.log("APPROVE: " + imei);
        NIOServer.breakConnection(imei);
    }

    public static void deviceEdited(Device newDev, Device oldDev /*oldDev = null - new dev*/) throws SQLException, IOException {
        Logger.log("EditDev" + (oldDev == null) + " " + newDev.isIp() + " " + ((newDev.getIP() == null || newDev.getIP().isEmpty())));
        if ((newDev.getStatus() > -1 && (oldDev == null || !oldDev.isIp())) || (newDev.isIp())) {
            if (newDev.getStatus() > -1 && oldDev != null && !oldDev.isIp() && newDev.isIp()) {
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                Logger.log("EditDev2");
                if (newDev.getIP() == null || newDev.getIP().isEmpty() || newDev.getIP().equals("0")) {
                    Logger.log("EditDev21");
                    Device.Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        NIOServer.startLogLine(36, DBHelper.language[36]);
                        throw new IOException("Diaposon of availible ports too short!");
                    }
                    newDev.setIP(da.ip);
                    newDev.setPort(da.port);
                    DBHelper.updateDeviceAddress(newDev.getImei(), newDev.getAddress());
                }
                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        WorkerThread.startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25, DBHelper.language[25]);
                    }
                }
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }
            } else if (newDev.getStatus() <= -1 && newDev.isIp()) {
                Logger.log("EditDev3");
                if (newDev.getIP() == null || newDev.getIP().isEmpty()) {
                    Device.Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        NIOServer.startLogLine(36, DBHelper.language[36]);
                        throw new IOException("Diaposon of availible ports too short!");
                    }
                    newDev.setIP(da.ip);
                    newDev.setPort(da.port);
                    DBHelper.updateDeviceAddress(newDev.getImei(), newDev.getAddress());
                }
                if (openServerSocketsOnStart || (oldDev != null && NIOServer.onlineImei.get(oldDev.getImei()) != null)) {
                    try {
                        WorkerThread.startAppTCPThread(newDev.getAddress(), null);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25, DBHelper.language[25]);
                    }
                }
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }
            } else if (oldDev != null && (!oldDev.getIP().equalsIgnoreCase(newDev.getIP()) || !String.valueOf(oldDev.getPort()).equalsIgnoreCase(String.valueOf(newDev.getPort()))) && newDev.getStatus() > -1 && newDev.isIp()) {
                Logger.log("EditDev4");
                SocketChannel sc = stopAppTCPThread(oldDev.getAddress());
                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        WorkerThread.startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25, DBHelper.language[25]);
                    }
                }
                WorkerAppThread.callbackOn.remove(oldDev.getImei());
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }
            } else if (oldDev != null && !oldDev.isIp() && !newDev.isIp() && !oldDev.getIP().equals(newDev.getIP())) {
                Logger.log("EditDev5");
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                startAppCOMThread(newDev, sc);
            } else {
                Logger.log("EditDev6:" + newDev.getIP() + "+");
                if (oldDev != null && oldDev.getCallback() != newDev.getCallback()) {
                    if (oldDev.isIp()) {
                        if (!newDev.getCallback()) {
                            WorkerAppThread.callbackOn.remove(newDev.getImei());
                        } else {
                            WorkerAppThread.callbackOn.add(newDev.getImei());
                        }
                    } else {
                        SingleVCOMThread single = singleThreads.get(newDev.getAddress());
                        if (single != null) {
                            single.setCallback(newDev.getCallback());
                        }
                    }
                }
            }
        } else {
            Logger.log("EditDev1");
            SocketChannel sc = null;
            if (oldDev != null) {
                sc = stopAppTCPThread(oldDev.getAddress());
                WorkerAppThread.callbackOn.remove(oldDev.getImei());
            }
            startAppCOMThread(newDev, sc);
        }
        Logger.log("EditDevEnd");
    }

    public static void devicesRemoved(List<String> deviceArrayList, boolean likeNew) {
        for (String imei : deviceArrayList) {
            Device device = DispatcherCache.getDevice(imei);
            if (device != null) {
                Logger.log("Device was removed: IMEI - " + device.getImei() + " | Address - " + device.getAddress());
                if (device.isIp()) {
                    WorkerThread.stopAppTCPThread(device.getAddress());
                } else {
                    WorkerThread.stopAppCOMThread(device.getAddress());
                }
            }
            NIOServer.breakConnection(imei);
            WorkerThread.deleteRemoteEntries(imei);
            DispatcherCache.setDeviceLikeRemoved(imei, likeNew ? -1 : 0);
        }
    }

    public boolean isRun() {
        return isRun;
    }
}
