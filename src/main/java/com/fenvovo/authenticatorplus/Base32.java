/*
 * Converts between bytes and RFC 4648 Base32 text through an int bit accumulator: decoding adds
 * five bits per character and writes a byte once eight are held, while encoding adds eight bits
 * per byte and writes a character for every five.
 */
package com.fenvovo.authenticatorplus;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Base32 of RFC 4648 (alphabet A-Z, 2-7), as used for OTP secrets.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Ignores case, spaces, hyphens and "=" padding; any other character that is not in the
     * alphabet is refused.
     */
    public static byte[] decode(String encoded) throws DecodingException {
        String text = encoded.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.US);
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                throw new DecodingException("Illegal character: " + text.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                // Only the unwritten bits are kept, so the accumulator stays small. For "MY", the
                // values 12 and 24 make 408 over ten bits, so 102 is written and two zero bits
                // remain. Trailing bits under eight are dropped, so "A" alone yields no bytes.
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    /** Without padding. */
    public static String encode(byte[] data) {
        StringBuilder result = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                result.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits > 0) {
            // Leftover bits are zero-padded on the right: byte 102 first writes M, then its low
            // bits 110 become 11000, which is Y.
            result.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return result.toString();
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
