package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PairTest {

    @Test
    public void equalPairsFindTheSameEntry() {
        Map<Pair<String, Long>, String> rawSmsReport = new HashMap<>();
        rawSmsReport.put(new Pair<>("+79001234567", 5L), "sent");
        rawSmsReport.put(new Pair<>("+79001234567", 5L), "sent again");
        assertEquals(1, rawSmsReport.size());
        assertEquals("sent again", rawSmsReport.get(new Pair<>("+79001234567", 5L)));

        Set<Pair<String, Character>> warned = new HashSet<>();
        warned.add(new Pair<>("123456789012345", '1'));
        assertTrue(warned.contains(new Pair<>("123456789012345", '1')));
        assertTrue(!warned.contains(new Pair<>("123456789012345", '2')));
    }
}
