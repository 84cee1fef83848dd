package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The checks behind the client's and the tray's forms.
 */
public class ValidationTest {

    @Test
    public void addressesOfTheClientForms() {
        assertTrue(Validation.isIP("192.168.0.10", false));
        assertTrue(Validation.isIP("", true));
        assertFalse(Validation.isIP("", false));
        assertFalse(Validation.isIP("192.168.0.256", true));
        assertTrue(Validation.isPairComPort("COM40 (41)"));
        assertFalse(Validation.isPairComPort("COM40"));
    }

    @Test
    public void aStrictPortMustBeFree() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            String port = String.valueOf(busy.getLocalPort());
            assertTrue(Validation.isPort(port, false));
            assertFalse(Validation.isPort(port, true));
        }
        assertFalse(Validation.isPort("65536", false));
        assertFalse(Validation.isPort("", true));
    }

    @Test
    public void deliveryFields() {
        assertTrue(Validation.isPhone("+79001234567", false));
        assertTrue(Validation.isPhone("79001234567", false));
        assertTrue(Validation.isPhone("", true));
        assertFalse(Validation.isPhone("", false));
        assertFalse(Validation.isPhone("+7900", false));
        assertTrue(Validation.isEmail("operator@mail.example.org"));
        assertFalse(Validation.isEmail("operator@"));
        assertFalse(Validation.isEmail(""));
        assertTrue(Validation.isTime("23", "59", false));
        assertTrue(Validation.isTime("", "", true));
        assertFalse(Validation.isTime("", "", false));
        assertFalse(Validation.isTime("24", "00", true));
        assertFalse(Validation.isTime("12", "60", true));
    }

    @Test
    public void namesAndPasswords() {
        assertTrue(Validation.isUser("admin"));
        assertFalse(Validation.isUser("ad_min"));
        assertTrue(Validation.isUserPassword("5492"));
        assertFalse(Validation.isUserPassword("549"));
        assertTrue(Validation.isServiceModePassword("123456"));
        assertFalse(Validation.isServiceModePassword("1234567"));
        assertTrue(Validation.isMySQLAuth("irz.user_1"));
        assertFalse(Validation.isMySQLAuth("root@localhost"));
        assertFalse(Validation.isBadCharacter('Ж'));
        assertTrue(Validation.isBadCharacter('#'));
    }

    @Test
    public void serverSettingsForm() {
        assertTrue(Validation.isHistDays("0"));
        assertFalse(Validation.isHistDays("1000"));
        assertTrue(Validation.isComStart("40"));
        assertFalse(Validation.isComStart("0"));
        assertFalse(Validation.isComStart("257"));
        assertTrue(Validation.checkCrossAddress("5010", "5000", "6000"));
        assertTrue(Validation.checkCrossAddress("5000", "5000", "6000"));
        assertFalse(Validation.checkCrossAddress("4999", "5000", "6000"));
    }
}
