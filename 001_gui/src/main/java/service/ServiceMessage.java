/*
 * Builds and parses the messages that pass between this client and a server. Each message carries
 * a type, an int key and a raw byte payload. The static factories encode their arguments into the
 * payload as delimited text, mostly with "@@@", ";", "%%%" or "###" separators. serialize turns a
 * message into Base64 of its Java serialization. deserialize reverses that, but first recognises
 * two plain byte forms, the literal VERSIONERROR text and a foreign login text, and wraps them
 * without decoding; the protected factories build the other side's answers.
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

public class ServiceMessage implements Serializable{

    private final ServiceMessageType type;
    /**
     * Stays 0 when the two-argument constructor is used; it is the only field that can change
     * after construction, through setKey.
     */
    private int key;
    private final byte[] data;
    /**
     * These plain reply bytes are matched exactly by deserialize before any Base64 decoding;
     * getBytes uses the platform default charset.
     */
    private static final byte[] VERSIONERROR="VERSIONERROR".getBytes();

    @Override
    public String toString(){
        // Arrays.toString prints "null" for the many message types built without a payload.
        return "ServiceMessage{" +
                "type=" + type +
                ", key=" + key +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public ServiceMessage(ServiceMessageType type, int key,byte[] data) {
        this.type = type;
        this.key=key;
        this.data = data;
    }

    /**
     * Leaves key at its default of 0.
     */
    public ServiceMessage(ServiceMessageType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static ServiceMessage keepAlive(){
        return new ServiceMessage(ServiceMessageType.KEEPALIVE,null);
    }
    public static ServiceMessage dataMessage(byte[] arr){
        return new ServiceMessage(ServiceMessageType.DATA,arr);
    }
    public static ServiceMessage dataMessage(String mes){
        return ServiceMessage.dataMessage(mes.getBytes());
    }
    public static ServiceMessage getUpdateDeviceAddress(String imei){
        return new ServiceMessage(ServiceMessageType.UPDATEDEVICEADDRESS,imei.getBytes());
    }
    /**
     * Each array becomes "element0,element1", and the pairs are joined with "!" before the last
     * "!" is dropped, so [["111","a"],["222","b"]] gives "111,a!222,b". Only the first two entries
     * of each array are read, and an empty list yields an empty, non-null payload.
     */
    public static ServiceMessage getGetDevSettings(ArrayList<String[]> imPass){
        String data = "";
        for (String[] imP:imPass) {
            data=data.concat(imP[0]).concat(",").concat(imP[1]).concat("!");
        }
        if (data.length()>0)
            data=data.substring(0,data.length()-1);
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(ServiceMessageType.GETDEVSETTINGS,b);
    }
    public static ServiceMessage getServerSettings(){
        return new ServiceMessage(ServiceMessageType.SERVERTYPE,null);
    }
    public static ServiceMessage getGetAvailComs(){
        return new ServiceMessage(ServiceMessageType.GETAVAILCOMS,null);
    }
    public static ServiceMessage getCsqTask(){
        return new ServiceMessage(ServiceMessageType.CSQUPDATETASK,null);
    }
    public static ServiceMessage getSendCommand(){
        return new ServiceMessage(ServiceMessageType.SENDCOMMANDS,null);
    }
    public static ServiceMessage getRawSmsReport(){
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORT,null);
    }
    public static ServiceMessage getGetProgressMessage(){
        return new ServiceMessage(ServiceMessageType.GETSMSPROGRESS,null);
    }
    public static ServiceMessage getGetDelSet(){
        return new ServiceMessage(ServiceMessageType.GETDELSET,null);
    }
    /**
     * Every entry is followed by ";", including the last, so ["a","b"] gives "a;b;". An empty list
     * gives an empty payload rather than null.
     */
    public static ServiceMessage getSetDelSet(LinkedList<String> set){
        StringBuilder text = new StringBuilder();
        for(String s:set){
            text.append(s).append(";");
        }
        return new ServiceMessage(ServiceMessageType.SETDELSET,text.toString().getBytes());
    }
    public static ServiceMessage getGetWarnSet(){
        return new ServiceMessage(ServiceMessageType.GETWARSET,null);
    }
    /**
     * Uses the same ";"-terminated encoding as getSetDelSet, under the SETWARSET type.
     */
    public static ServiceMessage getMonitorSetMes(LinkedList<String> set){
        StringBuilder text = new StringBuilder();
        for(String s:set){
            text.append(s).append(";");
        }
        return new ServiceMessage(ServiceMessageType.SETWARSET,text.toString().getBytes());
    }
    /**
     * The payload is the text header from buildImeiPassString in CP1251, followed directly by the
     * raw bytes of b. The header's char count is used as its byte length, which holds because
     * CP1251 writes each character as one byte.
     */
    public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] servicePass, byte[]b, String filePath){
        StringBuilder start = buildImeiPassString(imeis, servicePass, filePath);
        byte[] body = new byte[start.length() +b.length];
        System.arraycopy(start.toString().getBytes(Charset.forName("CP1251")),0,body,0,start.length());
        System.arraycopy(b,0,body,start.length(),b.length);
        return new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE,body);
    }

    public static ServiceMessage getCallDevices(List<String>imeis,String descr){
        StringBuilder body = new StringBuilder(descr);
        body.append("@@@");
        for(String imei:imeis){
            body.append(imei).append(";");
        }
        return new ServiceMessage(ServiceMessageType.CALLDEVICES, body.toString().getBytes(Charset.forName("CP1251")));
    }
    public static ServiceMessage getAuthorization(String name, String password){
        String body=name+"@@@"+password;
        return new ServiceMessage(ServiceMessageType.AUTHORIZATION,body.getBytes());
    }
    public static ServiceMessage getFtpAuthorization(long key, String name, String password){
        String body=Long.toHexString(key)+"@@@"+name+"@@@"+password;
        return new ServiceMessage(ServiceMessageType.FTP_AUTHORIZATION,body.getBytes());
    }
    public static ServiceMessage getFtp(){
        return new ServiceMessage(ServiceMessageType.FTP,null);
    }
    /**
     * Same layout as getFirmwareUpdate with one extra header field: after the file path comes
     * "1@@@" when tc65 is true, otherwise "0@@@", and then the file bytes.
     */
    public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass,
                                                   String filePath){
        StringBuilder start = buildImeiPassString(imeis, pass, filePath);
        start.append(tc65 ?"1":"0").append("@@@");
        byte[] body = new byte[start.length() +file.length];
        System.arraycopy(start.toString().getBytes(Charset.forName("CP1251")),0,body,0,start.length());
        System.arraycopy(file,0,body,start.length(),file.length);
        return new ServiceMessage(ServiceMessageType.REMOTESETTINGS,body);
    }

    private static StringBuilder buildImeiPassString(String[] imeis, String[] pass, String filePath) {
        StringBuilder start = new StringBuilder();
        for(int i=0;i<imeis.length;i++){
            start.append(imeis[i]).append("=").append(pass[i]).append(";");
        }
        start.append("@@@");
        start.append(filePath);
        start.append("@@@");
        return start;
    }

    /**
     * Each sms entry is followed by "%%%", and the key is set to the body's length in chars,
     * counted before getBytes.
     */
    public static ServiceMessage getPDUSMSDevices(String user,ArrayList<String>sms){
        StringBuilder body = new StringBuilder(user);
        body.append("@@@");
        for (String sm1:sms) {
            body.append(sm1).append("%%%");
        }
        return new ServiceMessage(ServiceMessageType.PDUSMSDEVICES,body.length(), body.toString().getBytes());
    }
    public static ServiceMessage getSMSDevices(List<String>numbers, String sms, String name, boolean row){
        StringBuilder body = new StringBuilder(name + "@@@" + (row ? "row" : "none") + "@@@" + sms + "^^^");
        for(String number:numbers)
            body.append(number).append("%%%");
        body = new StringBuilder(body.substring(0, body.length() - 3));
        return new ServiceMessage(ServiceMessageType.SMSDEVICES,body.length(), body.toString().getBytes());
    }
    public static ServiceMessage getNewList(){
        return new ServiceMessage(ServiceMessageType.NEW,0,null);
    }
    /**
     * The key carries the char length of imei.
     */
    public static ServiceMessage getDeviceRejected(String imei){
        return new ServiceMessage(ServiceMessageType.REJECTNEW,imei.length(),imei.getBytes());
    }

    /**
     * Returns the Base64 encoding of the serialized object, not the raw object stream, which is
     * the form deserialize decodes.
     */
    public byte[] serialize() throws IOException {
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(this);
            oos.flush();
            return Base64.getEncoder().encode(baos.toByteArray());
        }
    }

    public static ServiceMessage deserialize(byte[] src) throws IOException {
        // These checks run before Base64 decoding because both forms arrive as plain text rather
        // than as an encoded object.
        if(Arrays.equals(src,VERSIONERROR)){
            return new ServiceMessage(ServiceMessageType.VERSION_ERROR,0,null);
        }
        // The foreign login text is kept whole as the payload of a FOREIGNAUTH message, with key
        // 0.
        if (isForeignAuth(src)) return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(src));
             ObjectInputStream ois = new ObjectInputStream(bais)) {
            // The filter admits only the message class, its type enum and Enum by name; the
            // trailing "!*" rejects other classes.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
            return (ServiceMessage) ois.readObject();
        } catch (ClassNotFoundException e) {
            // Only the message text is carried over, so callers see a plain IOException.
            throw new IOException(e.getMessage());
        }
    }
    /**
     * The given key travels in the key field, with no payload.
     */
    public static ServiceMessage retry(int key){
        return new ServiceMessage(ServiceMessageType.RETRY,key,null);
    }
    public static ServiceMessage close(){
        return new ServiceMessage(ServiceMessageType.CLOSECONNECTION,0,null);
    }
    public byte[] getData() {
        return data;
    }
    public ServiceMessageType getType() {
        return type;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }
    private static final long serialVersionUID = 7900498409291560597L;

    // The server's answers.
    protected static ServiceMessage getOKResponse() {
        return new ServiceMessage(ServiceMessageType.OK, null);
    }

    /**
     * Reads the array two entries at a time, writes "a,b" for each pair, separates pairs with "."
     * and drops the final ".", so [1,2,3,4] gives "1,2.3,4". A null array gives an empty payload.
     * The loop reads index i+1, so the array is expected to have an even length.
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

    /**
     * Fields are name###value pairs joined with "%%%". serverTimeMillis is the sender's clock at
     * the moment the message is built.
     */
    protected static ServiceMessage getServerSettingsMessage(boolean mode, String ip, int port1, int port2, boolean monitor, String rules) {
        byte[] data = ("mainMode###" + mode + "%%%IP###" + ip + "%%%portFirst###" + port1 + "%%%portLast###" + port2 + "%%%serverTimeMillis###" + System.currentTimeMillis() + "%%%terminal###" + monitor + "%%%gpioRules###" + rules).getBytes();
        return new ServiceMessage(ServiceMessageType.SERVERTYPE, data);
    }

    protected static ServiceMessage getRawSmsReportReady() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, null);
    }

    /**
     * The count is sent as decimal text, so 42 becomes "42".
     */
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
        for (String s : set) text.append(s).append(";");
        return new ServiceMessage(ServiceMessageType.DELSET, text.toString().getBytes());
    }

    protected static ServiceMessage getWarnSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        for (String s : set) text.append(s).append(";");
        return new ServiceMessage(ServiceMessageType.WARNSET, text.toString().getBytes());
    }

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

    /**
     * Decodes src as UTF-8 and requires all four conditions: it starts with "qa{", ends with "}",
     * and contains both "login=" and "pass=" anywhere. For example, "qa{login=a;pass=b}" matches.
     */
    public static boolean isForeignAuth(byte[] src) {
        String s = new String(src, StandardCharsets.UTF_8);
        return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
    }
}
