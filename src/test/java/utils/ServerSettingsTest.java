package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server's settings as SERVERTYPE brings them, and the clock offset the client takes from
 * them for every date it shows or asks for.
 */
public class ServerSettingsTest {

    @Test
    public void serverTimeAheadByAnHourIsConvertedBothWays() {
        long server = System.currentTimeMillis() + 3_600_000L;
        ServerSettings s = ServerSettings.parseSettings("mainMode###false%%%IP###10.0.0.5%%%portFirst###5100"
                + "%%%portLast###5199%%%serverTimeMillis###" + server + "%%%terminal###true%%%gpioRules###1=0,2=1");
        assertFalse(s.isMainMode());
        assertTrue(s.isTerminal());
        assertEquals("10.0.0.5", s.getIP());
        assertEquals(5199, s.getPortLast());
        assertEquals(server, s.getTimeConnect());
        assertEquals(1_000_000L, s.localTimeMillis(s.serverTimeMillis(1_000_000L)));
        assertEquals(3_600_000L, s.serverTimeMillis(0), 2000);
        assertEquals(server, s.currentServerTimeMillis(), 2000);
    }

    @Test
    public void defaultsHaveNoOffsetAndNoTerminal() {
        ServerSettings s = ServerSettings.parseSettings("");
        assertEquals(42L, s.localTimeMillis(42L));
        assertFalse(s.isTerminal());
    }
}
