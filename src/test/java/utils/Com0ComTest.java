package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The pair the COM ports window offers for creation.
 */
public class Com0ComTest {

    @After
    public void defaultStart() {
        Com0Com.setComStart(40);
    }

    @Test
    public void theOfferedPairSkipsNumbersOfExistingPairs() {
        Com0Com.setComStart(40);
        ArrayList<ComPair> existing = new ArrayList<>(List.of(new ComPair(40, 41), new ComPair(43, 44)));
        assertEquals(new ComPair(45, 46), Com0Com.getFreePair(existing));
    }

    @Test
    public void noPairIsOfferedPastTheLastPort() {
        Com0Com.setComStart(256);
        assertNull(Com0Com.getFreePair(new ArrayList<>()));
    }
}
