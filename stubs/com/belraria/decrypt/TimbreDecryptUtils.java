package com.belraria.decrypt;

/**
 * Stand-in for the maker's native tone decryption. It leaves the bytes as they are: the tone
 * files used with this build are stored plain.
 */
public final class TimbreDecryptUtils {

    public static void decrypt(byte[] data, int length) {
    }
}
