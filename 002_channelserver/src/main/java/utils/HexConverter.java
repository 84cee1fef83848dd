package utils;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Hex and windows-1251 forms of command and answer bytes.
 */
public class HexConverter {
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Plain hex digits with no separators: {0x82, 0x0A} gives "820A".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    public static String bytesToPrintableHex(byte[] bytes) {
        return bytesToPrintableHex(bytes, false);
    }

    /**
     * The windows-1251 text when every byte is printable, else "HEX: " and the bytes spaced apart.
     * A text answer (lines) may also hold CR, LF and tabs, which are then trimmed off its ends.
     */
    public static String bytesToPrintableHex(byte[] bytes, boolean lines) {
        if (bytes == null) {
            return "";
        }
        String text = new String(bytes, CP1251);
        for (char c : text.toCharArray()) {
            boolean allowed = lines && (c == '\r' || c == '\n' || c == '\t');
            if (Character.isISOControl(c) && !allowed) {
                return "HEX:" + bytesToHex(bytes).replaceAll("(..)", " $1");
            }
        }
        return lines ? text.trim() : text;
    }

    public static byte[] convertCP1251(String text) {
        return text.getBytes(CP1251);
    }

    /**
     * The parts joined with no separator.
     */
    public static byte[] convertCP1251(List<String> parts) {
        return convertCP1251(String.join("", parts));
    }
}
