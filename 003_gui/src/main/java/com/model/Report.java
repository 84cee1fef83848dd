package com.model;

/**
 * The kinds of remote report; a kind plus 22 is the command_id of its rows in irzserver4.
 */
public class Report {
    public static final int TYPECALL = 0;
    public static final int TYPESMS = 1;
    public static final int TYPEUPD = 2;
    public static final int TYPESET = 3;

    /**
     * The kind kept in an old database's report table: calls, sms, firm or `set`; -1 for any
     * other table.
     */
    public static int parseReport(String table) {
        switch (table) {
            case "calls":
                return TYPECALL;
            case "sms":
                return TYPESMS;
            case "firm":
                return TYPEUPD;
            case "`set`":
                return TYPESET;
            default:
                return -1;
        }
    }
}
