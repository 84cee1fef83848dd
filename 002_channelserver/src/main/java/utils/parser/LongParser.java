package utils.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first signed integer in a text: "> -1LIMIT 1000;" gives -1, "(123456789012345)" gives
 * 123456789012345; null when there is none.
 */
public class LongParser implements DigitParser<Long> {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    @Override
    public Long parse(String text) {
        Matcher m = NUMBER.matcher(text);
        return m.find() ? Long.valueOf(m.group()) : null;
    }
}
