package utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

//валидация всех данных, которые пользователь может задать или получает с сервера
public class Validation {
    //от 4 до 20 символов [a-zA-Z0-9_], кроме символа '_'
    private static final Pattern user = Pattern.compile("[\\w]{4,20}");
    //число.остаток
    private static final Pattern time1 = Pattern.compile("[\\d]+\\.([\\d]+)?");
    //часы:минуты, часы:минуты-часы:минуты
    private static final Pattern time2 = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    private static final Pattern balance = Pattern.compile("-?\\d+[\\.,]?\\d*");

    public static boolean isDevType(String type) {
        return type.matches("[\\w.|!]{0,30}"); //от 0 до 30 символов [a-zA-Z0-9_], точка, черта и восклицательный знак
    }

    public static boolean isUser(String name) {
        // Together with the underscore check, this leaves 4 to 20 letters or digits.
        boolean b = name.matches(user.pattern());
        b = b && !name.contains("_");
        return b;
    }

    public static boolean isDevicePass(String pass) {
        return isUser(pass);
    }

    /**
     * Empty is allowed. "12.", "12.5", "9:30" and "9:30-18:00" match, with no limit on hour or
     * minute values.
     */
    public static boolean isTimetable(String tt) {
        if (tt.length() == 0) {
            return true;
        }
        //no space!
        return tt.matches(time1.pattern()) || tt.matches(time2.pattern());
    }

    /**
     * Empty counts as a valid balance. "-12,50", "7." and "5" are also valid.
     */
    public static boolean isNotBalance(String value) {
        if (value.length() == 0) {
            return false;
        }
        return !value.matches(balance.pattern());
    }

    public static boolean isEncapsVer(String en) {
        try {
            Float.parseFloat(en);
            return true;
        } catch (NumberFormatException e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Inverse of Transfer.post. The first and last '$' split the body, so data may itself contain
     * '$'. Length and CRC must both match, and any failure becomes an IOException.
     */
    public static String assertString(String line) throws IOException {
        try {
            check(line.length() >= 6 && line.startsWith("$$$") && line.endsWith("$$$"));
            line = line.substring(3, line.length() - 3);
            int indexFirst = line.indexOf('$');
            int indexLast = line.lastIndexOf('$');
            check(0 < indexFirst && indexFirst < indexLast && indexLast < line.length());
            int size = Integer.parseInt(line.substring(0, indexFirst));
            String data = line.substring(indexFirst + 1, indexLast);
            long crc = Long.parseLong(line.substring(indexLast + 1));
            check(size == data.length());
            CRC32 crc32 = new CRC32();
            crc32.update(data.getBytes(StandardCharsets.UTF_8));
            check(crc == crc32.getValue());
            return data;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | AssertionError e) {
            Logger.log(e);
            throw new IOException(line + ": " + e.getMessage());
        }
    }

    // Checks of the client's and the tray's forms.

    public static boolean isIP(String ip) {
        return com.util.Validation.isIP(ip);
    }

    /**
     * With emptyAllowed, an empty text passes too.
     */
    public static boolean isIP(String ip, boolean emptyAllowed) {
        return (emptyAllowed && ip.isEmpty()) || isIP(ip);
    }

    public static boolean isPort(String port) {
        return com.util.Validation.isPort(port);
    }

    /**
     * With strict, the port must also be free now: a listener can be bound to it on this machine.
     */
    public static boolean isPort(String port, boolean strict) {
        if (!isPort(port)) {
            return false;
        }
        if (!strict) {
            return true;
        }
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(port))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A com0com pair as the device tables show it: "COM40 (41)".
     */
    public static boolean isPairComPort(String address) {
        return address.matches("COM\\d{1,3} \\(\\d{1,3}\\)");
    }

    /**
     * 11 to 14 digits with an optional leading '+'; with emptyAllowed, an empty text passes too.
     */
    public static boolean isPhone(String number, boolean emptyAllowed) {
        return (emptyAllowed && number.isEmpty()) || com.util.Validation.isPhone(number);
    }

    public static boolean isEmail(String email) {
        return email.matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}");
    }

    /**
     * Hours 0-23 and minutes 0-59, each one or two digits; with emptyAllowed, both empty pass too.
     */
    public static boolean isTime(String hh, String mm, boolean emptyAllowed) {
        if (hh.isEmpty() && mm.isEmpty()) {
            return emptyAllowed;
        }
        return hh.matches("\\d{1,2}") && mm.matches("\\d{1,2}")
                && Integer.parseInt(hh) < 24 && Integer.parseInt(mm) < 60;
    }

    /**
     * A character that a description may not hold.
     */
    public static boolean isBadCharacter(char c) {
        return !com.util.Validation.isValidCharacter(c);
    }

    /**
     * The device's service mode password: 1 to 6 letters or digits.
     */
    public static boolean isServiceModePassword(String pass) {
        return pass.matches("[a-zA-Z0-9]{1,6}");
    }

    public static boolean isUserPassword(String pass) {
        return com.util.Validation.isPassword(pass);
    }

    /**
     * A MySQL user name: 1 to 16 letters, digits, dots or underscores.
     */
    public static boolean isMySQLAuth(String name) {
        return name.matches("[a-zA-Z0-9._]{1,16}");
    }

    /**
     * Days a table keeps its rows: 0 (off) to 999.
     */
    public static boolean isHistDays(String days) {
        return days.matches("\\d{1,3}");
    }

    /**
     * The first com0com port number: 1 to 256.
     */
    public static boolean isComStart(String start) {
        return start.matches("\\d{1,3}") && Integer.parseInt(start) >= 1 && Integer.parseInt(start) <= 256;
    }

    /**
     * Whether the port lies in from..to, both included.
     */
    public static boolean checkCrossAddress(String port, String from, String to) {
        try {
            int p = Integer.parseInt(port.trim());
            return Integer.parseInt(from.trim()) <= p && p <= Integer.parseInt(to.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void check(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }
}
