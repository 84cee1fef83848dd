package utils.parser;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a pattern in bytes.
 */
public class Searcher {
    /**
     * The index of the first match of regex at or after from, or -1. Each byte counts as one
     * character.
     */
    public static int search(byte[] data, int from, String regex) {
        if (data == null || from >= data.length) {
            return -1;
        }
        Matcher m = Pattern.compile(regex).matcher(new String(data, StandardCharsets.ISO_8859_1));
        return m.find(Math.max(from, 0)) ? m.start() : -1;
    }
}
