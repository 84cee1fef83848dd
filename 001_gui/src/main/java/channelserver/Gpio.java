/*
 * Stores one pin's number and state, and reads pin lists from "gpio(n=s),gpio(m=t)" text as
 * written by Device.getGpioString.
 */
package channelserver;

import java.util.ArrayList;
import java.util.List;

public class Gpio {
    public final byte gpio;
    public final byte state;

    public Gpio(byte gpio, byte state) {
        this.gpio = gpio;
        this.state = state;
    }

    public static List<Gpio> parse(String value) {
        List<Gpio> list = new ArrayList<>();
        // Each pass reads "(", "=" and ")" from the current comma onward, and parsing stops at the
        // first missing mark. For example, "gpio(3=1)" gives pin 3 with state 1, and non-numeric
        // parts throw NumberFormatException.
        for (int y = 0; y >= 0; y = value.indexOf(",", y + 1)) {
            int indEq = value.indexOf("=", y);
            int indOpenBracket = value.indexOf("(", y);
            int indCloseBracket = value.indexOf(")", y);
            if (indEq < 0 || indOpenBracket < 0 || indCloseBracket < 0) {
                break;
            }
            byte g = Byte.parseByte(value.substring(indOpenBracket + 1, indEq));
            byte state = Byte.parseByte(value.substring(indEq + 1, indCloseBracket));
            list.add(new Gpio(g, state));
        }
        return list;
    }
}
