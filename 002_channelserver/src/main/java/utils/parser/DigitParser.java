package utils.parser;

/**
 * Reads a number out of a text.
 */
public interface DigitParser<T> {
    T parse(String text);
}
