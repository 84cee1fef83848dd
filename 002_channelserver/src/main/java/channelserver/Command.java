/*
 * Parses and classifies the byte frames exchanged with devices. The parse methods turn a report
 * frame into lists of timestamped GpioChange, ComChange, AdcPeriod or AdcChange records, reading
 * each 6-byte timestamp through bytesToLong and adding protTimestampDif. getCommandText and
 * getCommandAnswer split a reply into the command it answers and its payload, keyed on the sign
 * byte at index 1. The String checks read the error code from an answer in the form the client
 * gets it. bytesToLong uses one static buffer, which each call must leave cleared.
 */
package channelserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import utils.HexConverter;
import utils.Logger;
import utils.parser.Searcher;

public class Command {


    /**
     * Full text of the get-all-settings command with no prefix; AvoidMemoryLeaks compares stripped
     * queued commands against it.
     */
    public static byte[] GETALLSETTINGS = new byte[]{'$', 's', 'e', 't', 's', '?', '\r'};
    /**
     * Request prefixes: the '@' sign followed by a one-byte request number.
     */
    protected static byte[] GPIOCHANGE = new byte[]{'@', 6};
    protected static byte[] ADCPERIODVOLT = new byte[]{'@', 7};
    protected static byte[] ADCPERIODCUR = new byte[]{'@', 8};
    protected static byte[] ADCCHANGEVOLT = new byte[]{'@', 9};
    protected static byte[] ADCCHANGECUR = new byte[]{'@', 10};
    protected static byte[] COMCHANGE = new byte[]{'@', 11};
    /**
     * Ready-made frames: five header bytes, four fixed bytes, then '@', a request number and CR
     * LF. The two differ in the byte before '@' and in the request number (2 here, 1 in
     * csqCommand).
     */
    public static byte[] gpioCommand = new byte[]{
            (byte) 0xc8, (byte) 0xca,
            (byte) 0xcb, (byte) 0xcc,
            (byte) 0xcd, 12, 0, 3, 1,
            '@', 2, '\r', '\n'};
    public static byte[] csqCommand = new byte[]{
            (byte) 0xc8, (byte) 0xca,
            (byte) 0xcb, (byte) 0xcc,
            (byte) 0xcd, 12, 0, 3, 0, '@', 1, '\r', '\n'};
    /**
     * Base added to every 6-byte device timestamp, shifted by the default zone's raw offset, which
     * leaves daylight saving out.
     */
    private static final long protTimestampDif = 1230768000000L - TimeZone.getDefault().getRawOffset();
    /**
     * Scratch buffer shared by every bytesToLong call.
     */
    private static final ByteBuffer longBuffer = ByteBuffer.allocate(8);
    /**
     * These are the ASCII signs '@', '$' and '%', which the methods below look for at index 1 of a
     * frame.
     */
    private static final byte REQUESTSIGN = 64;
    private static final byte COMMANDSIGN = 36;
    public static final byte ERRORSIGN = 37;
    public static final int SETGPIOID = 1;
    public static final int SETDCDID = 2;
    public static final int SETDSRID = 3;
    public static final int SETCTSID = 4;
    public static final int SETRIID = 5;
    public static final int GETGPIOID = 6;
    public static final int GETCOMID = 7;
    protected static final int GPIOCHANGEID = 8;
    protected static final int ADCPERIODVOLTID = 9;
    protected static final int ADCPERIODCURID = 10;
    protected static final int ADCCHANGEVOLTID = 11;
    protected static final int ADCCHANGECURID = 12;
    protected static final int COMCHANGEID = 13;
    public static final int CSQID = 14;
    protected static final int USSDID = 21;
    public static final int LBSID = 15;
    static final int TEMPID = 16;
    public static final int IPRID = 17;
    public static final int SIMID = 18;
    public static final int WAITID = 19;
    public static final int DELCOUNTERID = 20;

    /**
     * Byte 0 is the pin, followed by records that start at index 1 every 8 bytes, each a state
     * byte and a 6-byte time. Length must be a non-zero multiple of 8, so 8 bytes yield one
     * record. Any state other than 0 or 1 rejects the whole frame with null.
     */
    protected static LinkedList<GpioChange> parseGpioChange(byte[] mesContent) {
        if (mesContent.length % 8 != 0 || mesContent.length < 8) {
            return null;
        }
        byte gpio = mesContent[0];
        LinkedList<GpioChange> res = new LinkedList<>();
        long lastTime = 0;
        for (int ind = 1; mesContent.length >= ind + 8 - 1; ind += 8) {
            byte state = mesContent[ind];
            if (state == 0 || state == 1) {
                long dt = bytesToLong(mesContent, ind + 1, 6);
                long time = protTimestampDif + dt;
                // A time equal to the previous stored time moves 1 ms later. Two records with the
                // same raw time T give T and T+1, but a third T is compared only with T+1 and
                // stays T.
                if (time == lastTime) {
                    time += 1;
                }
                lastTime = time;
                res.add(new GpioChange(gpio, state, lastTime));
            } else {
                return null;
            }
        }
        return res;
    }

    /**
     * Byte 0 is the port, followed by 7-byte records of a state byte and a 6-byte time. Length
     * must be 1 more than a multiple of 7 and at least 8; for example, 15 bytes give records at
     * indexes 1 and 8. Any state value is accepted.
     */
    protected static LinkedList<ComChange> parseComChange(byte[] answer) {
        if (answer.length % 7 != 1 || answer.length < 8) {
            return null;
        }
        byte com = answer[0];
        LinkedList<ComChange> res = new LinkedList<>();
        long lastTime = 0;
        for (int ind = 1; answer.length > ind + 7 - 1; ind += 7) {
            byte state = answer[ind];
            long time = protTimestampDif + bytesToLong(answer, ind + 1, 6);
            if (time == lastTime) {
                time += 1;
            }
            lastTime = time;
            res.add(new ComChange(com, time, state));
        }
        return res;
    }

    /**
     * Byte 0 is the pin, bytes 1-6 the start time, bytes 7-10 the period, then 2-byte samples from
     * index 11. Length must be odd and at least 13. Each sample's time adds one period, so 15
     * bytes give samples at start and start+period; equal times are not adjusted here.
     */
    protected static LinkedList<AdcPeriod> parseAdcPeriod(byte[] mesContent) {
        if (mesContent.length % 2 != 1 || mesContent.length < 13) {
            return null;
        }

        long period = bytesToLong(mesContent, 7, 4);
        long startTime = protTimestampDif + bytesToLong(mesContent, 1, 6);
        byte gpio = mesContent[0];
        int ind = 11;
        LinkedList<AdcPeriod> res = new LinkedList<>();
        while (mesContent.length > ind + 1) {
            res.add(new AdcPeriod(gpio, startTime, new byte[]{mesContent[ind], mesContent[ind + 1]}));
            ind += 2;
            startTime += period;
        }
        return res;
    }

    /**
     * Byte 0 is the pin, followed by 8-byte records of a 6-byte time and a 2-byte value. Length
     * must be 1 more than a multiple of 8 and at least 9; for example, 17 bytes give two records.
     */
    protected static LinkedList<AdcChange> parseAdcChange(byte[] answer) {
        if (answer.length % 8 != 1 || answer.length < 9) {
            return null;
        }
        byte gpio = answer[0];
        long lastTime = 0;
        LinkedList<AdcChange> res = new LinkedList<>();
        for (int ind = 1; answer.length > ind + 8 - 1; ind += 8) {
            long time = protTimestampDif + bytesToLong(answer, ind, 6);
            if (time == lastTime) {
                time += 1;
            }
            lastTime = time;
            res.add(new AdcChange(gpio, lastTime, new byte[]{answer[ind + 6], answer[ind + 7]}));
        }
        return res;
    }

    /**
     * Reads index 1, so content needs at least two bytes.
     */
    protected static boolean isErrorAnswer(byte[] content) {
        return content[1] == ERRORSIGN;
    }

    /**
     * A device answer as the client gets it (getCommandAnswer's text): an error starts with the
     * error sign, and its last character is the error code; a bare error sign there means the
     * device gave no answer.
     */
    public static boolean isErrorAnswer(String answer) {
        return !answer.isEmpty() && answer.charAt(0) == ERRORSIGN;
    }

    /**
     * Error code 4: the service password was wrong.
     */
    public static boolean isErrorPassSetAns(String answer) {
        return errorCode(answer) == 4;
    }

    /**
     * No answer from the device (the server's own "%$sets?\r%") or error code 5, a time-out.
     */
    public static boolean isBadConnectionError(String answer) {
        return errorCode(answer) == ERRORSIGN || errorCode(answer) == 5;
    }

    /**
     * Error code 1: the device does not know the command.
     */
    public static boolean isUnknownCommandError(String answer) {
        return errorCode(answer) == 1;
    }

    /**
     * Returns the last character as an int, or -1 when the answer is not an error or is the bare
     * sign. Codes are raw char values: code 4 is the character with value 4, not the digit '4'.
     * For '%$sets?\r%' the last char is '%' itself, value 37, which isBadConnectionError matches.
     */
    private static int errorCode(String answer) {
        return isErrorAnswer(answer) && answer.length() > 1 ? answer.charAt(answer.length() - 1) : -1;
    }

    /**
     * Cuts a reply down to what the client gets, branching on the sign byte at index 1.
     */
    protected static byte[] getCommandAnswer(byte[] content) {
        Logger.log("EncCommand answer: " + HexConverter.bytesToHex(content));
        switch (content[1]) {
            case ERRORSIGN:
                // An error keeps its sign, returning the bytes from index 1 when there are more
                // than 4 bytes; a shorter error becomes the single byte 0.
                return content.length > 4 ? Arrays.copyOfRange(content, 1, content.length) : new byte[]{0};
            case REQUESTSIGN:
                // A request reply loses its first three bytes (leading byte, '@' and request
                // number); 3 or fewer bytes give an empty array.
                return content.length > 3 ? Arrays.copyOfRange(content, 3, content.length) : new byte[0];
            default:
                // Anything else gives the bytes after the first CR, so 'x$sets?\rABC' gives 'ABC';
                // with no CR the content is returned unchanged.
                int ind = findIndexOfCR(content);
                if (ind > -1) {
                    return Arrays.copyOfRange(content, ind + 1, content.length);
                }
                return content;
        }
    }

    /**
     * Returns the index of the first CR (13), or -1 if there is none.
     */
    private static int findIndexOfCR(byte[] ar) {
        for (int i = 0; i < ar.length; i++) {
            if (ar[i] == 13) return i;
        }
        return -1;
    }

    /**
     * True when content is longer than 4 bytes and Searcher places the first '$', '%' or '@' at a
     * position above 1.
     */
    protected static boolean hasPassword(byte[] content) {
        int ind = Searcher.search(content, 0, "\\$|\\%|@");
        return content.length > 4 && (ind > 1);
    }

    /**
     * Drops everything before the first '$', '%' or '@' that Searcher finds; with no match the
     * content comes back as is.
     */
    public static byte[] getCommandTextWithoutPass(byte[] content) {
        int ind = Searcher.search(content, 0, "\\$|\\%|@");
        if (ind >= 0) {
            return Arrays.copyOfRange(content, ind, content.length);
        }
        return content;
    }

    /**
     * Picks out the command a reply answers. '@' at index 1 gives the sign and request number; '$'
     * gives index 1 through the CR inclusive; '%' drops the sign and the last byte. A '$' at index
     * 5 gives index 5 through the CR, and anything else gives index 1 through the CR. No CR, or 2
     * bytes or fewer, gives null.
     */
    protected static byte[] getCommandText(byte[] content) {
        Logger.log("Content: '" + new String(content) + "'. Hex: '" + HexConverter.bytesToHex(content) + "'.");
        if (content.length > 2) {
            if (content[1] == REQUESTSIGN) {
                return new byte[]{content[1], content[2]};
            } else if (content[1] == COMMANDSIGN) {
                int ind = findIndexOfCR(content);
                if (ind > -1) {
                    return Arrays.copyOfRange(content, 1, ind + 1);
                }
                return null;
            } else if (content[1] == ERRORSIGN) {
                return Arrays.copyOfRange(content, 2, content.length - 1);
            } else if (content.length >= 6 && content[5] == COMMANDSIGN) {
                int ind = findIndexOfCR(content);
                if (ind > -1) {
                    return Arrays.copyOfRange(content, 5, ind + 1);
                }
                return null;
            } else {
                int ind = findIndexOfCR(content);
                if (ind > -1) {
                    return Arrays.copyOfRange(content, 1, ind + 1);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Can not contain more than 8 bytes!
     */
    private static long bytesToLong(byte[] bytes, int startInd, int length) {
        // Left-pads with zeros to 8 bytes, then reads big-endian, ByteBuffer's default order; for
        // example, the six bytes 00 00 00 00 01 00 give 256.
        for (int i = 0; i < 8 - length; i++) {
            longBuffer.put((byte) 0);
        }
        longBuffer.put(bytes, startInd, length);
        // flip limits reading to the 8 bytes written, and clear resets the position so the next
        // call starts empty.
        longBuffer.flip();
        long l = longBuffer.getLong();
        longBuffer.clear();
        return l;
    }

    public static class ComChange {
        byte com;
        long time;
        byte state;

        ComChange(byte com, long time, byte state) {
            this.com = com;
            this.time = time;
            this.state = state;
        }

        /**
         * Only the port and state are encoded; the time is left out.
         */
        public byte[] toByte() {
            return new byte[]{com, state};
        }

        /**
         * Decodes the raw bytes as UTF-8, so byte values above 0x7F become replacement characters.
         */
        public String toString() {
            return new String(toByte(), StandardCharsets.UTF_8);
        }
    }

    public static class AdcChange {
        byte gpio;
        long time;
        byte[] state;

        AdcChange(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        /**
         * Gives the pin followed by the two value bytes; the time is left out.
         */
        public byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        /**
         * Uses the same raw-byte UTF-8 decoding as ComChange.toString.
         */
        public String toString() {
            return new String(toByte(), StandardCharsets.UTF_8);
        }
    }

    public static class AdcPeriod {
        byte gpio;
        long time;
        byte[] state;

        AdcPeriod(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        public byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        public String toString() {
            return new String(toByte(), StandardCharsets.UTF_8);
        }
    }

    public static class GpioChange {
        public byte state;
        public long time;
        public byte gpio;

        public GpioChange(byte gpio, byte state, long time) {
            this.gpio = gpio;
            this.state = state;
            this.time = time;
        }

        public byte[] toByte() {
            return new byte[]{gpio, state};
        }

        public String toString() {
            return new String(toByte(), StandardCharsets.UTF_8);
        }
    }

}
