/*
 * Static checks and normalisers for setting values: IPv4 and bracketed IPv6 addresses, ports,
 * passwords, phone numbers, 1/0 flags, IMEIs and free text. Free text is limited to a fixed set of
 * Latin characters and symbols plus Cyrillic letters. validate runs any check and maps its result
 * to the value or an empty string, while the transform methods rewrite raw values into the form
 * the checks expect.
 */
package com.util;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Validation {
    /**
     * Built once at class load from ASCII letters, digits, whitespace and a few punctuation marks.
     */
    private static final Set<Character> validChars = getValidChars();

    private static Set<Character> getValidChars() {
        Set<Character> set = new HashSet<>();
        for (char c = 'a'; c <= 'z'; c++) {
            set.add(c);
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            set.add(c);
        }
        for (char c = '0'; c <= '9'; c++) {
            set.add(c);
        }
        set.addAll(Set.of(
                ' ', '\r', '\n', '\t', '_', '|', '.', '+', '-', '{', '}', '[', ']', '(', ')'
        ));
        return set;
    }

    public static boolean isValidCharacter(char c) {
        // Any character in the Cyrillic Unicode block is also allowed.
        return Character.UnicodeBlock.CYRILLIC.equals(Character.UnicodeBlock.of(c)) ||
                validChars.contains(c);
    }

    public static boolean isIP(String ip) {
        // Null, blank or shorter than 5 characters is rejected.
        if (ip == null || ip.trim().isEmpty() || ip.length() < 5) {
            return false;
        }
        // IPv4 needs exactly four dot-separated decimal parts, each from 0 to 255.
        String[] s = ip.split("\\.");
        if (s.length == 4) {
            try {
                for (String str : s) {
                    int k = Integer.parseInt(str);
                    if (k < 0 || k > 255) {
                        return false;
                    }
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
            // The limit of -1 keeps empty groups. Each non-empty group must be hex from 0 to FFFF,
            // and at most one may be empty, so "[fe80::1]" passes.
            s = ip.substring(1, ip.length() - 1).split(":", -1);
            int emptyCount = 0;
            for (String value : s) {
                if (value == null || value.isEmpty()) {
                    emptyCount++;
                    continue;
                }
                try {
                    int k = Integer.parseInt(value, 16);
                    if (k < 0 || k > 65_535) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return emptyCount <= 1;
        }
        return false;
    }

    public static boolean isPort(String port) {
        try {
            int p = Integer.parseInt(port);
            // Accepts 0 through 65535; anything that doesn't parse as a number, null included,
            // returns false.
            return !(p <= -1) && !(p >= 65_536);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isPassword(String pass) {
        // 4 to 20 word characters, and underscore is then rejected, which leaves letters and
        // digits only.
        Pattern p = Pattern.compile("[\\w]{4,20}");
        boolean b = pass.matches(p.pattern());
        b = b && !pass.contains("_");
        return b;
    }

    public static boolean isPhone(String number) {
        // A plus sign is added when missing, then 12 to 15 characters including it are required,
        // meaning 11 to 14 digits. For example, "79991234567" becomes "+79991234567", which is 12
        // characters and passes.
        if(!number.startsWith("+")) {
            number = "+".concat(number);
        }
        if(number.startsWith("+")) {
            if (12 <= number.length() && number.length() <= 15) {
                String numberCut = number.substring(1);
                try {
                    Long.parseLong(numberCut);
                    return true;
                } catch (NumberFormatException ex) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isBoolean(String value) {
        // Only the exact string "1" passes; transformBoolean maps "+", "true" and "1" to "1".
        return value.equals("1");
    }

    public static boolean isString(String value) {
        // 1 to 100 characters, each accepted by isValidCharacter.
        if (value.isEmpty() || value.length() > 100) {
            return false;
        }
        for (char c : value.toCharArray()) {
            if (!isValidCharacter(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIMEI(String value) {
        return value.matches("[0-9]{15,16}");
    }

    public static String validate(Function<String, Boolean> validator, String value) {
        // The literal null, in any case, becomes the marker "#null"; a value that fails the check
        // becomes an empty string.
        if (value.equalsIgnoreCase("null")) {
            return "#null";
        }
        return validator.apply(value) ? value : "";
    }

    public static String transformPhone(String value) {
        // The string "null" and empty strings pass through unchanged.
        if (!value.equals("null") && !value.isEmpty()) {
            return value.startsWith("+") ? value : "+".concat(value);
        } else {
            return value;
        }
    }

    public static String transformBoolean(String value) {
        if (!value.equals("null") && !value.isEmpty()) {
            // Any other non-empty value becomes "0".
            return value.equals("+") || value.equalsIgnoreCase("true") || value.equals("1") ? "1" : "0";
        } else {
            return value;
        }
    }

    public static String transformDescription(String description) {
        StringBuilder sb = new StringBuilder();
        for (char c : description.toCharArray()) {
            // Each character is checked as a one-character string, so disallowed ones are dropped:
            // "Room #5" gives "Room 5".
            if (isString(String.valueOf(c))) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
