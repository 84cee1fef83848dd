package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.Test;

/** Notice windows: from and till included, across midnight when till is before from, 00:00-00:00 always open. */
public class TimeUtilTest {
    private static boolean in(String now, int fromH, int fromM, int tillH, int tillM) {
        return TimeUtil.between(LocalTime.parse(now), fromH * 60 + fromM, tillH * 60 + tillM);
    }

    @Test
    public void windowsOfTheDayAndAcrossMidnight() {
        assertTrue(in("08:30", 8, 30, 17, 0));
        assertTrue(in("17:00:59", 8, 30, 17, 0));
        assertFalse(in("17:01", 8, 30, 17, 0));
        assertFalse(in("08:29", 8, 30, 17, 0));

        assertTrue(in("23:30", 22, 0, 6, 0));
        assertTrue(in("05:59", 22, 0, 6, 0));
        assertFalse(in("12:00", 22, 0, 6, 0));

        assertTrue(in("00:00", 0, 0, 0, 0));
        assertTrue(in("13:45", 0, 0, 0, 0));
    }
}
