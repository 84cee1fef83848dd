/*
 * Parses a string of AT command and expected-answer pairs into a list. For example,
 * "ATE0%%%OK^^^ATI%%%OK" gives the commands "ATE0\r" and "ATI\r", each with the answer "OK".
 */
package service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;

public class ATMCommand {
    public String command;
    public String okAnswer;

    /**
     * Escaped because split takes a regex, in which ^ is an anchor.
     */
    private static final String comSeparator = "\\^\\^\\^";
    private static final String ansSeparator = "%%%";

    private ATMCommand(String s) throws IOException {
        String[] ss = s.split(ansSeparator);
        // split drops trailing empty parts, so "ATE0%%%" yields one part and is rejected.
        if (ss.length != 2)
            throw new IOException("ATMCommand: wrong format");

        command = ss[0] + "\r";
        okAnswer = ss[1];
    }

    protected static List<ATMCommand> getCommandsFromString(String s) throws IOException {
        if (!s.contains(ansSeparator))
            throw new IOException("ATMCommand: wrong format");

        String[] comPorts = s.split(comSeparator);
        List<ATMCommand> result = new ArrayList<>(comPorts.length);
        Logger.log("ATMCommand: " + comPorts.length);
        for (String com: comPorts) {
            result.add(new ATMCommand(com));
        }

        return result;
    }

}
