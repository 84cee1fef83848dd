package utils;

import java.io.IOException;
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

    private static boolean isUser(String name) {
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

    private static void check(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }
}
