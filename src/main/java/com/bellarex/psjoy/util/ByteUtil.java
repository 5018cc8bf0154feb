/*
 * Converts between ints and 4-byte big-endian arrays; toBytes is the same conversion under a
 * second name.
 */
package com.bellarex.psjoy.util;

/**
 * Converts ints to and from 4 bytes in network order (big-endian). The command fields and the
 * length prefixes of connection/ use it, and the desktop server reads them the same way.
 */
public class ByteUtil {

    /**
     * @param value the int to convert
     * @return the 4 bytes of the value, most significant first
     */
    public static byte[] intToBytes(int value) {
        // Each cast keeps the low 8 bits of the shifted value, so 258 gives {0, 0, 1, 2} and -1
        // gives four 0xFF bytes.
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * Same as {@link #intToBytes(int)}; used for the length prefix of a framed message.
     *
     * @param value the int to convert
     * @return the 4 bytes of the value, most significant first
     */
    public static byte[] toBytes(int value) {
        return intToBytes(value);
    }

    /**
     * Reads the first 4 bytes, most significant first. Fewer bytes are read as if the missing
     * low bytes were 0.
     *
     * @param bytes the bytes to read
     * @return the int they hold
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value <<= 8;
            if (i < bytes.length) {
                // The mask stops a negative byte from sign-extending over the bytes above it.
                // Bytes past the fourth are ignored, and {1, 2} reads as 0x01020000, which is
                // 16908288.
                value |= bytes[i] & 0xFF;
            }
        }
        return value;
    }
}
