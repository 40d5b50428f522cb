/*
 * Computes the six-digit TOTP code for the account at a pager position. It reads the holder's
 * current list, decodes that account's Base32 secret, turns the corrected time into a 30-second
 * step index and runs HMAC-SHA1 with dynamic truncation. Bad positions, empty or illegal secrets
 * and crypto failures all reach the caller as a CodeException. The TimeStep and TimeSource it
 * hands out let the countdown tick on the same steps the codes use.
 */
package com.fenvovo.authenticatorplus.c;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TOTP codes (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) of the accounts in
 * {@link AccountHolder}, by page index, at the corrected time.
 */
public class TotpCodeSource implements CodeSource {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static CodeSource instance;

    private final TimeSource timeSource;
    private final TimeStep timeStep = new TimeStep(30);

    public TotpCodeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public static void setInstance(CodeSource codeSource) {
        instance = codeSource;
    }

    @Override
    public TimeStep getTimeStep() {
        return timeStep;
    }

    @Override
    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    public String getCode(int pos) throws CodeException {
        // The list is read once, so the bound check and the get below see the same list even if
        // setAccounts swaps it in between. An empty list fails every position.
        List<Account> accounts = AccountHolder.INSTANCE.getAccounts();
        if (pos < 0 || pos >= accounts.size()) {
            throw new CodeException("No account at " + pos);
        }
        String secret = accounts.get(pos).getSecret();
        if (secret == null || secret.isEmpty()) {
            throw new CodeException("Null or empty secret");
        }
        long step = timeStep.getStepIndex(timeSource.getCorrectedTime());
        // The step is written as an 8-byte big-endian counter. For example, step 1 (corrected time
        // 30000..59999 ms) gives seven zero bytes followed by 01.
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) step;
            step >>>= 8;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decodeBase32(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(message);
            // The low four bits of the last byte give an offset of 0..15, so the four bytes read
            // end by index 18 of the 20-byte hash. The 0x7f mask keeps the value non-negative, and
            // %06d pads it, so 1234 shows as 001234.
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.US, "%06d", binary % 1000000);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CodeException("Cannot compute the code: " + e.getMessage());
        }
    }

    /** RFC 4648 Base32; case, spaces, hyphens and padding are ignored. */
    private static byte[] decodeBase32(String encoded) throws CodeException {
        String text = encoded.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.US);
        // Each character carries 5 bits, and leftover bits short of a byte are dropped: 16
        // characters give 80 bits, which is 10 bytes.
        byte[] out = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = BASE32.indexOf(text.charAt(i));
            if (value < 0) {
                throw new CodeException("Illegal character in secret: " + text.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (buffer >> bits);
                // Only the bits not yet written are kept, so buffer never holds more than 12 bits
                // and the shift cannot overflow.
                buffer &= (1 << bits) - 1;
            }
        }
        return out;
    }
}
