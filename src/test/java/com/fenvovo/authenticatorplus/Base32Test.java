/*
 * Checks the Base32 codec used for OTP secrets. Decoding must accept lowercase letters, dashes,
 * spaces and trailing padding, and encoding gives back unpadded uppercase text.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** RFC 4648 Base32 as OTP secrets use it. */
public class Base32Test {

    @Test
    public void decodesToleratingCaseSpacesDashesAndPadding() throws Exception {
        assertArrayEquals("foobar".getBytes(StandardCharsets.US_ASCII), Base32.decode("mzxw6-ytb oi======"));
        assertEquals("MZXW6YTBOI", Base32.encode("foobar".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void rejectsACharacterOutsideTheAlphabet() {
        try {
            // The digit 1 is not in the alphabet, so decode must throw DecodingException; fail()
            // runs only if it returns.
            Base32.decode("MZXW1YTB");
            fail("1 is not in the Base32 alphabet");
        } catch (Base32.DecodingException expected) {
        }
    }
}
