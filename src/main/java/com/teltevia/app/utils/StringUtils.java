package com.teltevia.app.utils;

public class StringUtils {

    /**
     * Byte values in hex joined by "&", as in "1B&40&0D&0A". Null when any part is not one hex
     * byte, which the service reports as a bad command.
     */
    public static byte[] toMyBytes(String command) {
        String[] parts = command.split("&", -1);
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (!part.matches("[0-9A-Fa-f]{1,2}")) {
                return null;
            }
            data[i] = (byte) Integer.parseInt(part, 16);
        }
        return data;
    }

    /**
     * The text with its line breaks removed.
     */
    public static String removeHuanHang(String text) {
        return text.replaceAll("[\r\n]", "");
    }
}
