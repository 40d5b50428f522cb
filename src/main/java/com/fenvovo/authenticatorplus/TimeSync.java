/*
 * Acts as the client for an authenticator service's time and enrollment endpoints, and computes
 * 8-digit codes. enroll sends a random key raised to the power 257 modulo a fixed modulus;
 * parseEnrollResponse unmasks the returned secret with that key and stores it as hex in a
 * BattleNetAccount. fetchTimeOffset gives server time minus device time in milliseconds.
 * generateCode adds such a correction to the clock and derives a code from the hex secret using
 * HMAC-SHA1 with dynamic truncation. executeGet and executePost return null instead of throwing,
 * and callers treat a null as a cue to try again.
 */
package com.fenvovo.authenticatorplus;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenvovo.authenticatorplus.crypto.CryptoSetup;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.ui.NoOpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import timber.log.Timber;

public class TimeSync {

    public static final String BLIZZ_HOST = "mobile-service.blizzard.com";
    public static final String REGION_ZONE_FORMAT = "m.%s.mobileservice.blizzard.com";
    public static final String US_REGION = "US";
    public static final String EU_REGION = "EU";

    private static final BigInteger modulus = new BigInteger("104890018807986556874007710914205443157030159668034197186125678960287470894290830530618284943118405110896322835449099433232093151168250152146023319326491587651685252774820340995950744075665455681760652136576493028733914892166700899109836291180881063097461175643998356321993663868233366705340758102567742483097");

    /** Generates a 8-digit OTP */
    public static String generateCode(String secret, long correction)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {

        // Only a 40-character hex secret (20 bytes) is accepted; any other length throws before
        // any work is done.
        if (secret.length() != 40) {
            throw new InvalidKeyException();
        }

        ByteBuffer buffer = ByteBuffer.allocate(4);
        // Counts 30-second steps; for example, a corrected time of 90,000 ms gives counter 3.
        long time = (System.currentTimeMillis() + correction) / 30000;
        buffer.putInt((int) time);
        byte[] timeInBytes = buffer.array();
        // Builds an 8-byte big-endian counter whose high four bytes are zero and whose low four
        // bytes hold the int counter.
        byte[] result = new byte[8];
        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, result, 0, 8);
        System.arraycopy(timeInBytes, 0, result, 4, 4);
        byte[] keyBytes = hexToBytes(secret.toLowerCase(Locale.US));

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretKeySpec);
        byte[] hash = mac.doFinal(result);
        byte[] truncatedHash = new byte[4];
        // The low nibble of the last byte of the 20-byte HMAC picks an offset from 0 to 15. The
        // largest offset, 15, reads bytes 15 to 18, which stays inside the array.
        int offset = hash[19] & 0xF;

        System.arraycopy(hash, offset, truncatedHash, 0, 4);

        buffer.clear();
        buffer.put(truncatedHash);
        buffer.rewind();

        // Clears the sign bit and takes the value modulo 10^8, giving 0 to 99,999,999. %08d then
        // pads with leading zeros, so 12345 becomes "00012345".
        int token = (int) ((buffer.getInt() & 2147483647) % StrictMath.pow(10.0D, 8.0D));

        Timber.d("timeOffset " + correction);
        return String.format(Locale.US, "%08d", new Integer(token));
    }

    /**
     * Converts two hex characters per byte, high nibble first; for example, "0aff" gives {10, -1}.
     * An odd-length string makes the final charAt(i + 1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Returns null for null input and uses lower-case output, so the result round-trips through
     * hexToBytes.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        if (bytes == null) {
            return null;
        }
        char[] hexChars = new char[bytes.length * 2];

        int i = 0;

        for (int len = bytes.length; i < len; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[(i * 2)] = hexArray[(v >> 4)];
            hexChars[(i * 2 + 1)] = hexArray[(v & 0xF)];
        }

        return new String(hexChars);
    }

    /** Get the time difference between device and server time */
    public static long fetchTimeOffset() throws IOException {
        // Makes up to three GET attempts, each following a null (transport-failure) result. A
        // non-success HTTP status closes the response and throws. The result is positive when the
        // server clock is ahead of the device.
        URL url = new URL(String.format("http://%s%s", BLIZZ_HOST, "/enrollment/time.htm"));
        OkHttpClient client = new OkHttpClient();
        NoOpHelper.ignore(client);
        Timber.d("1st attempt  %s", url);
        Response response = executeGet(client, url);
        if (response == null) {
            url = new URL(String.format("http://%s%s",  BLIZZ_HOST, "/enrollment/time.htm"));
            Timber.d("2nd attempt  %s", url);
            response = executeGet(client, url);
        }
        if (response == null) {
            url = new URL(String.format("http://%s%s", BLIZZ_HOST, "/enrollment/time.htm"));
            Timber.d("3rd attempt  %s", url);
            response = executeGet(client,url);
        }

        if (response == null) {
            Timber.d("All attempts failed");
            throw new IOException("Null after multiple attempts");
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        // Reads the body bytes as a big-endian two's-complement integer giving server time in
        // milliseconds.
        final BigInteger bigInteger = new BigInteger(response.body().bytes());
        return bigInteger.longValue() - System.currentTimeMillis();
    }

    /**
     * The system property "battlenet.base.url" (e.g. http://127.0.0.1:8080), when set, takes the place of
     * the service's scheme and host in every request; runs and tests point it at the loopback stand-in.
     */
    private static String baseUrl(URL url) {
        String base = System.getProperty("battlenet.base.url");
        return base == null ? url.toString() : base + url.getFile();
    }

    /**
     * An IOException is logged and turned into a null return, which the callers read as a reason
     * to try again.
     */
    private static Response executeGet(OkHttpClient client, URL url) {
        Request request = new Request.Builder().url(baseUrl(url))
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends the encrypted bytes as an application/octet-stream body; like executeGet, it returns
     * null on an IOException.
     */
    private static Response executePost(OkHttpClient client, URL url, byte[] encryptedBytes) {
        Request request = new Request.Builder()
                .url(baseUrl(url))
                .post(RequestBody.create(
                        MediaType.parse("application/octet-stream"),
                        encryptedBytes))
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /** Enrolls a new authenticator, returns secret, serial and time offset */
    public BattleNetAccount enroll(String region) throws IOException, NoSuchAlgorithmException {
        // Payload layout: bytes 0–19 hold the random key, 20–21 the US_REGION code and 22–37 a
        // 16-byte device string. The key is kept so the reply's secret can be unmasked. Attempts
        // go to the main host first, then to two regional hosts; a non-success status throws.
        OkHttpClient client = new OkHttpClient();
        CryptoSetup.init();
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        byte[] randomKey = new byte[20];
        byte[] payload = new byte[38];
        secureRandom.nextBytes(randomKey);
        System.arraycopy(randomKey, 0, payload, 0, randomKey.length);
        System.arraycopy(US_REGION.getBytes(), 0, payload, 20, 2);
        System.arraycopy("Samsung GalaxyS4".getBytes(), 0, payload, 22, 16);

        // Signum 1 reads the payload as a positive number even when its top bit is set.
        BigInteger integer = new BigInteger(1, payload);
        BigInteger encrypt = integer.modPow(BigInteger.valueOf(257L), modulus);
        // toByteArray gives a minimal two's-complement form, so the length of the sent bytes can
        // vary.
        byte[] encryptedBytes = encrypt.toByteArray();
        URL url = new URL(String.format(Locale.US, "http://%s%s",  BLIZZ_HOST, "/enrollment/enroll2.htm"));
        Timber.d("1st attempt  %s", url);
        Response response = executePost(client, url, encryptedBytes);
        // The null checks here guard only the log line; the retries below test just for a null
        // response.
        if (response != null && response.body() != null) {
            Timber.d("1st attempt status - %s", response.code());
        }
        if (response == null) {
            url = new URL(String.format(Locale.US, "http://%s%s",  String.format(REGION_ZONE_FORMAT, EU_REGION), "/enrollment/enroll2.htm"));
            Timber.d("2nd attempt  %s", url);
            response = executePost(client, url, encryptedBytes);
        }
        if (response == null) {
            url = new URL(String.format(Locale.US, "http://%s%s",  String.format(REGION_ZONE_FORMAT, US_REGION), "/enrollment/enroll2.htm"));
            Timber.d("3rd attempt  %s", url);
            response = executePost(client, url, encryptedBytes);
        }
        if (response == null) {
            throw new IOException("Failure after multiple attempts");
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        return this.parseEnrollResponse(response.body().bytes(), randomKey);
    }

    /**
     * Response layout as read: bytes 0–7 hold server time in milliseconds (big-endian), 8–24 a
     * 17-byte UTF-8 serial, and 25–44 the secret XORed with the random key. Data shorter than 45
     * bytes makes an arraycopy throw.
     */
    private BattleNetAccount parseEnrollResponse(byte[] data, byte[] randomKey) {
        BattleNetAccount account = new BattleNetAccount();
        byte[] bytes = new byte[8];
        System.arraycopy(data, 0, bytes, 0, 8);
        BigInteger serverTime = new BigInteger(bytes);
        long offset = serverTime.longValue() - System.currentTimeMillis();
        Timber.d("Current time %s Server time %s Offset %s",
                DateTimeUtils.formatTime(System.currentTimeMillis()),
                DateTimeUtils.formatTime(serverTime.longValue()),
                Long.valueOf(offset));
        account.timeOffset = offset;
        bytes = new byte[20];
        System.arraycopy(data, 25, bytes, 0, 20);

        // XOR with the same key sent in enroll unmasks the secret; its 20 bytes become 40 hex
        // characters, the exact length generateCode requires.
        for (int i = 0; i < 20; ++i) {
            bytes[i] = (byte) (bytes[i] ^ randomKey[i]);
        }

        account.secret = bytesToHex(bytes);
        Timber.d("Secret length = %s", account.secret != null ? account.secret.length() : 0);
        byte[] serial = new byte[17];
        System.arraycopy(data, 8, serial, 0, 17);

        try {
            account.serial = new String(serial, "UTF-8");
            Timber.d("Serial %s", account.serial);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * Holds the enrollment result: the serial string, the secret as lower-case hex, and the
     * server-minus-device offset in milliseconds.
     */
    class BattleNetAccount {
        public String serial;
        public String secret;
        public long timeOffset;

        @Override
        public String toString() {
            return "Secret : " + this.secret + "\n"
                    + "Serial : " + this.serial + "\n"
                    + "Time offset" + this.timeOffset;
        }
    }
}
