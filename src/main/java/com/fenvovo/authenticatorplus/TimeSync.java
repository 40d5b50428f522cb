package com.fenvovo.authenticatorplus;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenvovo.authenticatorplus.crypto.CryptoSetup;
import com.fenvovo.authenticatorplus.ui.BuildInfo;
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

import e.t;
import e.u;
import e.x;
import e.y;
import e.z;

public class TimeSync {

    public static final String BLIZZ_HOST = "mobile-service.blizzard.com";
    public static final String REGION_ZONE_FORMAT = "m.%s.mobileservice.blizzard.com";
    public static final String US_REGION = "US";
    public static final String EU_REGION = "EU";

    private static final BigInteger modulus = new BigInteger("104890018807986556874007710914205443157030159668034197186125678960287470894290830530618284943118405110896322835449099433232093151168250152146023319326491587651685252774820340995950744075665455681760652136576493028733914892166700899109836291180881063097461175643998356321993663868233366705340758102567742483097");

    /** Generates a 8-digit OTP */
    public static String generateCode(String secret, long correction)
            throws InvalidKeyException, NoSuchAlgorithmException {

        if (secret.length() != 40) {
            throw new InvalidKeyException();
        }

        ByteBuffer buffer = ByteBuffer.allocate(4);
        long time = (System.currentTimeMillis() + correction) / 30000;
        buffer.putInt((int) time);
        byte[] timeInBytes = buffer.array();
        byte[] result = new byte[8];
        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, result, 0, 8);
        System.arraycopy(timeInBytes, 0, result, 4, 4);
        byte[] keyBytes = hexToBytes(secret.toLowerCase(Locale.US));

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretKeySpec);
        byte[] hash = mac.doFinal(result);
        byte[] result2 = new byte[4];
        int offset = hash[19] & 0xF;

        System.arraycopy(hash, offset, result2, 0, 4);

        buffer.clear();
        buffer.put(result2);
        buffer.rewind();

        int token = (int) ((buffer.getInt() & 2147483647) % StrictMath.pow(10.0D, 8.0D));

        g.a.a_2.b("timeOffset " + correction);
        return String.format(Locale.US, "%08d", new Integer(token));
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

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
        URL url = new URL(String.format("http://%s%s", BLIZZ_HOST, "/enrollment/time.htm"));
        u client = new u();
        NoOpHelper.ignore(client);
        g.a.a_2.b("1st attempt  %s", url);
        z response = executeGet(client, url);
        if (response == null) {
            url = new URL(String.format("http://%s%s",  BLIZZ_HOST, "/enrollment/time.htm"));
            g.a.a_2.b("2nd attempt  %s", url);
            response = executeGet(client, url);
        }
        if (response == null) {
            url = new URL(String.format("http://%s%s", BLIZZ_HOST, "/enrollment/time.htm"));
            g.a.a_2.b("3rd attempt  %s", url);
            response = executeGet(client,url);
        }

        if (response == null) {
            g.a.a_2.b("All attempts failed");
            throw new IOException("Null after multiple attempts");
        }
        if (!response.c()) {
            throw new IOException("Unexpected code " + response);
        }
        final BigInteger bigInteger = new BigInteger(response.f().e());
        return bigInteger.longValue() - System.currentTimeMillis();
    }

    private static z executeGet(u client, URL url) {
        x request = new x.a_2().a(url)
                .b();
        z response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.a(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private static z executePost(u client, URL url, byte[] encryptedBytes) {
        x request = new x.a_2()
                .a(url)
                .a(y.create(
                        t.a("application/octet-stream"),
                        encryptedBytes))
                .b();
        z response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.a(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /** Enrolls a new authenticator, returns secret, serial and time offset */
    public BattleNetAccount enroll(String text) throws IOException, NoSuchAlgorithmException {
        u client = new u();
        CryptoSetup.init();
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        byte[] randomKey = new byte[20];
        byte[] payload = new byte[38];
        secureRandom.nextBytes(randomKey);
        System.arraycopy(randomKey, 0, payload, 0, randomKey.length);
        System.arraycopy(US_REGION.getBytes(), 0, payload, 20, 2);
        System.arraycopy("Samsung GalaxyS4".getBytes(), 0, payload, 22, 16);

        BigInteger integer = new BigInteger(payload);
        BigInteger encrypt = integer.modPow(BigInteger.valueOf(257L), modulus);
        u client1 = client;
        byte[] encryptedBytes = encrypt.toByteArray();
        URL url = new URL(String.format(Locale.US, "http://%s%s",  BLIZZ_HOST, "/enrollment/enroll2.htm"));
        g.a.a_2.b("1st attempt  %s", url);
        z response = executePost(client1, url, encryptedBytes);
        if (response != null && response.f() != null) {
            g.a.a_2.b("1st attempt status - %s", response.b());
        }
        if (response == null) {
            url = new URL(String.format(Locale.US, "http://%s%s",  String.format(REGION_ZONE_FORMAT, EU_REGION), "/enrollment/enroll2.htm"));
            g.a.a_2.b("2nd attempt  %s", url);
            response = executePost(client1, url, encryptedBytes);
        }
        if (response == null) {
            url = new URL(String.format(Locale.US, "http://%s%s",  String.format(REGION_ZONE_FORMAT, US_REGION), "/enrollment/enroll2.htm"));
            g.a.a_2.b("3rd attempt  %s", url);
            response = executePost(client1, url, encryptedBytes);
        }
        if (response == null) {
            throw new IOException("Failure after multiple attempts");
        }
        if (!response.c()) {
            throw new IOException("Unexpected code " + response);
        }
        return this.parseEnrollResponse(response.f().e(), randomKey);
    }

    private BattleNetAccount parseEnrollResponse(byte[] data, byte[] randomKey) {
        BattleNetAccount account = new BattleNetAccount();
        byte[] bytes = new byte[8];
        System.arraycopy(data, 0, bytes, 0, 8);
        BigInteger serverTime = new BigInteger(bytes);
        long offset = serverTime.longValue() - System.currentTimeMillis();
        g.a.a_2.b("Current time %s Server time %s Offset %s",
                BuildInfo.formatTime(System.currentTimeMillis()),
                BuildInfo.formatTime(serverTime.longValue()),
                Long.valueOf(offset));
        account.timeOffset = offset;
        bytes = new byte[20];
        System.arraycopy(data, 25, bytes, 0, 20);

        for (int i = 0; i < 20; ++i) {
            bytes[i] = (byte) (bytes[i] ^ randomKey[i]);
        }

        account.secret = bytesToHex(bytes);
        g.a.a_2.b("Secret length = %s", account.secret != null ? account.secret.length() : 0);
        byte[] serial = new byte[17];
        System.arraycopy(data, 8, serial, 0, 17);

        try {
            account.serial = new String(serial, "UTF-8");
            g.a.a_2.b("Serial %s", account.serial);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return account;
    }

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
