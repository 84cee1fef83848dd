/*
 * Messages exchanged with service clients, each holding a type, an integer key and an optional
 * byte payload. Static factories build each message type, and some encode their payload as
 * delimited text. serialize Java-serializes the object and Base64-encodes it. deserialize first
 * recognises two raw, unencoded forms, then decodes and reads the object through a class filter.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;

public class ServiceMessage implements Serializable {
    private final ServiceMessageType type;
    /**
     * Defaults to 0 until setKey is called, and travels with the serialized message.
     */
    private int key;

    @Override
    public String toString() {
        return "ServiceMessage{" +
                "type=" + type +
                ", key=" + key +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    private final byte[] data;

    /**
     * Raw reply text that deserialize compares against before any Base64 decoding.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();

    ServiceMessage(ServiceMessageType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Both ends must use the same value, because Java deserialization rejects a stream whose class
     * carries a different one.
     */
    private static final long serialVersionUID = 7900498409291560597L;

    public static ServiceMessage close() {
        return new ServiceMessage(ServiceMessageType.CLOSECONNECTION, null);
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    protected static ServiceMessage getOKResponse() {
        return new ServiceMessage(ServiceMessageType.OK, null);
    }

    /**
     * Entries are read in pairs, each written as a,b, with pairs joined by a dot: {3,4,7,8} gives
     * 3,4.7,8 once the trailing dot is cut. The array is expected to hold an even count. A null or
     * empty array gives an empty payload.
     */
    protected static ServiceMessage getAvailableComPorts(Integer[] comPorts) {
        String all = "";
        if (comPorts != null) {
            for (int i = 0; i < comPorts.length; i += 2)
                all = all.concat(String.valueOf(comPorts[i])).concat(",").concat(String.valueOf(comPorts[i + 1])).concat(".");
            if (!all.isEmpty()) all = all.substring(0, all.length() - 1);
        }
        return new ServiceMessage(ServiceMessageType.AVAILCOMS, all.getBytes());
    }

    protected static ServiceMessage getServerSettingsMessage(boolean mode, String ip, int port1, int port2, boolean monitor, String rules) {
        // The payload is key###value pairs separated by %%%, for example
        // mainMode###true%%%IP###...; serverTimeMillis is taken when the message is built.
        byte[] data = ("mainMode###" + mode + "%%%IP###" + ip + "%%%portFirst###" + port1 + "%%%portLast###" + port2 + "%%%serverTimeMillis###" + System.currentTimeMillis() + "%%%terminal###" + monitor + "%%%gpioRules###" + rules).getBytes();
        return new ServiceMessage(ServiceMessageType.SERVERTYPE, data);
    }

    protected static ServiceMessage getRawSmsReportReady() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, null);
    }

    protected static ServiceMessage getProgressMessage(int left) {
        String l = "" + left;
        return new ServiceMessage(ServiceMessageType.SMSPROGRESS, l.getBytes());
    }

    protected static ServiceMessage getNoModemResponse() {
        return new ServiceMessage(ServiceMessageType.NOMODEM, null);
    }

    protected static ServiceMessage getErrorFileFormatResponse() {
        return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, null);
    }

    protected static ServiceMessage getDelSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        // Each entry is followed by ;, so [a, b] becomes a;b;, and an empty list gives an empty
        // payload.
        for (String s : set) text.append(s).append(";");
        return new ServiceMessage(ServiceMessageType.DELSET, text.toString().getBytes());
    }

    protected static ServiceMessage getWarnSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        for (String s : set) text.append(s).append(";");
        return new ServiceMessage(ServiceMessageType.WARNSET, text.toString().getBytes());
    }

    /**
     * Carries no payload, unlike the overload that sends a list.
     */
    protected static ServiceMessage getWarnSet() {
        return new ServiceMessage(ServiceMessageType.GETWARSET, null);
    }

    protected static ServiceMessage getAccessMessage(int access) {
        String body = "" + access;
        return new ServiceMessage(ServiceMessageType.ACCESS, body.getBytes());
    }

    protected static ServiceMessage getRejectResponse() {
        return new ServiceMessage(ServiceMessageType.REJECT, null);
    }

    protected static ServiceMessage getNoDataResponse() {
        return new ServiceMessage(ServiceMessageType.NODATA, null);
    }

    protected static ServiceMessage getUsedDataResponse() {
        return new ServiceMessage(ServiceMessageType.USED, null);
    }

    protected static ServiceMessage getCallReportReady() {
        return new ServiceMessage(ServiceMessageType.CALLREPORTREADY, null);
    }

    protected static ServiceMessage getUpdReportReady() {
        return new ServiceMessage(ServiceMessageType.UPDREPORTREADY, null);
    }

    protected static ServiceMessage getSettingsReportReady() {
        return new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, null);
    }

    protected static ServiceMessage getSMSReportReady() {
        return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, null);
    }

    protected static ServiceMessage getVersionError() {
        return new ServiceMessage(ServiceMessageType.VERSION_ERROR, null);
    }

    public static ServiceMessage waitMessage() {
        return new ServiceMessage(ServiceMessageType.WAIT, null);
    }

    public static ServiceMessage dataMessage(byte[] arr) {
        return new ServiceMessage(ServiceMessageType.DATA, arr);
    }

    public static ServiceMessage dataMessage(String mes) {
        return dataMessage(mes.getBytes());
    }

    public static ServiceMessage keepAlive() {
        return new ServiceMessage(ServiceMessageType.KEEPALIVE, null);
    }

    /**
     * Serializes the whole object, including type, key and data, then Base64-encodes the bytes;
     * deserialize reverses these two steps.
     */
    public byte[] serialize() throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(this);
            oos.flush();
            return Base64.getEncoder().encode(baos.toByteArray());
        }
    }

    public static ServiceMessage deserialize(byte[] src) throws IOException {
        // Both raw forms are checked before decoding because neither is Base64 serialized data. A
        // foreign login request is wrapped unparsed, keeping the original bytes as its data.
        if (Arrays.equals(src, VERSIONERROR)) return new ServiceMessage(ServiceMessageType.VERSION_ERROR, null);
        if (isForeignAuth(src)) return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src);

        try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(src));
             ObjectInputStream ois = new ObjectInputStream(bais)) {
            // The filter is installed before readObject and admits only ServiceMessage, its enum
            // type and Enum; any other class in the stream makes readObject throw instead of
            // building it.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
            return (ServiceMessage) ois.readObject();
        } catch (ClassNotFoundException e) {
            // Rewrapped so that callers only see IOException.
            throw new IOException(e.getMessage());
        }
    }

    public byte[] getData() {
        return data;
    }

    public ServiceMessageType getType() {
        return type;
    }

    /**
     * Matches text such as qa{login=u1;pass=p1}: it must start with qa{ and end with }, and it
     * must contain login= and pass= anywhere, in either order.
     */
    public static boolean isForeignAuth(byte[] src) {
        String s = new String(src, StandardCharsets.UTF_8);
        return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
    }
}
