package com.clj.fastble.utils;

/**
 * Part of the FastBle replacement (see BleManager).
 */
public class HexUtil {

    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /**
     * Two lower-case hex digits a byte, e.g. {0x01, (byte) 0xAB} gives "01ab", or "01 ab" with
     * addSpace.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
