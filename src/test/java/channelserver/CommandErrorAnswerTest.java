package channelserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The settings a device sends back, as the client tells an error from settings and names it.
 */
public class CommandErrorAnswerTest {

    @Test
    public void errorCodesAreNamed() {
        assertTrue(Command.isErrorPassSetAns("%$sets?\r\u0004"));
        assertTrue(Command.isUnknownCommandError("%$sets?\r\u0001"));
        assertTrue(Command.isBadConnectionError("%$sets?\r%"));
        assertFalse(Command.isErrorPassSetAns("%$sets?\r\u0001"));
    }

    @Test
    public void settingsAreNoError() {
        assertFalse(Command.isErrorAnswer("$apn=internet;\r"));
        assertFalse(Command.isErrorAnswer(""));
        assertFalse(Command.isBadConnectionError("$ipr=9600;%"));
    }
}
