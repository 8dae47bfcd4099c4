/*
 * Hashes a text with the MessageDigest algorithm named by the caller and returns the digest as
 * hex; SHA1 is the only name defined here.
 */
package com.sms.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encriptor {

    public static final String SHA1 = "SHA-1";

    /**
     * Hex digest (lower case) of the UTF-8 bytes of the text.
     */
    public static String getStringMessageDigest(String message, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x prints each byte as two digits without a sign, e.g. 10 gives "0a" and -1 gives
            // "ff", so a SHA-1 result is 40 characters.
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name comes back to the caller as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }
}
