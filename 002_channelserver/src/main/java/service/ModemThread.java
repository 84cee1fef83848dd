/*
 * Drives a serial GSM modem from one polling loop that places voice calls, sends text SMS and
 * prebuilt hex PDU messages, and sends device online/offline alerts, all through AT commands on a
 * port opened for each batch. Other threads enqueue work through the static add methods. Once a
 * second, run() works through the queues, takes the head request, records per-target results
 * through DBHelper or rawSmsReport, requeues what is left and signals ServiceThread when the call,
 * PDU or SMS queue drains. A separate Delivery thread turns device state changes gathered in
 * smsDevOffline into alert SMS (fed back into pduDeliverySMS) and HTML mail, within optional time
 * windows set by setDeliverySettings. Port settings are probed once over several baud rates and
 * frame formats, cached in static fields, and probed again after a port error.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.junit.Assert;

import utils.HtmlBuilder;
import utils.Logger;
import utils.MailUtil;
import utils.Pair;
import utils.TimeUtil;
import utils.parser.ParseFiles;
import utils.serial.PortInputStream;
import utils.serial.PortOutputStream;

/**
 * Most state is static and shared by the modem loop, the Delivery thread and callers on other
 * threads; only com, comOK and the PDU buffer sbuf belong to an instance.
 */
public class ModemThread implements Runnable {

    /**
     * Each entry pairs a user with the device IMEIs still to be called; makeCalls removes finished
     * IMEIs and requeues the rest.
     */
    private static final Queue<Pair<String, LinkedList<String>>> callRequests = new LinkedBlockingQueue<>();
    /**
     * Each entry pairs a user with hex PDU strings sent by sendPDUSmses.
     */
    private static final Queue<Pair<String, LinkedList<String>>> pduSmsRequests = new LinkedBlockingQueue<>();
    /**
     * Each value list is laid out as [type, text, number, number, ...], which is why getSMSDevLeft
     * and the requeue check subtract or compare against 2.
     */
    private static final Queue<Pair<String, List<String>>> smsRequests = new LinkedBlockingQueue<>();
    private static boolean delivOn = false;
    private static boolean delivMailOn = false;
    private String com;
    private boolean comOK = false;
    /**
     * Shared by calls (IMEIs) and SMS (phone numbers): a first failure adds the key here and keeps
     * the target queued, and a second failure removes the key and gives the target up.
     */
    private static final LinkedList<String> alreadyFailed = new LinkedList<>();
    /**
     * Pending state changes per IMEI, filled by addDevStateChanged and read by the Delivery
     * thread.
     */
    private static final ConcurrentHashMap<String, DelEntry> smsDevOffline = new ConcurrentHashMap<>();
    public static boolean deliveryOn = false;
    private static final List<String> deliveryNumbers = new ArrayList<>();
    private static final List<String> emails = new ArrayList<>();
    /**
     * Largest number of due changes that are still described one device at a time; above it
     * formSMS sends a summary instead.
     */
    private static final int descrDelLimit = 1;
    private static boolean onlineDInform = false;
    private static boolean delTtEnabled = false;
    private static boolean delMailTtEnabled = false;
    /**
     * Start hour, start minute, end hour, end minute of the SMS window; only used when
     * delTtEnabled is set.
     */
    private static final int[] fromTillDelivery = new int[4];
    private static final int[] fromTillMailDelivery = new int[4];
    /**
     * Minutes a device must stay offline before the change is reported.
     */
    private static int waitTillDeliver = 2;
    /**
     * Description length cut-off in per-device SMS text.
     */
    private static final int descrSymbolsDelivery = 40;
    private static Thread deliveryThread;
    /**
     * Entries have the form "number@text" and are sent in full by sendAllDeliveryPDU on each loop
     * pass.
     */
    private static final ConcurrentLinkedDeque<String> pduDeliverySMS = new ConcurrentLinkedDeque<>();
    /**
     * Entries whose retry delay has passed; a failure on an entry found here drops it from
     * pduDeliverySMS.
     */
    private static final ConcurrentLinkedDeque<String> failedPduDelivery = new ConcurrentLinkedDeque<>();
    /**
     * ASCII hex buffer filled by create_pdu_mem, holding the PDU followed by Ctrl-Z, CR and a zero
     * byte.
     */
    private final byte[] sbuf = new byte[512];
    /**
     * Five minutes in milliseconds between a failed delivery send and its marking in
     * failedPduDelivery.
     */
    private final static int sendRepeatTimeout = 300000;
    /**
     * Results of "row" type SMS keyed by (number, user), holding the send time and 0 for success
     * or 1 for failure.
     */
    final static Map<Pair<String, String>, DateRes> rawSmsReport = new ConcurrentHashMap<>();
    /**
     * Cleared only when loadCom fails, which also ends run().
     */
    private static boolean alive = true;
    private final static DateFormat localDF = DateFormat.getTimeInstance();
    private static SerialPort serialPort;
    private static PortOutputStream out;
    private static PortInputStream in;
    /**
     * A value of -1 in any of these four means the settings are unknown, so openComPort probes
     * again.
     */
    private static int databits = -1;
    private static int parity = -1;
    private static int stopbits = -1;
    private static int baudrate = -1;
    /**
     * Set on each successful open; run() clears every queue when this is more than a day old.
     */
    private static long lastComOpened = NIOServer.currentTimeMillis();

    /**
     * Polls every 400 ms for at most sec*3 rounds (waitSec(3) is at most 9 polls, about 3.6 s),
     * stopping early once bytes have arrived and the count did not grow since the previous poll.
     */
    private void waitSec(int sec) throws IOException {
        int avPrev = 0;
        for (int i = 0; avPrev <= 0 || in.available() <= avPrev; i++) {
            if (i >= sec * 3) break;
            avPrev = in.available();
            try {
                TimeUnit.MILLISECONDS.sleep(400);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Counts phone numbers still queued, dropping the type and text slots; a request [type, text,
     * n1, n2] adds 2.
     */
    protected static int getSMSDevLeft() {
        int all = 0;
        for (Pair<String, List<String>> smsRequest : smsRequests) all += smsRequest.getValue().size() - 2;
        return all;
    }

    /**
     * Drops any pending alert for this IMEI.
     */
    protected static void removeDevState(String imei) {
        smsDevOffline.remove(imei);
    }

    /**
     * Records a state change only while delivery is on and DBHelper marks the device for delivery;
     * a database error drops the event. The entry is reused so its previous state is kept for
     * DelEntry.stateChanged.
     */
    public static void addDevStateChanged(String imei, long date, boolean online) {
        if (online)
            CommandsThread.offline(imei);
        if (deliveryOn) {
            try {
                if (!DBHelper.isDevDeliver(imei)) return;
            } catch (SQLException ex) {
                Logger.log(ex);
                return;
            }
            Logger.log("addDevStateChanged: " + imei);
            DelEntry last = smsDevOffline.get(imei);
            if (last == null)
                last = new DelEntry();
            last.setCurState((byte) (online ? 1 : 0), date);
            smsDevOffline.put(imei, last);
        }
    }

    /**
     * Only the adding side locks callRequests.
     */
    public static void addCall(String user, LinkedList<String> imeis) {
        synchronized (callRequests) {
            callRequests.add(new Pair<>(user,imeis));
        }
    }

    public static void addCall(String user, String imei) {
        addCall(user, new LinkedList<>(Collections.singletonList(imei)));
    }

    /**
     * Each string is a hex PDU; its AT+CMGS length is computed later from its size.
     */
    protected static void addPDUSMS(Pair<String, LinkedList<String>> imeis) {
        pduSmsRequests.add(imeis);
    }

    /**
     * Builds the [type, text, numbers...] layout that sendSmsesToDevices expects; a type of "row"
     * sends results to rawSmsReport instead of the database.
     */
    protected static void addSMS(String user, String type, String sms, String[] numbers) {
        Logger.log("SMS: " + Arrays.asList(numbers));
        List<String> value = new ArrayList<>(numbers.length + 2);
        value.add(type);
        value.add(sms);
        value.addAll(Arrays.asList(numbers));
        Pair<String, List<String>> toAdd = new Pair<>(user, value);
        smsRequests.add(toAdd);
        Logger.log(smsRequests.toString());
    }

    /**
     * Starts the Delivery thread if it is not running, reads the port name, then loops forever; a
     * missing or blank port setting ends the method with alive set to false.
     */
    public void run() {
        if (deliveryOn) {
            if (deliveryThread == null || !deliveryThread.isAlive()) {
                deliveryThread = new Thread(new Delivery());
                deliveryThread.start();
            }
        }

        try {
            loadCom();
        } catch (IOException ex) {
            Logger.log(ex.getMessage());
            alive = false;
            if (ParseFiles.showComWarn())
                NIOServer.startLogLine(DBHelper.language[42]);
            return;
        }

        // Each pass sends all delivery PDUs but only the head request of each other queue, so
        // several requests are served over several passes.
        while (true) {
            if (!pduDeliverySMS.isEmpty()) sendAllDeliveryPDU();
            if (!callRequests.isEmpty()) makeCalls();
            if (!pduSmsRequests.isEmpty()) sendPDUSmses();
            if (!smsRequests.isEmpty()) sendSmsesToDevices();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                Logger.log(e);
            }

            // One day in milliseconds; queued work is dropped if no port could be opened for that
            // long, and the timer restarts.
            final long timeout = 24 * 60 * 60 * 1000L;
            if (NIOServer.currentTimeMillis() - lastComOpened > timeout) {
                pduDeliverySMS.clear();
                callRequests.clear();
                pduSmsRequests.clear();
                smsRequests.clear();
                lastComOpened = NIOServer.currentTimeMillis();
            }
        }
    }

    /**
     * Turns echo off and discards what is buffered, then sets PDU mode and the UCS2 character set;
     * each of the last two steps must answer with a reply containing OK or the method returns
     * false.
     */
    private boolean setModemPDU() {
        try {
            out.write("ATE0\r".getBytes());
            waitSec(3);
            in.skip(in.available());
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            out.write("AT+CMGF=0\r".getBytes());
            waitSec(3);
            if (in.available() < 1) return false;
            byte[] ans = in.readAllBytes();
            if (!(new String(ans)).contains("OK")) return false;
            out.write("AT+CSCS=\"UCS2\"\r".getBytes());
            waitSec(3);
            if (in.available() < 1) return false;
            ans = in.readAllBytes();
            if (!(new String(ans)).contains("OK")) return false;
        } catch (IOException ex) {
            Logger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Same sequence as setModemPDU but selects text mode and the GSM character set.
     */
    private boolean setModemText() {
        try {
            out.write("ATE0\r".getBytes());
            waitSec(3);
            in.skip(in.available());
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            out.write("AT+CMGF=1\r".getBytes());
            waitSec(3);
            if (in.available() < 1) return false;
            byte[] ans = in.readAllBytes();
            if (!(new String(ans)).contains("OK")) return false;
            out.write("AT+CSCS=\"GSM\"\r".getBytes());
            waitSec(3);
            ans = in.readAllBytes();
            if (!(new String(ans)).contains("OK")) return false;
        } catch (IOException ex) {
            Logger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Writes an ASCII hex PDU into sbuf for number num and text msg, both read up to their first
     * zero. Callers allocate extra zero-filled space, which provides the terminator. Returns the
     * octet count passed to AT+CMGS, which leaves out the first octet.
     */
    private int create_pdu_mem(byte[] num, char[] msg) {
        int i, j;
        short code;
        byte n;
        // Positions 0-6 start as '0'; position 3 becomes '1', and positions 6-7 are overwritten
        // with the digit count below.
        for (i = 0; i < 7; i++) sbuf[i] = 0x30;	// service fields
        sbuf[3] = 0x31;				// code scheme
        sbuf[9] = 0x31;
        // A leading '+' is skipped and sets the type pair at positions 8-9 to "91"; otherwise the
        // pair is "81".
        if (num[0] == '+') {
            sbuf[8] = 0x39;
            i = 1;
        } else {
            sbuf[8] = 0x38;
            i = 0;
        }
        // Digits are written in swapped pairs starting at position 11. The digits "12" go to 11
        // and 10, giving "21" at positions 10-11, and j ends at 12.
        j = 11;					// number fields
        n = 0;
        while (num[i] <= '9' && num[i] >= '0') {
            sbuf[j] = num[i++];
            n++;
            if ((j & 1) != 0) --j;
            else j += 3;
        }
        // An odd digit count fills the empty half-octet with 'F' and skips past the pair; an even
        // count steps j back to the first free position.
        if ((n & 1) != 0) {			// oddity =>  F complement
            sbuf[j] = 0x46;
            j += 2;
        } else j--;

        sbuf[7] = bin2hex(n);
        sbuf[6] = bin2hex((byte) (n >> 4));
        sbuf[j++] = 0x30;			// info fields
        sbuf[j++] = 0x30;
        sbuf[j++] = 0x30;
        sbuf[j++] = 0x38;
        // Remembers where the two-digit data length goes, since the length is known only after the
        // text is encoded.
        n = (byte) j;
        j += 2;					// data len field
        // Each char becomes four hex digits, high nibble first; 'A' (0x0041) gives "0041".
        for (i = 0; (code = (short) msg[i]) != 0; i++) {
            sbuf[j++] = bin2hex((byte) (code >> 12));
            sbuf[j++] = bin2hex((byte) (code >> 8));
            sbuf[j++] = bin2hex((byte) (code >> 4));
            sbuf[j++] = bin2hex((byte) code);
        }
        // Doubles the char count into a byte count, so one char gives length "02".
        i <<= 1;
        sbuf[n++] = bin2hex((byte) (i >> 4));
        sbuf[n++] = bin2hex((byte) i);

        sbuf[j] = 0x1a;			// EOT
        sbuf[j + 1] = 0x0D;
        sbuf[j + 2] = 0;
        // For number "+12" and text "A", j ends at 22 and the method returns 10;
        // sendAllDeliveryPDU then sends 10*2+2 = 22 hex chars.
        return (j>>1) - 1;			// size without EOT 
    }

    /**
     * Maps the low nibble to an uppercase hex digit: 10 gives 'A', 3 gives '3'.
     */
    private byte bin2hex(byte n) {
        n &= 0x0f;
        if (n > 9) return (byte) (n - 10 + 'A');
        else return (byte) (n + '0');
    }

    /**
     * Sends every PDU of the head request and logs each result against the device whose phone
     * matches the number in the PDU. The head request is removed after a full pass; an I/O error
     * leaves it queued for the next loop pass.
     */
    private void sendPDUSmses() {
        Pair<String, LinkedList<String>> data = pduSmsRequests.peek();
        String user = data.getKey();
        LinkedList<String> smses = data.getValue();
        LinkedList<String> toDelete = new LinkedList<>();
        Logger.log("ADDPDUSMSes: " + smses);
        if (!openComPort()) return;
        if (!setModemPDU()) return;
        for (String sm : smses) {
            try {
                // The AT+CMGS length is the PDU octet count minus the first octet: a 40-hex-char
                // PDU gives 19.
                String strAT1 = "AT+CMGS=" + (sm.length() / 2 - 1) + '\r';
                out.write(strAT1.getBytes());
                waitSec(3);

                byte[] temp = in.readAllBytes();
                String answ_string = "";
                if ((new String(temp)).contains(">")) {
                    out.write((sm + (char) 26).toUpperCase().getBytes());
                    waitSec(10);
                    temp = in.readAllBytes();
                    answ_string = new String(temp);
                }
                StringBuilder number = new StringBuilder();
                // Takes the digits between the two marker strings, swaps each pair back and drops
                // a trailing 'F'; "2143F5" becomes "12345".
                String tempNumber = sm.substring(sm.indexOf("0011000") + 10, sm.indexOf("7D15AA"));
                for (int k = 0; k < tempNumber.length() - 1; k += 2) {
                    number.append(tempNumber.charAt(k + 1));
                    number.append(tempNumber.charAt(k));
                }

                if (number.toString().endsWith("F"))
                    number = new StringBuilder(number.substring(0, number.length() - 1));
                try {
                    Device dev = DBHelper.getDeviceByPhone(number.toString());
                    // The number is tried as decoded and again with a leading '+'; a miss is
                    // logged and the PDU is still treated as handled.
                    if (dev == null) {
                        if (!number.toString().startsWith("+")) number.insert(0, "+");
                        dev = DBHelper.getDeviceByPhone(number.toString());
                        if (dev == null)
                            throw new SQLException("no such device");
                    }
                    final String updateStateUser = "By SMS";
                    // Status 0 when the modem answered OK after the text, 1 otherwise, including
                    // when no '>' prompt came.
                    if (answ_string.contains("OK")) {
                        DBHelper.addUpdateFirmwareEntry(dev.getImei(), user + ": " + updateStateUser, 0);
                    } else
                        DBHelper.addUpdateFirmwareEntry(dev.getImei(), user + ": " + updateStateUser, 1);
                    toDelete.add(sm);
                } catch (SQLException ex) {
                    Logger.log(ex);
                    toDelete.add(sm);
                }
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }
        closeComPort();

        for (String aToDelete : toDelete) {
            Assert.assertNotNull(pduSmsRequests.peek());
            pduSmsRequests.peek().getValue().remove(aToDelete);
        }
        pduSmsRequests.poll();
        // Signals the update report only when no PDU requests remain.
        if (pduSmsRequests.isEmpty()) ServiceThread.updReportReady();
    }

    /**
     * Sends the text of the head request to each of its numbers and retries a failed number once
     * on a later pass before logging the failure. The request goes to the back of the queue while
     * numbers remain.
     */
    private void sendSmsesToDevices() {
        Pair<String, List<String>> user_sms = smsRequests.peek();
        Assert.assertNotNull(user_sms);
        // A subList view: index 0 is the text, 1.. are numbers, and removing from it also shrinks
        // the stored request.
        List<String> sms = user_sms.getValue().subList(1, user_sms.getValue().size());
        String typeSms = user_sms.getValue().get(0);
        if (!openComPort()) return;
        Logger.log("SMS sending: " + sms);
        try {
            if (!setModemText()) return;
            // After a removal, i-- keeps the index on the number that has moved into the freed
            // slot.
            for (int i = 1; i < sms.size(); i++) {
                try {
                    out.write(("AT+CMGS=" + sms.get(i) + '\r').getBytes());
                    waitSec(3);

                    // No reply to AT+CMGS ends this pass; the finally block still closes the port.
                    if (in.available() < 1) return;
                    byte[] temp = in.readAllBytes();
                    String answ_string = "";
                    if ((new String(temp)).contains(">")) {
                        out.write((sms.get(0) + (char) 26).getBytes());
                        waitSec(10);
                        temp = in.readAllBytes();
                        answ_string = new String(temp);
                    }
                    String number = sms.get(i);
                    try {
                        Device dev = DBHelper.getDeviceByPhone(number);
                        if (answ_string.contains("OK")) {
                            Logger.log("SMS OK " + number);
                            sms.remove(number);
                            i--;
                            if (typeSms.equalsIgnoreCase("row"))
                                rawSmsReport.put(new Pair<>(number, user_sms.getKey()), new DateRes(NIOServer.currentTimeMillis(), 0));
                            else DBHelper.addSMSEntry(dev, user_sms.getKey(), 0);
                        } else {
                            Logger.log("SMS FAILED " + number);
                            if (alreadyFailed.contains(number)) {
                                alreadyFailed.remove(number);
                                sms.remove(number);
                                i--;
                                if (typeSms.equalsIgnoreCase("row"))
                                    rawSmsReport.put(new Pair<>(number, user_sms.getKey()), new DateRes(NIOServer.currentTimeMillis(), 1));
                                else DBHelper.addSMSEntry(dev, user_sms.getKey(), 1);
                            } else {
                                alreadyFailed.add(number);
                            }
                        }
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                } catch (IOException ex) {
                    Logger.log(ex);
                    return;
                }
            }
            // A request with more than two entries still has numbers left and is moved to the back
            // of the queue.
            user_sms = smsRequests.poll();
            if( user_sms != null ) {
                if (user_sms.getValue().size() > 2) smsRequests.add(user_sms);
            }
            Logger.log("SMS logic ended: " + smsRequests + " // " + rawSmsReport + " // " + alreadyFailed );
            // With all SMS done, a separate notification is chosen depending on whether raw
            // results are waiting in rawSmsReport.
            if( smsRequests.isEmpty() && rawSmsReport.isEmpty()) ServiceThread.smsReportReady();
            else if( smsRequests.isEmpty() && !rawSmsReport.isEmpty()) ServiceThread.rawSmsReportReady();
        } finally {
            closeComPort();
        }
    }

    private static void addPDUDelivery(LinkedList<String> pdu) {
        pduDeliverySMS.addAll(pdu);
    }

    /**
     * Sends every queued "number@text" entry as a UCS2 PDU built by create_pdu_mem. An entry
     * leaves the queue on OK, or on a failure after its five-minute retry marker has been set;
     * before that it stays and is retried on later passes.
     */
    private void sendAllDeliveryPDU() {
        if (!openComPort()) return;
        if (!setModemPDU()) return;
        Iterator<String> it = pduDeliverySMS.iterator();
        while (it.hasNext()) {
            String all = it.next();
            String anum = all.split("@")[0];
            String asms = all.split("@")[1];
            // Ten spare zero bytes and chars end the copied strings, which create_pdu_mem reads up
            // to the first zero.
            byte[] num = new byte[anum.length() + 10];
            byte[] snum = anum.getBytes();
            char[] smsg = new char[asms.length() + 10];
            asms.getChars(0, asms.length(), smsg, 0);
            System.arraycopy(snum, 0, num, 0, anum.length());
            int len = create_pdu_mem(num, smsg);
            try {
                String strAT1 = "AT+CMGS=" + len + '\r';
                out.write(strAT1.getBytes());
                waitSec(3);

                byte[] temp = in.readAllBytes();
                String answ_string = "";
                if ((new String(temp)).contains(">")) {
                    // The PDU text is len*2+2 hex characters, the octet count plus the first
                    // octet.
                    String strAT2 = new String(sbuf, 0, len * 2 + 2);
                    Logger.log("SMS: " + strAT2);
                    out.write((strAT2 + (char) 26).getBytes());
                    waitSec(10);
                    temp = in.readAllBytes();
                    answ_string = new String(temp);
                }
                Logger.log("ANSW: " + answ_string);
                if (answ_string.contains("OK")) {
                    it.remove();
                    continue;
                }

                if (failedPduDelivery.contains(all)) {
                    failedPduDelivery.remove(all);
                    it.remove();
                } else new Thread(() -> {
                    try {
                        TimeUnit.MILLISECONDS.sleep(sendRepeatTimeout);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }
                    failedPduDelivery.add(all);
                }).start();
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }
        closeComPort();
    }

    /**
     * Calls each device of the head request in turn and logs status 0 (busy or answered), 1 (NO
     * CARRIER) or 2 (no reply, or a second unknown reply). Devices not found in DispatcherCache
     * are skipped and stay queued.
     */
    private void makeCalls() {
        Pair<String,LinkedList<String>> user_devices = callRequests.peek();
        String user = user_devices.getKey();
        LinkedList<String> devices = user_devices.getValue();
        LinkedList<String> toDelete = new LinkedList<>();
        if (!openComPort()) return;
        try {
            // Echo off plus AT^SBLK, then buffered replies are dropped and the modem gets two
            // seconds to settle.
            out.write("ATE0\r".getBytes());
            out.write("AT^SBLK;\r".getBytes());
            waitSec(3);
            in.skip(in.available());
        } catch (IOException ex) {
            Logger.log(ex);
            closeComPort();
            return;
        }

        try {
            TimeUnit.MILLISECONDS.sleep(2000);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
        for (String dev1 : devices) {
            try {
                Device dev = DispatcherCache.getDevice(dev1);
                if (dev == null) continue;
                String strAT;
                String phone = dev.getPhone1();
                // SIM slot 2 dials the second phone number, any other slot the first.
                if (dev.getSim() == 2) phone = dev.getPhone2();

                strAT = "ATD" + phone + ";\r";
                out.write(strAT.getBytes());
                int callTimeout = 60;
                // 300 polls of 200 ms give up to 60 seconds for any reply.
                for (int j = 0; j < callTimeout * 5; j++) { //60 sec wait
                    TimeUnit.MILLISECONDS.sleep(200);
                    if (in.available() > 0) break;
                }
                if (in.available() > 0) {
                    byte[] b = in.readAllBytes();
                    String ans = new String(b);
                    Logger.log("ANSWER CALL: " + ans);
                    if (ans.contains("BUSY")) {
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 0);
                    } else if (ans.contains("OK")) {
                        out.write("ATH\r".getBytes());
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 0);
                        // Waits up to callTimeout for the modem to answer the hang-up.
                        for (int w = 0; in.available() < 1 && w < callTimeout * 5; w++) {
                            TimeUnit.MILLISECONDS.sleep(200);
                        }
                    } else if (ans.contains("NO CARRIER")) {
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 1);
                    } else {
                        // An unknown reply is retried on a later pass the first time; the second
                        // time it is logged as status 2, followed by a 10-second pause.
                        if (alreadyFailed.contains(dev.getImei())) {
                            DBHelper.addCallEntry(dev, user, 2);
                            alreadyFailed.remove(dev.getImei());
                            toDelete.add(dev.getImei());
                            TimeUnit.MILLISECONDS.sleep(10000);
                        } else alreadyFailed.add(dev.getImei());
                    }
                } else {
                    // No reply within the wait: hang up and log status 2.
                    out.write("ATH\r".getBytes());
                    toDelete.add(dev1);
                    DBHelper.addCallEntry(dev, user, 2);
                }
                // Three-second pause, then leftover modem output is discarded so the next dial
                // reads only its own reply.
                final int waitMillis = 3000;
                TimeUnit.MILLISECONDS.sleep(waitMillis);
                in.skip(in.available());
            } catch (SQLException | InterruptedException e) {
                Logger.log(e);
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }
        closeComPort();
        for (String aToDelete : toDelete) {
            Assert.assertNotNull(callRequests.peek());
            callRequests.peek().getValue().remove(aToDelete);
        }
        // The request goes to the back if devices remain; the call report fires once the queue is
        // empty.
        user_devices = callRequests.poll();
        if (user_devices != null && !user_devices.getValue().isEmpty()) callRequests.add(user_devices);
        if (callRequests.isEmpty()) ServiceThread.callReportReady();
    }

    /**
     * Reads DEVICE_LOCAL_COM_PORT from config/mainConfig.properties under the server directory and
     * trims it; a blank value throws. One open and close runs the first probe of port settings.
     */
    private void loadCom() throws IOException {
        String mainConfigPath =
                NIOServer.getServerAppDir() + "config" + File.separatorChar + "mainConfig.properties";
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(mainConfigPath))) {
            properties.load(fis);
        }
        com = properties.getProperty("DEVICE_LOCAL_COM_PORT");
        if (com == null || com.trim().isEmpty()) throw new IOException("no COM port set");
        com = com.trim();
        if (openComPort()) closeComPort();
    }

    /**
     * Returns whether the port is open and answers AT+IPR?. With no cached settings, each baud
     * rate is tried with every format in listed order (115200 with 8-N-1 first) until search
     * succeeds. A status line is logged only when comOK changes.
     */
    private boolean openComPort() {
        try {
            closeComPort();
            serialPort = new SerialPort(com);
            if (baudrate == -1 || databits == -1 || stopbits == -1 || parity == -1) {
                int[] baudrates = new int[]{115200, 9600, 921600, 460800, 230400, 57600, 38400, 28800, 19200, 14400,
                        4800, 2400, 1200, 600, 300};
                String[] formats = new String[]{"8-N-1", "7-E-1", "7-O-1", "8-E-1", "8-O-1", "8-N-2"};
                boolean found = false;
                for (int baudrate : baudrates) {
                    for (String format : formats) {
                        if (ModemThread.search(ModemThread.serialPort, baudrate, ModemThread.parseFormat(format))) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (!comOK)
                            NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[5]);
                        comOK = true;
                        break;
                    }
                }
                if (!found) {
                    if (comOK)
                        NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[22]);
                    comOK = false;
                    return false;
                }
            }
            // Reopens with the cached settings, because search closes the port it probed.
            serialPort.openPort();
            serialPort.setParams(baudrate, databits, stopbits, parity);

            ModemThread.out = new PortOutputStream(serialPort);
            ModemThread.in = new PortInputStream(serialPort);
            // Drops any existing listener before attaching the new input stream, and ignores the
            // error when none is set.
            try {
                ModemThread.serialPort.removeEventListener();
            } catch (SerialPortException ignored) { /* no listener */ }
            serialPort.addEventListener(ModemThread.in,
                    SerialPort.MASK_RXCHAR);
            lastComOpened = NIOServer.currentTimeMillis();

            ParseFiles.rememberModemSettings(List.of(
                    String.valueOf(baudrate),
                    String.valueOf(databits),
                    String.valueOf(stopbits),
                    String.valueOf(parity)));

            // A failed check closes the port but keeps the cached settings; only a
            // SerialPortException clears them.
            boolean check = checkPort();
            if (!check) closeComPort();
            if (comOK != check)
                NIOServer.startLogLine(27, DBHelper.language[27] + ": " +
                        (check? DBHelper.language[5]: DBHelper.language[22]));
            return comOK = check;

        } catch (SerialPortException ex) {
            Logger.log(ex);
            closeComPort();
            // Clearing the settings forces the next open to probe again.
            databits = stopbits = parity = baudrate = -1;
            if (comOK)
                NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[22]);
            comOK = false;
            return false;
        }
    }

    /**
     * Sends AT+IPR? after a 200 ms pause and accepts any line-terminated reply within 200 ms.
     */
    private boolean checkPort() {
        try {
            TimeUnit.MILLISECONDS.sleep(200);
            out.write("AT+IPR?\r".getBytes());
            String ipr = ModemThread.wait(ModemThread.in, 200);
            if( ipr == null ) return false;
        } catch (IOException | InterruptedException ex) {
            Logger.log(ex);
            return false;
        }
        return true;
    }

    /**
     * Turns "data-parity-stopbits" into [databits, jssc parity constant, stopbits]; "8-E-1" gives
     * [8, PARITY_EVEN, 1]. An unknown parity letter leaves index 1 null.
     */
    private static Integer[] parseFormat(String format) {
        Integer[] temp = new Integer[3];
        temp[0] = Integer.parseInt(format.split("-")[0]);
        temp[2] = Integer.parseInt(format.split("-")[2]);
        switch (format.split("-")[1]) {
            case "N":
                temp[1] = SerialPort.PARITY_NONE;
                break;
            case "E":
                temp[1] = SerialPort.PARITY_EVEN;
                break;
            case "O":
                temp[1] = SerialPort.PARITY_ODD;
                break;
        }
        return temp;
    }

    /**
     * Polls five times at wait/5 ms rounded up (200 gives 40 ms, 2000 gives 400 ms). When bytes
     * are present and their count has not changed since the previous poll, it reads them, cuts at
     * the first NUL and returns the text if it holds CR or LF, otherwise null. It also returns
     * null if nothing settles in five polls.
     */
    public static String wait(InputStream is, final int wait) {
        int step = (int) Math.ceil(wait / (double) 5);
        int avPrev = 0;
        for (int i = 0; i < 5; i++) {
            try {
                TimeUnit.MILLISECONDS.sleep(step);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            try {
                if (is.available() - avPrev == 0 && avPrev > 0) {
                    byte b[] = is.readAllBytes();
                    String ans = new String(b);
                    if (ans.contains("\0"))
                        ans = ans.substring(0, ans.indexOf((char) 0));
                    if( ans.contains("\r")||ans.contains("\n")) {
                        Logger.log(ans + " OK");
                        return ans;
                    }
                    return null;
                }
                avPrev = is.available();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return null;
    }

    /**
     * Opens the port with the given format, no flow control and DTR/RTS on, asks AT+IPR?, and on a
     * reply stores the settings in the static fields. The port is closed on every path through
     * finally.
     */
    private static boolean search(SerialPort pp, Integer baudrate, Integer[] format) throws SerialPortException {
        // A zero rate is treated as 115200.
        if (baudrate == 0)
            baudrate = SerialPort.BAUDRATE_115200;
        try {
            pp.openPort();
            pp.setParams(baudrate, format[0], format[2], format[1]);
            pp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            pp.setDTR(true);
            pp.setRTS(true);
            PortOutputStream os = new PortOutputStream(pp);
            PortInputStream is = new PortInputStream(pp);
            pp.addEventListener(is, SerialPort.MASK_RXCHAR);
            os.write("AT+IPR?\r".getBytes());

            String ipr = ModemThread.wait(is, 2000);
            if( ipr == null ) return false;
            // A reply containing ": 0" stores 115200 instead of the probed rate.
            if (ipr.contains(": 0")) baudrate = SerialPort.BAUDRATE_115200;
            ModemThread.baudrate = baudrate;
            ModemThread.databits = format[0];
            ModemThread.stopbits = format[2];
            ModemThread.parity = format[1];
            pp.removeEventListener();
            is.close();
            os.close();
        } catch (SerialPortException | IOException ex) {
            Logger.log(ex);
            return false;
        } finally {
            if (pp != null)
                pp.closePort();
        }
        return true;
    }

    public static void closeComPort() {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (serialPort != null)
                serialPort.closePort();
        } catch (IOException | SerialPortException e) {
            Logger.log(e);
        }
        Logger.log("Port Closed");
    }

    /**
     * False only after loadCom has failed.
     */
    public static boolean isAlive() {
        return alive;
    }

    /**
     * Reads eight entries in order: SMS flag, comma-separated numbers, "HH:MM-HH:MM" window, mail
     * flag, comma-separated addresses, mail window, online-inform flag, wait minutes. A flag of
     * "+" turns the channel on; otherwise its next two entries are skipped.
     */
    public static void setDeliverySettings(LinkedList<String> delSet) {
        Iterator<String> it = delSet.listIterator();
        if (it.next().equals("+")) {
            delivOn = true;
            String[] numbers = it.next().split(",");
            deliveryNumbers.clear();
            deliveryNumbers.addAll(Arrays.asList(numbers));
            // "08:30-18:00" gives 8, 30, 18, 0; a window that does not parse leaves the limit off,
            // so sending is allowed at any time.
            String[] fromTill = it.next().split("-");
            delTtEnabled = false;
            if (fromTill.length >= 2) {
                try {
                    fromTillDelivery[0] = Integer.parseInt(fromTill[0].substring(0, fromTill[0].indexOf(":")));
                    fromTillDelivery[1] = Integer.parseInt(fromTill[0].substring(fromTill[0].indexOf(":") + 1));
                    fromTillDelivery[2] = Integer.parseInt(fromTill[1].substring(0, fromTill[1].indexOf(":")));
                    fromTillDelivery[3] = Integer.parseInt(fromTill[1].substring(fromTill[1].indexOf(":") + 1));
                    delTtEnabled = true;
                } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                }
            }
        } else {
            delivOn = false;
            it.next();
            it.next();
        }
        if (it.next().equals("+")) {
            delivMailOn = true;
            String[] mails = it.next().split(",");
            emails.clear();
            emails.addAll(Arrays.asList(mails));
            String[] fromTill = it.next().split("-");
            delMailTtEnabled = false;
            if (fromTill.length >= 2) {
                try {
                    fromTillMailDelivery[0] = Integer.parseInt(fromTill[0].substring(0, fromTill[0].indexOf(":")));
                    fromTillMailDelivery[1] = Integer.parseInt(fromTill[0].substring(fromTill[0].indexOf(":") + 1));
                    fromTillMailDelivery[2] = Integer.parseInt(fromTill[1].substring(0, fromTill[1].indexOf(":")));
                    fromTillMailDelivery[3] = Integer.parseInt(fromTill[1].substring(fromTill[1].indexOf(":") + 1));
                    delMailTtEnabled = true;
                } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                }
            }
        } else {
            delivMailOn = false;
            it.next();
            it.next();
        }
        onlineDInform = it.next().equals("+");
        // Appends '0' and divides by ten, so "5" becomes 50 and then 5.
        waitTillDeliver = Integer.parseInt(it.next().concat("0")) / 10;
        // Starts the Delivery thread when either channel is on and interrupts it when both are
        // off; the interrupt ends its loop and clears pending changes.
        if (delivOn || delivMailOn) {
            if (deliveryThread == null || !deliveryThread.isAlive()) {
                deliveryThread = new Thread(new Delivery());
                deliveryThread.start();
            }
        } else {
            if (deliveryThread != null && deliveryThread.isAlive())
                deliveryThread.interrupt();
        }
        deliveryOn = delivOn || delivMailOn;
        Logger.log("SETDELSETTINGS");
    }


    /**
     * Every 60 seconds, while changes are pending, builds the alert SMS and mail and sends each if
     * its channel is on and its window allows. It then marks due changes processed through
     * allProcess, which also happens when the window held a message back.
     */
    private static class Delivery implements Runnable {
        public void run() {
            while (true) {
                if (!smsDevOffline.isEmpty()) {
                    long now = new Date().getTime();
                    String email = formEmail(now);
                    String sms = formSMS(now);
                    Logger.log("deliv: " + delivOn + " " + delivMailOn);
                    if (sms != null && !sms.isEmpty()) {
                        Logger.log("sms: " + sms);
                        if (delivOn && maySendNow()) {
                            Logger.log("may: " + maySendNow());
                            handleFormedSMS(sms, deliveryNumbers);
                        }
                    }
                    Logger.log("email: " + email);
                    if (!email.isEmpty() && delivMailOn) {
                        if (maySendMailNow()) {
                            Logger.log("may2: " + maySendMailNow());
                            try {
                                MailUtil.sendMail( "Connection warning", email, emails );
                            } catch (IOException | MessagingException e) {
                                Logger.log(e);
                            }
                        }
                    }
                    if (delivOn || delivMailOn) allProcess(now);
                }
                try {
                    TimeUnit.SECONDS.sleep(60);
                } catch (InterruptedException e) {
                    Logger.log(e);
                    smsDevOffline.clear();
                    break;
                }
            }
        }
    }

    /**
     * Queues one "number@text" entry per number; the modem loop sends them on its next pass.
     */
    public static void handleFormedSMS(String sms, List<String> numbers) {
        LinkedList<String> pduList = new LinkedList<>();
        for( String number : numbers )
            pduList.add( number + '@' + sms);
        addPDUDelivery( pduList );
    }

    /**
     * Marks as reported the same changes formSMS and formEmail count as due: online changes at
     * once, offline ones only after waitTillDeliver minutes (2 minutes is 120000 ms).
     */
    private static void allProcess(long now) {
        for ( Map.Entry<String,DelEntry> me : smsDevOffline.entrySet() ) {
            DelEntry ent = me.getValue();
            Device d = DispatcherCache.getDevice(me.getKey());
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1) ent.process();
                else if (now - ent.getDate() > (waitTillDeliver * 1000L * 60L))
                    ent.process();
            }
        }
    }

    /**
     * Builds per-device text while at most descrDelLimit changes are due, else a summary from
     * language entries 72 and 75 with "@@" and "@@@" replaced by the counts. Returns null when
     * nothing is due. Entries whose device is no longer in DispatcherCache are dropped.
     */
    private static String formSMS(long now) {
        String wholeGenSMS = "";
        StringBuilder wholeIndSMS = new StringBuilder();
        int c = 0, offline = 0, online = 0;
        Iterator<Map.Entry<String, DelEntry>> it = smsDevOffline.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DelEntry> me = it.next();
            DelEntry ent = me.getValue();
            Device d = DispatcherCache.getDevice(me.getKey());
            if (d == null) { // no such device
                it.remove();
                continue;
            }

            Logger.log("DEL: " + d.getImei() + " " + ent.getCurState() + " " + ent.stateChanged() + " " + d.getLastVisit());
            // Online changes count toward c even when onlineDInform is off, but their per-device
            // text is then omitted.
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1) {
                    online++;
                    c++;
                } else {
                    if (now - ent.getDate() > (waitTillDeliver * 1000L * 60L)) {
                        offline++;
                        c++;
                    }
                }
            }
            Logger.log("c: " + c);

            // Once c exceeds the limit, later entries add no text, and the final branch switches
            // to the summary.
            if (c <= descrDelLimit) {
                String text = "";
                if (ent.stateChanged()) {
                    if (ent.getCurState() == 1) {
                        if (onlineDInform)
                            text += DBHelper.language[74] + ' ' +
                                    localDF.format(Long.parseLong(d.getLastVisit())) + ", ";
                    } else {
                        if (now - ent.getDate() > (waitTillDeliver * 1000L * 60L))
                            text += DBHelper.language[73] + ' ' +
                                    localDF.format(Long.parseLong(d.getLastVisit())) + ", ";
                    }
                }
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 2);
                    text += ". ";
                    // Text is prefixed with the IMEI when the description is empty, else with the
                    // description cut to 40 characters.
                    if (d.getDescription().isEmpty())
                        text = d.getImei() + ": " + text;
                    else {
                        if (d.getDescription().length() > descrSymbolsDelivery)
                            text = d.getDescription().substring(0, descrSymbolsDelivery) + ": " + text;
                        else text = d.getDescription() + ": " + text;
                    }
                    wholeIndSMS.append(text);
                }
            }
        }
        if (c <= descrDelLimit) {

            if (wholeIndSMS.length() > 0) {
                // Drops the final space, leaving the text ending in ".".
                wholeIndSMS = new StringBuilder(wholeIndSMS.substring(0, wholeIndSMS.length() - 1));
                Logger.log("wisms: " + wholeIndSMS);
                return wholeIndSMS.toString();
            }
        } else {
            // Two devices offline for long enough give language[72] with "@@" replaced by 2.
            if (offline > 0) {
                wholeGenSMS = DBHelper.language[72];
                wholeGenSMS = wholeGenSMS.replace("@@", "" + offline) + ". ";
            }
            if (onlineDInform && online > 0) {
                wholeGenSMS += DBHelper.language[75].replace("@@@", "" + online);
                wholeGenSMS += ".";
            }
            if (!wholeGenSMS.isEmpty()) {
                Logger.log("wgsms: " + wholeGenSMS);
                return wholeGenSMS;
            }
        }
        Logger.log("sms: null");
        return null;
    }

    /**
     * Uses the same due rules as formSMS, and lists online changes only with onlineDInform.
     * Returns an empty string when nothing is due. Descriptions shorter than 100 characters are
     * padded with spaces to 100; longer ones stay as they are.
     */
    public static String formEmail(long now) {
        int offline = 0, online = 0;
        Iterator<Map.Entry<String, DelEntry>> it = smsDevOffline.entrySet().iterator();
        // table1 holds offline changes and table2 online ones, each row being IMEI, padded
        // description and last visit time.
        List<List<String>> table1 = new ArrayList<>();
        List<List<String>> table2 = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, DelEntry> me = it.next();
            DelEntry ent = me.getValue();
            Device d = DispatcherCache.getDevice(me.getKey());
            if (d == null) { // no such device
                it.remove();
                continue;
            }

            Logger.log("DEL: " + d.getImei() + " " + ent.getCurState() + " " + ent.stateChanged());
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1) {
                    if (onlineDInform) {
                        online++;
                        table2.add(List.of(d.getImei(),
                                d.getDescription().concat(" ".repeat(Math.max(0, 100 - d.getDescription().length()))),
                                localDF.format(Long.parseLong(d.getLastVisit()))));
                    }
                } else {
                    if (now - ent.getDate() > (waitTillDeliver * 1000L * 60L)) {
                        offline++;
                        table1.add(List.of(d.getImei(),
                                d.getDescription().concat(" ".repeat(Math.max(0, 100 - d.getDescription().length()))),
                                localDF.format(Long.parseLong(d.getLastVisit()))));
                    }
                }
            }
        }
        // Both sections are written once anything is due, even if one of them has a count of zero.
        if (online + offline == 0) return "";
        HtmlBuilder htmlBuilder = new HtmlBuilder();
        htmlBuilder.addLabel(DBHelper.language[72].replace("@@", Integer.toString(offline))).addNewLine().addNewLine();
        createPseudoTable(table1, htmlBuilder);
        htmlBuilder.addLabel(DBHelper.language[75].replace("@@@", Integer.toString(online))).addNewLine().addNewLine();
        createPseudoTable(table2, htmlBuilder);
        htmlBuilder.addParagraph("Collector 4.0");
        return htmlBuilder.execute();
    }

    /**
     * Writes a header of IMEI, DESCRIPTION and TIME, then one row per entry with cells in list
     * order. The result is wrapped through clearToTable and a bordered clearToDiv, then added
     * centred to htmlBuilder, followed by a separator.
     */
    private static void createPseudoTable(List<List<String>> table, HtmlBuilder htmlBuilder) {
        HtmlBuilder tableBuilder = new HtmlBuilder();
        tableBuilder.addTableHeader(new HtmlBuilder()
                .addTableHeaderCell("IMEI", List.of("width=\"160px\""))
                .addTableHeaderCell("DESCRIPTION")
                .addTableHeaderCell("TIME", List.of("width=\"100px\""))
                .execute());
        HtmlBuilder tableBodyBuilder = new HtmlBuilder();
        for (List<String> ss : table) {
            HtmlBuilder tableRowBuilder = new HtmlBuilder();
            for (String s : ss) tableRowBuilder.addTableCell(s);
            tableBodyBuilder.addTableRow(tableRowBuilder.execute());
        }
        tableBuilder.addTableBody(tableBodyBuilder.execute());
        tableBuilder.clearToTable(tableBuilder.execute());
        tableBuilder.clearToDiv(tableBuilder.execute(), List.of("style=\"border: 1px solid; width: 1000px; padding: 1px;\""));

        htmlBuilder.addDiv(tableBuilder.execute(), List.of("align=\"center\""));
        htmlBuilder.addNewLine().addSeparator().addNewLine();
    }

    /**
     * No window means any time; otherwise the start and end hour and minute are passed to
     * TimeUtil.between.
     */
    private static boolean maySendNow() {
        if (!delTtEnabled) return true;
        return TimeUtil.between(fromTillDelivery[0], fromTillDelivery[1],
                fromTillDelivery[2], fromTillDelivery[3]);
    }

    private static boolean maySendMailNow() {
        if (!delMailTtEnabled) return true;
        return TimeUtil.between(fromTillMailDelivery[0], fromTillMailDelivery[1],
                fromTillMailDelivery[2], fromTillMailDelivery[3]);
    }

    /**
     * Holds the last reported state and the current state of one device (1 online, 0 offline, -1
     * none yet) plus the time of the latest change.
     */
    public static class DelEntry {
        protected long date = 0;
        protected byte lastState;
        protected byte curState = -1;

        public DelEntry(byte lastState) {
            this.lastState = lastState;
        }

        public DelEntry() {
            lastState = -1;
        }

        /**
         * A fresh entry needs two updates before it reports a change: 1 leaves lastState at -1,
         * and a following 0 sets lastState to 1. Once lastState is set, later updates keep it
         * until process().
         */
        protected void setCurState(byte state, long date) {
            Logger.log("SET: " + curState + " -> " + state);
            lastState = (lastState == -1) ? this.curState : lastState;
            this.curState = state;
            this.date = date;
        }

        /**
         * Marks the current state as reported; if a device goes 0 to 1 and back to 0 before this,
         * stateChanged is false and nothing is sent.
         */
        protected void process() {
            Logger.log("PROCESS: " + curState);
            lastState = curState;
        }

        protected boolean stateChanged() {
            return (lastState != curState) && (lastState != -1);
        }

        protected byte getCurState() {
            return curState;
        }

        protected long getDate() {
            return date;
        }
    }

    /**
     * Send time in milliseconds and result code, with 0 for sent and 1 for failed.
     */
    public static class DateRes {
        public long date;
        int res;

        DateRes(long date, int res) {
            this.date = date;
            this.res = res;
        }
    }
}
