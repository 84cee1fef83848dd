package com.util;

import gui.DBHelper;

/**
 * The MD5 of a text's UTF-8 bytes as 32 lower-case hex digits, the form the users table keeps.
 */
public class MD5 {

    public static String execute(String text) {
        return DBHelper.md5(text, false);
    }
}
