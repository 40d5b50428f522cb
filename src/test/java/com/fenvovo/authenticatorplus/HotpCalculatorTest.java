/*
 * Checks HotpCalculator against known HMAC-SHA1 codes and TimeStep's step arithmetic. calculator
 * keys a Mac with the ASCII shared secret and wraps it with a digit count; the time-based test
 * turns each Unix time into a step index with a 30-second TimeStep and passes it to the same
 * generate used for counters.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** RFC 4226 and RFC 6238 (HMAC-SHA1) test vectors through HotpCalculator and TimeStep. */
public class HotpCalculatorTest {

    private static HotpCalculator calculator(int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(StandardCharsets.US_ASCII), ""));
        return new HotpCalculator(mac, digits);
    }

    @Test
    public void hotpGivesRfc4226Codes() throws Exception {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"};
        HotpCalculator hotp = calculator(6);
        // The counter doubles as the index into expected.
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals(expected[counter], hotp.generate(counter));
        }
    }

    @Test
    public void totpGivesRfc6238Codes() throws Exception {
        // 20000000000 is past the 32-bit range, so the times are held as long.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] expected = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        HotpCalculator totp = calculator(8);
        TimeStep step = new TimeStep(30);
        for (int i = 0; i < times.length; i++) {
            assertEquals(expected[i], totp.generate(step.getStepIndex(times[i])));
        }
    }

    @Test
    public void stepBoundaries() {
        TimeStep step = new TimeStep(30);
        // Steps are floor(seconds / 30): 59 / 30 gives 1, 60 / 30 gives 2, and step 2 starts at 2
        // × 30 = 60.
        assertEquals(1, step.getStepIndex(59));
        assertEquals(2, step.getStepIndex(60));
        assertEquals(60, step.getStepStart(2));
    }
}
