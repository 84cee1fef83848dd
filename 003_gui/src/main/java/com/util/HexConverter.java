package com.util;

/**
 * The migrators' hex form: the same as utils.HexConverter's.
 */
public class HexConverter {

    public static String bytesToHex(byte[] bytes) {
        return utils.HexConverter.bytesToHex(bytes);
    }
}
