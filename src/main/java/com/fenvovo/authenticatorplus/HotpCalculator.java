package com.fenvovo.authenticatorplus;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.Mac;

/**
 * Calculator for HMAC-based One-time Passwords (HOTP) - RFC 4226
 *
 */
public class HotpCalculator {

    /**
     * Mask clearing the sign bit of the truncated hash, so that the
     * code can then be reduced modulo 10^Digit.
     */
    private final static int CLEAR_SIGN_BIT_MASK = 0x7FFFFFFF;

    /**
     * Precomputation of 10^i, used for i=0,...,9.
     * The array is used for efficient "mod 10^passCodeLength" computations,
     */
    private static final int[] DIGITS_POWER
            ={1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000 };


    private final MacFunction mac;
    private final int passCodeLength;

    /** Functional interface, to match {@code Mac#doFinal(byte[])}. */
    interface MacFunction {
        byte[] apply(byte[] input);
    }

    /**
     * Creates a new instance using a specified Mac algorithm.
     *
     * @param mac                  MAC algorithm, for example HmacSHA1
     */
    public HotpCalculator(Mac mac) {
        this(mac, 6);
    }

    /**
     * Creates a new instance using a specified Mac algorithm.
     *
     * @param mac                  MAC algorithm, for example HmacSHA1
     * @param passCodeLength       the number of digits for the generated code
     */
    public HotpCalculator(final Mac mac, int passCodeLength) {
        this(new MacFunction() {
            @Override
            public byte[] apply(byte[] input) {
                return mac.doFinal(input);
            }
        }, passCodeLength);
    }

    /** Creates a new instance from a MAC function. */
    public HotpCalculator(MacFunction macFunction, int passCodeLength){
        // The upper bound 9 matches the last DIGITS_POWER entry, 10^9, which is the largest power
        // of ten that fits in an int.
        if (passCodeLength < 0 || passCodeLength > 9) {
            throw new IllegalArgumentException(
                    "PassCodeLength must be between 1 and 9 digits.");
        }
        this.mac = macFunction;
        this.passCodeLength = passCodeLength;
    }

    private String padCode(int code) {
        /** * Adds leading 0's to the generated pin code where needed. */
        String pinCode = Integer.toString(code);
        // Left-pads with zeros to passCodeLength, so 4567 with 6 digits becomes "004567".
        for (int i = pinCode.length(); i < passCodeLength; i++) {
            pinCode = "0" + pinCode;
        }
        return pinCode;
    }

    /**
     * Returns a one-time password for the given state.
     * @param movingValue long the counter / moving factor
     * @return String the result pin code
     */
    public String generate(long movingValue) {
        // Counter as 8 big-endian bytes, so 1 becomes 00 00 00 00 00 00 00 01.
        byte[] moving = ByteBuffer.allocate(8).putLong(movingValue).array();
        return generateFromMac(moving);
    }

    /**
     * Low level method creating a pin code from a moving factor and crypto
     * @param moving input from the moving factor
     * @return String the result pin code
     */
    public String generateFromMac(byte[] moving) {
        byte[] hash = mac.apply(moving);
        /** put selected bytes into result int */
        int offset = hash[hash.length - 1] & 0xf;
        int truncatedHash = readTruncatedInt(hash, offset);
        /**  remove the most significant bit for interoperability per spec */
        truncatedHash &= CLEAR_SIGN_BIT_MASK;
        /** generate smaller but idiosyncratic code of this.codeLength */
        truncatedHash %= DIGITS_POWER[passCodeLength];

        return padCode(truncatedHash);
    }

    /**
     * Returns a one-time password for the moving value followed by the suffix.
     * @param movingValue long the counter / moving factor
     * @param suffix bytes appended to the moving factor, or null for none
     * @return String the result pin code
     */
    public String generateWithSuffix(long movingValue, byte[] suffix){
        if(suffix == null) return generate(movingValue);
        // The suffix bytes follow the 8 counter bytes in the MAC input.
        byte[] moving = ByteBuffer.allocate(8+suffix.length).putLong(movingValue).put(suffix, 0, suffix.length).array();
        return generateFromMac(moving);
    }

    private int readTruncatedInt(final byte[] hash, final int offset) {
        DataInput dataInput =
                new DataInputStream(
                        new ByteArrayInputStream(
                                hash, offset, hash.length - offset));

        try {
            // Reads 4 bytes big-endian. Fewer remaining raises EOFException, which surfaces as
            // IllegalStateException.
            return dataInput.readInt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
