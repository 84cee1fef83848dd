/*
 * Serves one external client connection. It checks the login and pass from the opening message,
 * then answers state queries with ms{...} device records and pushes device changes and removals to
 * the client. Other threads report those changes through the static addDevChanged and addDevGone
 * methods. These add entries to the queues of every authenticated session in clients, and each
 * session's run loop drains its own queues about every 100 ms. Closing removes the session from
 * ServiceThread.foreignThreads and clients.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import utils.Logger;

public class ForeignService extends Thread {
    private final Socket socket;
    private final InputStream is;
    private final OutputStream os;
    private final ServiceMessage auth;

    /**
     * Plain-text tokens written or compared without framing: aerr and aok answer the login,
     * goodbye ends the session, and all selects every device in a state query.
     */
    private static final String AUTHERROR = "aerr";
    private static final String AUTHOK = "aok";
    private static final String GOODBYEMES = "goodbye";
    private static final String ALLSTATE = "all";

    /**
     * Results of processMessage; run ends the session only on resGoodbye, and the other two let
     * the loop continue.
     */
    private static final int resOK = 0;
    private static final int resErrorMes = 1;
    private static final int resGoodbye = 2;

    /**
     * Per-session queue of changed devices keyed by IMEI, filled by other threads and drained by
     * run; a newer change for the same IMEI replaces the older one, so only the latest state is
     * sent.
     */
    private final Map<String, Device> devs = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * IMEIs of removed devices waiting to be reported; the list itself is the lock shared by
     * addDevGone and run.
     */
    private final ArrayList<String> gone = new ArrayList<>();
    /**
     * Every session that passed the login check, static so the addDev methods can reach all of
     * them; closeChannel takes entries out.
     */
    private static final Set<ForeignService> clients = ConcurrentHashMap.newKeySet();

    ForeignService(Socket socket, ServiceMessage sm) throws IOException {
        this.socket = socket;
        // The pushback wrapper lets streamOpen read a probe byte and return it, and the 100 ms
        // timeout keeps that probe from blocking longer than one poll interval.
        this.is = new PushbackInputStream(socket.getInputStream());
        socket.setSoTimeout(100);
        this.os = socket.getOutputStream();
        auth = sm;
    }

    @Override
    public void run() {
        try {
            String[] au = getAuthData();
            // null means the login payload could not be parsed, so the connection closes without
            // any reply.
            if (au == null) {
                closeChannel();
                return;
            } else if (!DBHelper.checkUser(au[0], au[1])) {
                os.write(AUTHERROR.getBytes());
                closeChannel();
                return;
            } else {
                os.write(AUTHOK.getBytes());
                // Registration happens only after aok, so pushes reach authenticated sessions
                // only.
                clients.add(this);
            }

            while (true) {
                // Probes only when nothing is buffered; a read of -1 means the peer closed the
                // connection.
                if (is.available() == 0 && !streamOpen()) {
                    closeChannel();
                    return;
                }
                if (is.available() > 0) {
                    byte[] mes = readMessage();
                    if (mes == null) {
                        closeChannel();
                        return;
                    }
                    int res = processMessage(mes);
                    if (res == resGoodbye) {
                        closeChannel();
                        return;
                    }
                }

                // push pending device changes and removals to the client
                if (!devs.isEmpty()) {
                    ArrayList<Device> d = new ArrayList<>();
                    for (Map.Entry<String, Device> entry : devs.entrySet()) {
                        // Entries are removed by key instead of clearing the map, so a change
                        // queued by another thread after its removal stays for the next pass and
                        // is not lost.
                        Device v = devs.remove(entry.getKey());
                        if (v != null) d.add(v);
                    }
                    writeDevInfo(d);
                }

                // Writing and clearing under the same lock keeps an IMEI added meanwhile by
                // addDevGone from being cleared unsent.
                synchronized (gone) {
                    if (!gone.isEmpty()) {
                        writeGone();
                        gone.clear();
                    }
                }

                try {
                    // Together with the 100 ms read timeout, this bounds how long a queued change
                    // waits before it is pushed.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    Logger.log(e);
                    return;
                }
            }
        } catch (IOException e) {
            Logger.log(e);
            closeChannel();
        }
    }

    protected void close() {
        // The interrupt ends a sleep in run; the channel is then closed from the calling thread.
        interrupt();
        closeChannel();
    }

    private void closeChannel() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        // Runs even when closing a stream failed, so nothing more is queued for this session.
        ServiceThread.foreignThreads.remove(this);
        clients.remove(this);
    }

    private boolean streamOpen() throws IOException {
        try {
            int b = is.read();
            // -1 is end of stream; any other byte is pushed back so that readMessage still
            // receives it.
            if (b == -1) return false;
            ((PushbackInputStream) is).unread(b);
        } catch (SocketTimeoutException e) {
            // no data within the poll interval
        }
        return true;
    }

    public static void addDevChanged(Device d) {
        if (d == null) return;
        if (ServiceThread.foreignThreads.isEmpty()) return;

        // Each session gets the same Device object under its IMEI.
        for (ForeignService f : clients) f.devs.put(d.getImei(), d);
    }

    public static void addDevChanged(String imei) {
        // A null from the cache is dropped by the null check in the other overload.
        addDevChanged(DispatcherCache.getDevice(imei));
    }

    static void addDevGone(String imei) {
        if (ServiceThread.foreignThreads.isEmpty()) return;
        for (ForeignService f : clients) {
            // Same lock that run holds while writing and clearing this list.
            synchronized (f.gone) {
                f.gone.add(imei);
            }
        }
    }

    protected static void addDevGone(List<String> ims) {
        if (ServiceThread.foreignThreads.isEmpty()) return;
        for (ForeignService f : clients) {
            synchronized (f.gone) {
                f.gone.addAll(ims);
            }
        }
    }

    /**
     * Handles three forms: goodbye; state{all}, which answers with
     * DispatcherCache.deviceList("-1"); and state{imei=123}, which takes the text between imei=
     * and the first }, here 123, and answers with that device. Any other text returns resErrorMes
     * and writes nothing.
     */
    private int processMessage(byte[] mes) throws IOException {
        String m = new String(mes, StandardCharsets.UTF_8);
        if (!m.contains("{")) {
            if (m.equals(GOODBYEMES)) {
                closeChannel();
                return resGoodbye;
            } else return resErrorMes;
        } else {
            String mt = m.substring(0, m.indexOf("{"));
            if ("state".equals(mt)) {
                if (m.contains("}") && m.substring(m.indexOf("{") + 1, m.indexOf("}")).equals(ALLSTATE))
                    writeDevInfo(DispatcherCache.deviceList("-1"));
                else if (m.contains("imei=") && m.contains("}")) {
                    String imei = m.substring(m.indexOf("imei=") + 5, m.indexOf("}"));
                    Device d = DispatcherCache.getDevice(imei);
                    writeDevInfo(d);
                } else return resErrorMes;
            } else return resErrorMes;
        }

        return resOK;
    }

    /**
     * Writes one frame, ms{[...];[...]}, skipping devices whose isIp() is false. Because first
     * only flips when a record is written, skipped devices leave no stray separator. A null list,
     * or a list with no IP devices, writes ms{}.
     */
    private void writeDevInfo(List<Device> curD) throws IOException {
        if (curD == null) os.write("ms{}".getBytes(StandardCharsets.UTF_8));
        else {
            os.write("ms{".getBytes(StandardCharsets.UTF_8));
            boolean first = true;
            for (Device d : curD) {
                if (!d.isIp()) continue;
                if (!first) os.write((";").getBytes());
                first = false;
                String phone = d.getPhone2();
                // numtel is phone1 when sim is 1 and phone2 for any other value.
                if (d.getSim() == 1) phone = d.getPhone1();
                String curB = d.getBalance();
                String curS = String.valueOf(d.getCSQ());
                // signal is added only when the CSQ text is non-empty, and balance only when it is
                // non-null and non-empty; type depends on whether the device group is 0.
                os.write(("[imei=" + d.getImei() + ";port=" + d.getIP() + (":") + (d.getPort()) + ";status=" + (d.getStatus() > 0 ? "online" : "offline") + ";firmware=" + d.getFirmware() + ";numsim=" + d.getSim() + ";numtel=" + phone + ";type=" + (d.getDevGroup() == 0 ? "TC65" : "ATM")
                        + (!curS.isEmpty() ? ";signal=" + curS : "") + (curB != null && !curB.isEmpty() ? ";balance=" + curB : "") + "]").getBytes());

            }
            os.write(("}").getBytes());
        }
    }

    private void writeDevInfo(Device d) throws IOException {
        // A missing device and a non-IP device both get ms{}, the same reply as for an unknown
        // IMEI.
        if (d == null || !d.isIp()) {
            os.write("ms{}".getBytes(StandardCharsets.UTF_8));
        } else {
            String phone = d.getPhone2();
            if (d.getSim() == 1) phone = d.getPhone1();
            String bal = d.getBalance();

            // Unlike the list form, signal is always included here.
            os.write(("ms{[imei=" + d.getImei() + ";port=" + (d.isIp() ? (d.getIP() + ":" + d.getPort()) : "COM" + d.getIP()) + ";status=" + (d.getStatus() > 0 ? "online" : "offline") + ";firmware=" + d.getFirmware() + ";numsim=" + d.getSim() + ";numtel=" + phone + ";type=" + (d.getDevGroup() == 0 ? "TC65" : "ATM") + ";signal=" + d.getCSQ() + (bal != null && !bal.isEmpty() ? ";balance=" + bal : "") + "]" + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Called by run with the gone lock held. Writes ms{[imei=A];[imei=B]}, putting a separator
     * after each entry that differs from the last one.
     */
    private void writeGone() throws IOException {
        os.write(("ms{").getBytes());
        for (String s : gone) {
            os.write(("[imei=" + s + "]").getBytes());
            if (!s.equals(gone.get(gone.size() - 1))) os.write((";").getBytes());
        }
        os.write(("}").getBytes());
    }

    /**
     * Reads whatever is available, waiting 30 ms after each chunk so that bytes still in transit
     * join the same message. It stops when a wait ends with nothing buffered, then returns the
     * result of SingleService.parseBytes on the collected chunks.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList<>();

        while (is.available() > 0) {
            byte[] buf = new byte[is.available()];
            is.read(buf);
            temp.add(buf);
            try {
                TimeUnit.MILLISECONDS.sleep(30);
            } catch (InterruptedException e) {
                Logger.log(e);
            }
        }

        if (temp.isEmpty()) {
            // No bytes were read, so the thread leaves foreignThreads and the null result makes
            // run close.
            ServiceThread.foreignThreads.remove(currentThread());
            return null;
        }

        return SingleService.parseBytes(temp);
    }

    /**
     * For qa{login=u1;pass=p1}, login is the text after login= up to the next ;, giving u1, and
     * pass is the text after pass= up to the next }, giving p1. A missing ; or } makes substring
     * throw; the exception is logged and null is returned.
     */
    private String[] getAuthData() {
        try {
            String au = new String(auth.getData(), StandardCharsets.UTF_8);

            String login = au.substring(au.indexOf("login=") + 6);
            login = login.substring(0, login.indexOf(";"));
            String pass = au.substring(au.indexOf("pass=") + 5);
            pass = pass.substring(0, pass.indexOf("}"));

            return new String[]{login, pass};
        } catch (Exception e) {
            Logger.log(e);

            return null;
        }
    }

}
