package utils;

import channelserver.Device;

import enums.ServiceMessageType;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import service.ServiceMessage;

/**
 * The client's peer in tests: answers the client's requests over the real framing as the channel
 * server's client service does, from a device list kept in memory.
 */
public class ServerPeer implements AutoCloseable {
    private static final Charset CP1251 = Charset.forName("Cp1251");

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /**
     * Each request taken, as "TYPE data".
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean versionError = false;
    public volatile boolean terminal = false;
    /**
     * The monitoring settings as the client saved them, without the server's leading field.
     */
    public volatile String warnSet;
    public final String user;
    public final String password;
    public final int portFirst = 5100;
    public final int portLast = 5199;
    private final ServerSocket listener;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, Long> changed = new ConcurrentHashMap<>();

    public ServerPeer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        listener = new ServerSocket(0);
        Thread t = new Thread(this::accept, "server-peer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /**
     * Puts a device in the list, as the server does when a device connects or changes.
     */
    public void put(Device d) {
        devices.put(d.getImei(), d);
        changed.put(d.getImei(), System.currentTimeMillis());
    }

    /**
     * Drops every client connection, as a server going down does.
     */
    public void dropClients() throws IOException {
        for (Socket s : sockets) {
            s.close();
        }
    }

    public boolean hasReceived(String prefix) {
        return received.stream().anyMatch(r -> r.startsWith(prefix));
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "server-peer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            while (!s.isClosed()) {
                ServiceMessage m = ServiceMessage.deserialize(Transfer.get(s, 60000).getBytes());
                String data = m.getData() == null ? "" : new String(m.getData(), CP1251);
                if (m.getType() != ServiceMessageType.KEEPALIVE) {
                    received.add(m.getType() + " " + data);
                }
                if (versionError) {
                    Transfer.post(s, "VERSIONERROR");
                    return;
                }
                ServiceMessage answer = answer(m.getType(), data, m.getData());
                answer.setKey(m.getKey());
                Transfer.post(s, new String(answer.serialize(), CP1251));
                if (m.getType() == ServiceMessageType.CLOSECONNECTION) {
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private ServiceMessage answer(ServiceMessageType type, String data, byte[] raw) throws IOException {
        switch (type) {
            case KEEPALIVE:
            case CLOSECONNECTION:
                return new ServiceMessage(type, null);
            case AUTHORIZATION:
                String[] np = data.split("@@@");
                return np[0].equals(user) && decrypt(np[1]).equals(password)
                        ? new ServiceMessage(ServiceMessageType.ACCESS, "1".getBytes())
                        : new ServiceMessage(ServiceMessageType.NODATA, null);
            case ACCESS:
                return ServiceMessage.dataMessage("name###password###access###add_delete_modem###mod_warn_set:"
                        + user + "###x###1###1###1");
            case SERVERTYPE:
                return new ServiceMessage(ServiceMessageType.SERVERTYPE, ("mainMode###true%%%IP###127.0.0.1%%%portFirst###"
                        + portFirst + "%%%portLast###" + portLast + "%%%serverTimeMillis###" + System.currentTimeMillis()
                        + "%%%terminal###" + terminal + "%%%gpioRules###").getBytes());
            case DEVICELIST:
                long since = Long.parseLong(data.substring(0, data.indexOf("~~")));
                List<Device> list = devices.values().stream()
                        .filter(d -> since == 0 || changed.getOrDefault(d.getImei(), 0L) >= since - 5000)
                        .collect(Collectors.toList());
                return ServiceMessage.dataMessage((since == 0 ? "ALL~~" : "NEW~~") + Device.devicesToString(list));
            case DEVICEINFO:
                String imei = data.substring(data.indexOf('(') + 1, data.indexOf(')'));
                List<Device> one = devices.containsKey(imei) ? List.of(devices.get(imei)) : new ArrayList<>();
                return ServiceMessage.dataMessage(Device.devicesToString(one));
            case BLOCKEDMODEM:
            case UNBLOCKEDMODEM:
                String[] ibu = data.split(":by:");
                Device b = devices.get(ibu[0]);
                if (b != null) {
                    b.setBlocked(type == ServiceMessageType.BLOCKEDMODEM ? ibu[1].hashCode() : 0);
                    put(b);
                }
                return new ServiceMessage(ServiceMessageType.OK, null);
            case EDITDEVICE:
                Device edited = Device.deserializeDevices(raw).get(0);
                edited.setStatus(edited.getStatus() < 0 ? Device.OFFLINE : edited.getStatus());
                put(edited);
                return new ServiceMessage(ServiceMessageType.OK, null);
            case REJECTNEW:
                Device r = devices.get(data);
                if (r != null) {
                    r.setStatus(Device.REMOVED);
                    put(r);
                }
                return new ServiceMessage(ServiceMessageType.OK, null);
            case REGISTEREDEVICE:
                devices.values().stream().filter(d -> d.getStatus() < 0).collect(Collectors.toList()).forEach(d -> {
                    d.setStatus(Device.OFFLINE);
                    put(d);
                });
                return new ServiceMessage(ServiceMessageType.OK, null);
            case UNREGISTERDEVICE:
                for (String gone : data.isEmpty() ? devices.values().stream().filter(d -> d.getStatus() < 0)
                        .map(Device::getImei).collect(Collectors.toList()) : List.of(data.split(","))) {
                    Device g = devices.get(gone);
                    if (g != null) {
                        g.setStatus(Device.REMOVED);
                        put(g);
                    }
                }
                return new ServiceMessage(ServiceMessageType.OK, null);
            case GETAVAILCOMS:
                return new ServiceMessage(ServiceMessageType.AVAILCOMS, "40,41.42,43".getBytes());
            case GETWARSET:
                return warnSet == null ? new ServiceMessage(ServiceMessageType.NODATA, null)
                        : new ServiceMessage(ServiceMessageType.WARNSET, ("1;" + warnSet).getBytes());
            case SETWARSET:
                warnSet = new String(raw);
                return new ServiceMessage(ServiceMessageType.OK, null);
            case NEW:
            case GETDELSET:
                return new ServiceMessage(ServiceMessageType.NODATA, null);
            case UPDATEDEVICEADDRESS:
            case SETDELSET:
                return new ServiceMessage(ServiceMessageType.OK, null);
            default:
                return new ServiceMessage(ServiceMessageType.REJECT, null);
        }
    }

    private static String decrypt(String encrypted) {
        try {
            return PasswordUtils.decrypt(encrypted);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void close() throws IOException {
        listener.close();
        dropClients();
    }
}
