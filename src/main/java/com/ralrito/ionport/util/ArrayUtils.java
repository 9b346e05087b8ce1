package com.ralrito.ionport.util;

import java.math.BigInteger;
import java.util.Arrays;

public class ArrayUtils {

    /**
     * Returns the unsigned value (0..255) of a byte.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * XORs len bytes of src into dest.
     */
    public static void xor_block(byte[] dest, byte[] src, int len) {
        xor_block(dest, 0, src, 0, len);
    }

    /**
     * XORs len bytes of src, from srcOffset, into dest, from destOffset.
     */
    public static void xor_block(byte[] dest, int destOffset, byte[] src, int srcOffset, int len) {
        xor_block(dest, destOffset, dest, destOffset, src, srcOffset, len);
    }

    /**
     * Sets len bytes of dest, from destOffset, to a XOR b.
     */
    public static void xor_block(byte[] dest, int destOffset, byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        for (int i = 0; i < len; i++) {
            dest[destOffset + i] = (byte) (a[aOffset + i] ^ b[bOffset + i]);
        }
    }

    /**
     * Returns the value as exactly size big-endian two's-complement bytes: sign-extended or
     * cut to its low-order bytes.
     */
    public static byte[] bigIntegerToByteArray(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[size];
        Arrays.fill(result, value.signum() < 0 ? (byte) 0xFF : 0);
        int count = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - count, result, size - count, count);
        return result;
    }

    /**
     * Maps each byte to the char of its unsigned value.
     */
    public static char[] byteArrayToCharArray(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) byteToInt(data[i]);
        }
        return chars;
    }
}
