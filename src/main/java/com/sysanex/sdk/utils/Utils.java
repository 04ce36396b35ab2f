package com.sysanex.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte, hex and distance helpers. Hex text is written in upper case.
 */
public class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex characters a byte, no separators; null for null.
     */
    public static String toString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Inverse of toString; either case.
     */
    public static byte[] fromString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Gives 32 hex digits, with or without dashes, as an upper-case 8-4-4-4-12 UUID. Anything else,
     * such as "", is returned as it is.
     */
    public static String normalizeProximityUUID(String uuid) {
        String hex = uuid.replaceAll("-", "").toUpperCase();
        if (hex.length() != 32) {
            return uuid;
        }
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * Estimated distance in metres from the rssi and the measured power at 1 m; -1.0 when unknown.
     */
    public static double getDistance(int rssi, byte measuredPower) {
        if (rssi == 0) {
            return -1.0;
        }
        double ratio = (double) rssi / measuredPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public static byte[] stringToBytesASCII(String str) {
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    public static int normalize16BitUnsignedInt(int value) {
        return value & 0xffff;
    }

    /**
     * The low 16 bits, high byte first.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 0..255 read as a signed byte, -128..127.
     */
    public static int convertInto8Bit2sComplement(int value) {
        return (byte) value;
    }
}
