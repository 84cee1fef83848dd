/*
 * Builds the text of over-the-air install commands and encodes a text plus a phone number into a
 * hex string for an SMS. makeOTAPMessages assembles a header and key:value lines. When the whole
 * text would reach 140 characters, it splits the lines into several messages that each start with
 * the header. encodePDU is independent: it takes one message string and a destination number.
 */
package comport;

import java.util.ArrayList;

/**
 * Class with Protocol Data Unit methods used to encode messages in GSM 3G network.
 */
public class PDU {

    public static String[] makeOTAPMessages(String pwd, String jadurl, String httpuser, String httppwd, String apnornum, String netuser, String netpwd) {
        ArrayList<String> messages = new ArrayList<>();
        String partMessage = "";
        String header = "OTAP_IMPNG\n";

        // The password line is added only when it is non-blank. The optional fields below are
        // skipped only when they are null or empty.
        if(pwd != null && !pwd.trim().isEmpty())
            header += "PWD:" + pwd + "\n";
        
        partMessage += "APPDIR:a:\n";
        partMessage += "JADURL:" + jadurl + "\n";
        if (httpuser != null && !httpuser.isEmpty()) {
            partMessage += "HTTPUSER:" + httpuser + "\n";
        }
        if (httppwd != null && !httppwd.isEmpty()) {
            partMessage += "HTTPPWD:" + httppwd + "\n";
        }
        if (apnornum != null && !apnornum.isEmpty()) {
            partMessage += "APNORNUM:" + apnornum + "\n";
        }
        if (netuser != null && !netuser.isEmpty()) {
            partMessage += "NETUSER:" + netuser + "\n";
        }
        if (netpwd != null && !netpwd.isEmpty()) {
            partMessage += "NETPWD:" + netpwd + "\n";
        }
        partMessage += "BEARER:gprs\nSTART:install\n";

        // A header plus body shorter than 140 characters goes out as one message.
        if(header.length() + partMessage.length() < 140){
            messages.add(header + partMessage);
        }
        else {
            String[] params = partMessage.split("\n");
            StringBuilder temp = new StringBuilder(header);
            // Greedy packing: each line plus its newline is appended while the total stays below
            // 140. Otherwise the current chunk is closed and a new one starts with the header. A
            // line longer than the limit on its own still produces an over-long chunk.
            for(String param : params){
                if(temp.length() + param.length() + 1 < 140)
                    temp.append(param).append("\n");
                else {
                    messages.add(temp.toString());
                    temp = new StringBuilder(header + param + "\n");
                }
            }
            messages.add(temp.toString());
        }

        String[] msg = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            msg[i] = messages.get(i);
        }

        return msg;
    }

    public static String encodePDU(String text, String number) {
        // The fixed prefix is followed by the number of digits as two uppercase hex characters,
        // e.g. 11 digits gives "0B". The length is taken before any padding.
        StringBuilder message = new StringBuilder("001100");

        String s = Integer.toHexString(number.length()).toUpperCase();
        if (s.length() == 1) {
            message.append("0").append(s);
        } else {
            message.append(s);
        }
        // "91" marks the number as international format.
        message.append("91");
        // An odd number of digits is padded with F so the swap loop always has pairs, e.g. "79123"
        // becomes "79123F" and is written "9721F3".
        if (number.length() % 2 == 1) {
            number += "F";
        }
        // digits of the number are written in swapped pairs
        for (int i = 0; i < number.length(); i += 2) {
            message.append(number.charAt(i + 1));
            message.append(number.charAt(i));
        }
        message.append("7D15AA");
        // The text length is written in lowercase hex, padded to two characters.
        if (Integer.toHexString(text.length()).length() == 1) {
            message.append("0").append(Integer.toHexString(text.length()));
        } else {
            message.append(Integer.toHexString(text.length()));
        }
        // Each character is written as its code in hex, e.g. 'A' gives "41" and '\n' gives "0a".
        for (int i = 0; i < text.length(); i++) {
            if (Integer.toHexString(text.charAt(i)).length() == 1) {
                message.append("0").append(Integer.toHexString(text.charAt(i)));
            } else {
                message.append(Integer.toHexString(text.charAt(i)));
            }
        }
        return message.toString();
    }
}
