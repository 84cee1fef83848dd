/*
 * Holds one device's settings and live state, and converts it between several text forms.
 * serialize and the String[] constructor use "key=value" pairs separated by '\0'. serializeDevices
 * and deserializeDevices join such strings with '~' and turn them into bytes. toString and
 * devicesToString build '###' rows under HEADER, and deviceFromCortege reads a positional column
 * list. Pin states sit in a map keyed by pin number and travel as "gpio(n=s)" text that Gpio.parse
 * reads back. Blocking compares the stored value with the hash code of MainWindow.user_name.
 */
package channelserver;

import clientapp.MainWindow;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class Device implements Serializable {
    /**
     * Status codes are kept in status and written as plain numbers by toString and serialize;
     * isOnlineStatus counts ONLINE through REMOTE (1 to 3) as online.
     */
    public static final int IMPORTED = -11;

    public static final int ONREJECT = -4;
    public static final int ONADD = -3;
    public static final int ERROR = -2;
    public static final int NEW = -1;
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int DATA = 2;
    public static final int REMOTE = 3;
    public static final int REMOVED = 4;
    public static final int ONREMOVE = 5;

    /**
     * The row the server sends, its values in the order of HEADER and joined by "###".
     */
    @Override
    public String toString() {
        return String.join("###", getImei(), String.valueOf(getStatus()), getIP(), String.valueOf(getPort()),
                String.valueOf(getChannel()), getDescription(), getPassword(), String.valueOf(getDelivery()),
                getDevType(), get_interface(), getServerAddress(), getEncapsulation(), getHardware(), getBuild(),
                String.valueOf(getCallback()), getAddress().toString(), getPhone1(), getPhone2(), getTimetable(),
                getOTAP(), String.valueOf(getFirmware()), String.valueOf(getRevision()), csq, String.valueOf(getSim()),
                getLastVisit(), String.valueOf(getBlocked()), getGpioString());
    }

    public static final String HEADER = "imei###state###ips###ports###channel###description###password###delivery###devtype###interfaces###serveraddress###encapsulation###hardware###build###callback###address###phone1###phone2###timetable###otap###firmware###revision###csq###sim###disdate###blocked###gpio";

    /**
     * The header, ':', then the devices' rows joined by "%%%".
     */
    public static String devicesToString(List<Device> devices) {
        return HEADER + ":" + devices.stream().map(Device::toString).collect(Collectors.joining("%%%"));
    }

    private String imei = "";
    private String ip = "";
    private int status = OFFLINE;
    private String description = "";
    private int port = 0;
    private int firmware = 0;
    private int sim = 0;
    private String phone1 = "";
    private String phone2 = "";
    private String timetable = "";
    private String otap = "";
    private String balance = "";
    private String password = "";
    /**
     * devType, encapsulation and _interface start as null. getDevGroup and isTC65 call methods on
     * devType, so they throw NullPointerException for a device built without a devType= pair.
     */
    private String devType;
    private boolean delivery = false;
    private int revision = 0;
    private String hardware = "-";
    private String build = "-";
    private boolean callback = false;
    private String serverAddress = "";
    private String encapsulation;
    private String _interface;
    private String csq = "";
    /**
     * Kept as text. deviceFromCortege fills it from one of two columns, and the text is passed
     * through unchanged.
     */
    private String lastVisit = "0";
    /**
     * Stays -1 when no channel= pair is given or its value is not a byte.
     */
    private byte channel = -1;
    /**
     * Zero means unblocked; any other value is compared with user name hash codes by isBlocked and
     * isBlockedByMe.
     */
    private long blocked = 0;
    /**
     * One entry per pin number; a later state for the same pin replaces the earlier one.
     */
    private final Map<Byte, Gpio> gpio = new HashMap<>();

    /**
     * Each element is a "key=value" pair, usually one piece of serialize output split on '\0'.
     * Keys are matched with contains in the order shown, and the first match wins. The value is
     * everything after the first '='. Keys that match no branch, such as "tc65=", are ignored, and
     * fields with no pair keep their defaults.
     */
    public Device(String[] kv) {
        for (String aKv : kv) {
            // Only the lower-case, capitalised and all-caps spellings are recognised. Some keys,
            // such as devType= and encProt=, accept only the one spelling shown.
            if (aKv.contains("imei=") || aKv.contains("Imei=") || aKv.contains("IMEI="))
                imei = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("description=") || aKv.contains("Description=") || aKv.contains("DESCRIPTION="))
                description = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("timetable=") || aKv.contains("Timetable=") || aKv.contains("TIMETABLE="))
                timetable = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("devType="))
                devType = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("serverAddress=") || aKv.contains("Serveraddress=") || aKv.contains("SERVERADDRESS=") || aKv.contains("serveraddress="))
                serverAddress = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("phone2=") || aKv.contains("Phone2=") || aKv.contains("PHONE2="))
                phone2 = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("phone1=") || aKv.contains("Phone1=") || aKv.contains("PHONE1="))
                phone1 = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("otap=") || aKv.contains("Otap=") || aKv.contains("OTAP="))
                otap = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("password=") || aKv.contains("Password=") || aKv.contains("PASSWORD="))
                password = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("firmware=") || aKv.contains("Firmware=") || aKv.contains("FIRMWARE="))
                firmware = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            else if (aKv.contains("sim=") || aKv.contains("Sim=") || aKv.contains("SIM="))
                sim = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            else if (aKv.contains("callback=") || aKv.contains("Callback=") || aKv.contains("CALLBACK="))
                callback = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            else if (aKv.contains("delivery=") || aKv.contains("Delivery=") || aKv.contains("DELIVERY="))
                delivery = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            else if (aKv.contains("ip=") || aKv.contains("Ip=") || aKv.contains("IP="))
                ip = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("encProt="))
                encapsulation = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("channel=") || aKv.contains("Channel=") || aKv.contains("CHANNEL="))
                try {
                    // An unparsable channel, port, revision or status is skipped and the default
                    // stays. firmware, sim and blocked have no such guard, so a bad value there
                    // throws NumberFormatException out of the constructor.
                    channel = Byte.parseByte(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException ignored) {
                }
            else if (aKv.contains("port=") || aKv.contains("Port=") || aKv.contains("PORT="))
                try {
                    port = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException ignored) {
                }
            else if (aKv.contains("revision=") || aKv.contains("Revision=") || aKv.contains("REVISION="))
                try {
                    revision = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException ignored) {
                }
            else if (aKv.contains("hardware=") || aKv.contains("Hardware=") || aKv.contains("HARDWARE="))
                hardware = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("build=") || aKv.contains("Build=") || aKv.contains("BUILD="))
                build = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("interf=") || aKv.contains("Interf=") || aKv.contains("INTERF="))
                _interface = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("csq="))
                csq = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("status="))
                try {
                    status = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException ignored) {
                }
            else if (aKv.contains("disconnect="))
                lastVisit = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("blocked="))
                setBlocked(Long.parseLong(aKv.substring(aKv.indexOf("=") + 1)));
            else if (aKv.contains("gpio="))
                setGPIO(Gpio.parse(aKv.substring(aKv.indexOf("gpio=") + 5)));
        }
    }

    /**
     * Null otap and timetable keep the "" default, while every other reference argument is stored
     * as given, null included. The gpio list is merged into the empty pin map.
     */
    public Device(String imei, String ip, String description, int status, int port, byte channel, int firmware, int currentSIM, String phone1, String phone2, String otap, String csq, String timetable,
            String password, String serverAddress, boolean delivery, int revision, String _interface, String hardware, String build, String encProt, String devType,
            boolean callback, String lastVisit, long blocked, List<Gpio> gpio) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        this.port = port;
        this.channel = channel;
        set_interface(_interface);
        this.firmware = firmware;
        this.sim = currentSIM;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.csq = csq;
        if (otap != null) {
            this.otap = otap;
        }
        if (timetable != null) {
            this.timetable = timetable;
        }
        this.password = password;
        this.delivery = delivery;
        this.revision = revision;
        this.hardware = hardware;
        this.build = build;
        setServerAddress(serverAddress);
        setEncapsulation(encProt);
        this.devType = devType;
        this.callback = callback;
        this.lastVisit = lastVisit;
        setBlocked(blocked);
        setGPIO(gpio);
    }

    /**
     * The list must hold at least 32 entries, since index 31 is read. The columns are read by
     * position, not by name.
     */
    public static Device deviceFromCortege(List<String> list) {
        return new Device(
                list.get(0), //imei
                list.get(3), //ip
                list.get(5), //description
                Integer.parseInt(list.get(2)+"0")/10, //status
                Integer.parseInt(list.get(4)+"0")/10, //port
                Byte.parseByte(list.get(1)), //channel
                Integer.parseInt(list.get(21)+"0")/10, //firmware
                Integer.parseInt(list.get(30)+"0")/10, //sim
                list.get(17), //phone1
                list.get(18), //phone2
                list.get(20), //otap
                list.get(28), //csq
                list.get(19), //timetable
                list.get(6), //password
                list.get(10), //serverAddress
                "1".equals(list.get(7)), //delivery
                Integer.parseInt(list.get(22)+"0")/10, //revision
                list.get(8), //interface
                list.get(23), //hardware
                list.get(24), //build
                list.get(9), //encapsulation
                list.get(25), //devType
                "1".equals(list.get(11)), //callback
                getOrDefault("0".equals(list.get(31)) ? list.get(27):list.get(31), list.get(27)), //lastVisit
                0, //blocked
                new ArrayList<>()); //gpio
    }

    /**
     * Returns answer unless it is null, empty or equals "null" ignoring case, in which case value
     * is returned. For example, ("NULL", "7") gives "7", and ("3", "7") gives "3".
     */
    private static String getOrDefault(String answer, String value) {
        return Optional.ofNullable(answer)
                .filter(s -> !s.isEmpty())
                .filter(s -> !s.equalsIgnoreCase("null"))
                .orElse(value);
    }

    public boolean getCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public int getDevGroup(){
        // The switch uses the upper-cased type, so "tc65" gives 0 and "atm2" gives 1.
        switch (devType.toUpperCase()) {
            case "TC65":
                return 0;
            case "ATM2":
                return 1;
        }
        // Any other type made of "ATM" plus at least one more character gives 2; for example,
        // "atm3" gives 2. A bare "ATM", or any other type, gives 255.
        if (devType.toUpperCase().matches("ATM.+")) return 2;
        return 255;
    }

    public String getImei() {
        return imei;
    }

    public String getIP(){
    	return ip;
    }
    
    public void setIP(String ip){
    	this.ip = ip;
    }
    
    public int getSim() {
        return sim;
    }

    public void setSim(int sim) {
        this.sim = sim;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOnlineStatus() {
        // ONLINE, DATA and REMOTE count as online, while NEW, OFFLINE, REMOVED and the other codes
        // do not.
        return ONLINE <= getStatus() && getStatus() <= REMOTE;
    }
    
    public boolean isTC65(){
    	return devType.equalsIgnoreCase("TC65");
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getFirmware() {
        return firmware;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }

    public String getOTAP() {
        return otap;
    }

    public boolean getDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getHardware() {
        return hardware;
    }

    public String getBuild() {
        return build;
    }
    
    public void setBuild(String build){
    	this.build = build;
    }
    
    public void setHardware(String hardware){
    	this.hardware = hardware;
    }

    public Address getAddress() {
        return new Address(ip, port);
    }
    
    public boolean isIp(){
        return ip == null || ip.isEmpty() || !ip.startsWith("COM");
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getEncapsulation() {
        return encapsulation;
    }

    public void setEncapsulation(String encapsulation) {
        this.encapsulation = encapsulation;
    }

    public String get_interface() {
        return _interface;
    }

    public void set_interface(String _interface) {
        this._interface = _interface;
    }

    /**
     * Results follow the order of the requested pins, and duplicates are repeated. A pin with no
     * stored entry is reported as a new Gpio with state 2.
     */
    public List<Gpio> getGpio(List<Byte> gpio) {
        List<Gpio> res = new ArrayList<>();
        for (byte b : gpio) {
            res.add(this.gpio.getOrDefault(b, new Gpio(b, (byte) 2)));
        }
        return res;
    }

    /**
     * Pins are sorted by number and joined with commas, for example "gpio(1=0),gpio(4=1)". With no
     * pins the result is "". Gpio.parse reads this format back.
     */
    public String getGpioString() {
        return gpio.values()
                .stream()
                .sorted(Comparator.comparingInt((Gpio gc) -> gc.gpio))
                .map(g -> "gpio("+g.gpio+"="+g.state+")")
                .collect(Collectors.joining(","));
    }

    public void setGPIO(Collection<Gpio> changes) {
        // Merges the given states into the map. Pins not named in changes are kept, and for
        // duplicates in changes the last one wins.
        changes.forEach(gc -> gpio.put(gc.gpio, gc));
    }

    /**
     * Stores the pin's new state; true when it differs from the stored one.
     */
    public boolean setGPIO(Command.GpioChange change) {
        Gpio previous = gpio.put(change.gpio, new Gpio(change.gpio, change.state));
        // A pin seen for the first time counts as changed.
        return previous == null || previous.state != change.state;
    }

    /**
     * Throws NumberFormatException unless csq holds an integer, including while it is still the ""
     * default. serialize and toString write the stored text instead.
     */
    public int getCSQ(){
        return Integer.parseInt(csq);
    }

    public void setCSQ(int csq){
        this.csq = Integer.toString(csq);
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getLastVisit(){
        return lastVisit;
    }

    public void setLastVisit(String lastVisit) {
        this.lastVisit = lastVisit;
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }
    
    public boolean isBlocked() {
        // True only when the device is blocked (non-zero) by a hash other than the current user's.
        // A device blocked by this user reads as not blocked here, and isBlockedByMe reports it
        // instead.
        return this.blocked != MainWindow.user_name.hashCode() && this.blocked != 0;
    }

    public long getBlocked() {
        return blocked;
    }

    public void setBlocked(long blocked) {
        this.blocked = blocked;
    }
    
    public boolean isBlockedByMe() {
        return this.blocked == MainWindow.user_name.hashCode();
    }

    @Override
    public boolean equals(Object other){
        if(this == other)
            return true;
        if(!(other instanceof Device))
            return false;
        Device device = (Device) other;
        // Compares only imei, description, ip, port, otap, phones, timetable, delivery, callback,
        // devType and password. So status, channel, csq, firmware, lastVisit, blocked and pins do
        // not affect equality, and hashCode hashes the same fields.
        return  device.imei.equals(imei) &&
                Objects.equals(description, device.description) &&
                Objects.equals(device.ip, ip) &&
                device.port == port &&
                Objects.equals(device.otap, otap) &&
                Objects.equals(device.phone1, phone1) &&
                Objects.equals(device.phone2, phone2) &&
                Objects.equals(device.timetable, timetable) &&
                device.delivery == delivery &&
                device.callback == callback &&
                Objects.equals(device.devType, devType) &&
                Objects.equals(password, device.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imei, description, ip, port, otap, phone1, phone2, timetable, delivery, callback, devType, password);
    }

    /**
     * The keys match those the String[] constructor recognises, so deserialize(serialize())
     * restores the fields. Null fields are written as the text "null", and that text is read back
     * as "null", not as null.
     */
    public String serialize() {
        String s = "";
        s += "imei=" + getImei() + '\0';
        s += "ip=" + getIP() + '\0';
        s += "description=" + getDescription() + '\0';
        s += "status=" + getStatus() + '\0';
        s += "port=" + getPort() + '\0';
        s += "channel=" + getChannel() + '\0';
        s += "firmware=" + getFirmware() + '\0';
        s += "sim=" + getSim() + '\0';
        s += "phone1=" + getPhone1() + '\0';
        s += "phone2=" + getPhone2() + '\0';
        s += "csq=" + csq + '\0';
        s += "otap=" + getOTAP() + '\0';
        s += "timetable=" + getTimetable() + '\0';
        s += "password=" + getPassword() + '\0';
        // Written for readers of the string; the String[] constructor matches no branch for it,
        // and isTC65 is derived from devType anyway.
        s += "tc65=" + isTC65() + '\0';
        s += "serverAddress=" + getServerAddress() + '\0';
        s += "delivery=" + getDelivery() + '\0';
        s += "revision=" + getRevision() + '\0';
        s += "interf=" + get_interface() + '\0';
        s += "hardware=" + getHardware() + '\0';
        s += "build=" + getBuild() + '\0';
        s += "encProt=" + getEncapsulation() + '\0';
        s += "devType=" + getDevType() + '\0';
        s += "callback=" + getCallback() + '\0';
        s += "disconnect=" + getLastVisit() + '\0';
        s += "blocked=" + getBlocked() + '\0';
        // gpio goes last without a trailing '\0', so the split in deserialize gives it as the
        // final element.
        s += "gpio=" + getGpioString();
        return s;
    }

    /**
     * Entries are joined with '~', and each null element is written as "null" so
     * deserializeDevices can restore it in place. Bytes use the platform default charset, which
     * new String(b) on the other side also uses.
     */
    public static byte[] serializeDevices(ArrayList<Device> v) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Device d : v) {
            s.append(d == null ? null : d.serialize()).append("~");
        }
        // An empty list leaves the builder empty and is reported as an IOException rather than
        // sent as zero bytes.
        if (s.length() == 0) {
            throw new IOException("EMPTY LIST");
        } else {
            // Drops the trailing '~' written after the last device.
            s = new StringBuilder(s.substring(0, s.length() - 1));
        }
        return s.toString().getBytes();
    }

    public static Device deserialize(String s) {
        return new Device(s.split("\0"));
    }

    public static ArrayList<Device> deserializeDevices(byte[] b) {
        ArrayList<Device> device = new ArrayList<>();
        String[] ss = new String(b).split("~");
        for (String s : ss)
            if (s.length() > 0 && !s.equalsIgnoreCase("null")) {
                device.add(deserialize(s));
            } else {
                device.add(null);
            }
        return device;
    }

    /**
     * The device's ip and port paired together. toString formats a network address as "ip:port"
     * and a serial one as "COM3 (9600)".
     */
    public static class Address {
        public String ip;
        public int port;
        private final boolean isIp;

        public Address(String ip, int port) {
            this.ip = ip;
            this.port = port;
            // Fixed at construction with the same test as Device.isIp; later writes to the public
            // ip field do not change it.
            this.isIp = ip == null || ip.isEmpty() || !ip.startsWith("COM");
        }

        @Override
        public String toString() {
            // A null ip formats as "" whatever the port.
            if (ip == null) return "";
            if (isIp()) {
                return ip.concat(":").concat(String.valueOf(port));
            } else {
                return ip.concat(" (").concat(String.valueOf(port)).concat(")");
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Address)) return false;
            Address na = (Address) other;
            return na.port == port && na.ip.equals(ip);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Example: ip hash h and port p give (3*17 + h)*17 + p.
            hash = 17 * hash + Objects.hashCode(this.ip);
            hash = 17 * hash + this.port;
            return hash;
        }

        public boolean isIp() {
            return isIp;
        }
    }

    /**
     * Pairs an Address with an imei string; both fields are set only through the constructor.
     */
    protected static class AddressImei {
        Address address;
        String imei;

        AddressImei(Address da, String imei) {
            this.address = da;
            this.imei = imei;
        }
    }
}
