package com.teltevia.app.utils;

import java.nio.charset.Charset;

public class ByteUtils {

    /**
     * Two upper-case hex digits a byte, joined by the separator: {0x1B, 0x40} with "," gives
     * "1B,40".
     */
    public static String toHexString(byte[] data, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The first length bytes as text, in GBK, the charset the service sends in.
     */
    public static String bytesToString(byte[] data, int length) {
        return new String(data, 0, length, Charset.forName("GBK"));
    }
}
