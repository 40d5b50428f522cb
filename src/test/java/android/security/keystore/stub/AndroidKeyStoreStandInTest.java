package android.security.keystore.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class AndroidKeyStoreStandInTest {

    @BeforeClass
    public static void installTwice() {
        AndroidKeyStoreStandIn.install();
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void installIsIdempotent() {
        int keyStores = 0;
        int bouncyCastles = 0;
        for (Provider provider : Security.getProviders()) {
            keyStores += "AndroidKeyStore".equals(provider.getName()) ? 1 : 0;
            bouncyCastles += "BC".equals(provider.getName()) ? 1 : 0;
        }
        assertEquals(1, keyStores);
        assertEquals(1, bouncyCastles);
    }

    @Test
    public void aesKeyFromKeyGenParameterSpecEncryptsWithPkcs7Cbc() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("AuthenticatorPlus",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        SecretKey generated = keyGenerator.generateKey();
        assertTrue(keyStore.containsAlias("AuthenticatorPlus"));
        SecretKey key = (SecretKey) keyStore.getKey("AuthenticatorPlus", null);
        assertEquals(generated, key);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal("1234".getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        assertNotNull(iv);

        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS7Padding");
        decrypt.init(Cipher.DECRYPT_MODE, keyStore.getKey("AuthenticatorPlus", null), new IvParameterSpec(iv));
        assertEquals("1234", new String(decrypt.doFinal(encrypted), StandardCharsets.UTF_8));

        keyStore.deleteEntry("AuthenticatorPlus");
        assertFalse(keyStore.containsAlias("AuthenticatorPlus"));
    }

    @Test
    public void rsaPairFromKeyPairGeneratorSpecIsStoredWithItsCertificate() throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null)).setAlias("AuthetnticatorPlus")
                .setSubject(new X500Principal("CN=AuthetnticatorPlus, OU=com.fenvovo.authenticatorplus"))
                .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        KeyPair pair = generator.generateKeyPair();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("AuthetnticatorPlus", null);
        PublicKey publicKey = entry.getCertificate().getPublicKey();
        assertEquals(pair.getPublic(), publicKey);
        assertEquals(publicKey, keyStore.getCertificate("AuthetnticatorPlus").getPublicKey());
        assertEquals(2048, ((RSAPublicKey) publicKey).getModulus().bitLength());

        // Raw RSA over the stored pair: public key encrypts, private key decrypts.
        byte[] block = new byte[256];
        block[255] = 42;
        Cipher encrypt = Cipher.getInstance("RSA/ECB/NoPadding");
        encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = encrypt.doFinal(block);
        Cipher decrypt = Cipher.getInstance("RSA/ECB/NoPadding");
        decrypt.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey("AuthetnticatorPlus", null));
        assertArrayEquals(block, decrypt.doFinal(encrypted));
    }
}
