package utils;

import java.time.LocalTime;

/**
 * Time windows of the day, such as the hours in which notices may be sent.
 */
public class TimeUtil {

    /**
     * Whether the local time now lies in the window from h1:m1 till h2:m2, both ends included. A
     * window whose end is before its start runs across midnight; one whose ends are equal
     * (00:00-00:00) is always open.
     */
    public static boolean between(int h1, int m1, int h2, int m2) {
        return between(LocalTime.now(), h1 * 60 + m1, h2 * 60 + m2);
    }

    public static boolean between(String h1, String m1, String h2, String m2) {
        return between(Integer.parseInt(h1.trim()), Integer.parseInt(m1.trim()), Integer.parseInt(h2.trim()), Integer.parseInt(m2.trim()));
    }

    static boolean between(LocalTime now, int from, int till) {
        int minute = now.getHour() * 60 + now.getMinute();
        if (from == till) {
            return true;
        }
        if (from < till) {
            return from <= minute && minute <= till;
        }
        return minute >= from || minute <= till;
    }
}
