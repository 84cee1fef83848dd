/*
 * Holds the alarm configuration as static state. It answers whether a GPIO state should raise a
 * warning, and whether mail or SMS may be sent right now. update() takes the ordered lines from
 * ParseFiles.getWarnSettings and removes them from the front one by one, so each setting is known
 * only by its position in that list. The query methods read only what update() last stored, so
 * they give configured answers only after update() has run; before that, gpioWarning is empty and
 * the flags are false.
 */
package utils;

import channelserver.NIOServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import utils.parser.ParseFiles;

public class Warning {

    public static boolean isServerMonitoring = false;
    public static boolean isMail = false;
    public static boolean isSMS = false;

    public static long warnDelay;

    private static final Map<Byte, Byte> gpioWarning = new HashMap<>();
    public static String[] gpioNames;

    public static long autoGpioUpdate;

    public static List<String> warnNumbers = new ArrayList<>();

    public static List<String> warnEmails = new ArrayList<>();
    public static List<String> smsTime = new ArrayList<>();
    public static List<String> mailTime = new ArrayList<>();

    private static final String lmv = String.valueOf(Long.MAX_VALUE);
    /**
     * Default for each slot in file order: monitoring flag, three GPIO names, three gpio=state
     * rules, warn delay, auto update period, SMS numbers, SMS flag, SMS window, emails, mail flag,
     * mail window, and a final slot that update() never reads.
     */
    private static final List<String> setList = List.of("0", "", "", "", "1=3", "2=3", "3=3", lmv, lmv, "", "-", "00:00-00:00", "", "-", "00:00-00:00", "");

    public static void update() {
        try {
            LinkedList<String> resset = ParseFiles.getWarnSettings();
            if (resset == null) resset = new LinkedList<>();
            // Appends defaults only for the slots the list lacks, so every removeFirst below finds
            // a value; a 5-line list gets setList entries 5 to 15 appended, and a list of 16 or
            // more lines is left as is.
            resset.addAll(setList.subList(Math.min(resset.size(), setList.size()), setList.size()));

            Logger.log(resset.toString());

            isServerMonitoring = resset.removeFirst().equals("1");
            gpioNames = new String[3];
            gpioNames[0] = resset.removeFirst();
            gpioNames[1] = resset.removeFirst();
            gpioNames[2] = resset.removeFirst();

            // Each "n=s" entry maps GPIO n-1 to warning state s, so "1=3" stores key 0 with value
            // 3; malformed text makes parseByte throw, and a repeated GPIO makes Collectors.toMap
            // throw IllegalStateException.
            setWarningParameters(resset.
                    subList(0, 3).stream().
                    map(s -> s.split("=")).
                    collect(Collectors.toMap(x -> (byte) (Byte.parseByte(x[0]) - 1), x -> Byte.parseByte(x[1]))));

            /* drop the three gpio=state entries already applied above */
            for (int i = 0; i < 3; i++) resset.removeFirst();

            long tmp = Long.parseLong(resset.removeFirst());
            // Long.MAX_VALUE marks an unset delay: with monitoring on it becomes 0, so needInform
            // is true for any past date, and otherwise it stays at the maximum; any other value is
            // in seconds, so 30 becomes 30000 ms.
            warnDelay = tmp == Long.MAX_VALUE ? (isServerMonitoring ? 0 : Long.MAX_VALUE) : tmp * 1000;

            tmp = Long.parseLong(resset.removeFirst());
            // Any value other than the unset marker is in minutes, so 5 becomes 300000 ms.
            autoGpioUpdate = tmp == Long.MAX_VALUE ? tmp : tmp * 1000 * 60;

            warnNumbers.clear();
            // The slot is consumed even when unused so later reads stay aligned. An empty line
            // yields no number.
            if (NIOServer.win)
                warnNumbers.addAll(Arrays.stream(resset.removeFirst().split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
            else
                resset.removeFirst();

            // SMS is on only for a "+" flag while NIOServer.win is true; otherwise the window slot
            // is still removed to keep later reads aligned.
            isSMS = resset.removeFirst().equals("+") && NIOServer.win;
            if (isSMS) {
                String[] sinceTill = resset.removeFirst().split("-");
                // "08:30-17:00" becomes ["08","30","17","00"], the four values that isSMS() passes
                // to TimeUtil.between; when SMS is off, the window from the previous update is
                // kept.
                smsTime = Arrays.
                        stream(sinceTill).
                        flatMap(x -> Arrays.stream(x.split(":"))).
                        collect(Collectors.toList());
            } else
                resset.removeFirst();

            warnEmails.clear();
            warnEmails.addAll(Arrays.stream(resset.removeFirst().split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList()));

            isMail = resset.removeFirst().equals("+");
            if (isMail) {
                String[] sinceTill = resset.removeFirst().split("-");
                mailTime = Arrays.
                        stream(sinceTill).
                        flatMap(x -> Arrays.stream(x.split(":"))).
                        collect(Collectors.toList());
            } else
                resset.removeFirst();
        } catch (Exception e) {
            // A failure stops update() partway: fields assigned before it hold the new values, and
            // later ones keep their earlier values.
            Logger.log(e);
        }
    }

    public static boolean isWarning(byte gpio, byte state) {
        if (!isServerMonitoring) return false;

        // An unmapped GPIO falls back to -1, so it warns only when the state passed in is also -1.
        return gpioWarning.getOrDefault(gpio, (byte) -1) == state;
    }

    public static boolean needInform(long date) {
        // date is a millisecond timestamp; the result is true once more than warnDelay
        // milliseconds have passed since it.
        return System.currentTimeMillis() - date > warnDelay;
    }

    public static void setWarningParameters(Map<Byte, Byte> map) {
        gpioWarning.clear();
        map.forEach(gpioWarning::put);
    }

    /**
     * A mail window with fewer than four parts counts as always open; otherwise TimeUtil.between
     * decides from the since and till hour and minute.
     */
    public static boolean isMail() {
        return isMail && !warnEmails.isEmpty() &&
                (mailTime.size() < 4 || TimeUtil.between(mailTime.get(0), mailTime.get(1), mailTime.get(2), mailTime.get(3)));
    }

    public static boolean isSMS() {
        return NIOServer.win && isSMS && !warnNumbers.isEmpty() &&
                (smsTime.size() < 4 || TimeUtil.between(smsTime.get(0), smsTime.get(1), smsTime.get(2), smsTime.get(3)));
    }

    public static String getWarningParams() {
        return gpioWarning.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }

    public static boolean isInformingWarning(byte gpio) {
        // An unmapped GPIO defaults to 3, which is neither 0 nor 1, so it does not inform.
        byte state = gpioWarning.getOrDefault(gpio, (byte) 3);
        return state == 0 || state == 1;
    }

    public static boolean isSupported(byte gpio, byte curState) {
        return curState <= 15;
    }

    public static boolean isStated(byte gpio, byte curState) {
        return curState == 0 || curState == 1;
    }

}
