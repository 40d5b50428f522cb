/*
 * Static crypto helpers: PBKDF2 key derivation and AES-CBC encryption wrapped in Base64, RSA-OAEP
 * string encryption through a Crypto engine keyed by an alias string, RSA key pair creation in the
 * Android keystore, hex and Base64 conversion, and a scan of installed providers. A caller derives
 * a key with deriveAesKey from a password and a random salt, takes an IV from randomBytes, then
 * passes a Cipher to encryptAes or decryptAes, which re-initialise it on every call. The methods
 * share the static key size and one SecureRandom.
 */
package com.fenvovo.authenticatorplus.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Provider.Service;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtils {

    private static String delimiter = "]";

    /**
     * Length in bits of the derived key passed to PBEKeySpec; 256 yields a 32-byte AES key.
     */
    private static int keySize = 256;

    /**
     * A single generator shared by every randomBytes call.
     */
    private static SecureRandom random = new SecureRandom();

    public static byte[] cachedBytes = null;

    /**
     * Scans every service of every installed provider and returns true on the first whose
     * algorithm name contains algorithmName, ignoring case. So "AES" also matches a service named
     * "AESWrap", while a full transformation such as "AES/CBC/PKCS5Padding" matches only a service
     * name that contains that whole string. A null name never matches. When nothing matches, a
     * warning is logged and false is returned.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isAlgorithmSupported(String algorithmName) {

        boolean found = false;

        Provider[] providers = Security.getProviders();

        for (Provider provider : providers) {
            Set<Service> services = provider.getServices();
            for (Service service : services) {
                if (algorithmName != null) {
                    found = service.getAlgorithm().toLowerCase().contains(algorithmName.toLowerCase());
                } else {
                    found = false;
                }

                if (found) {
                    return true;
                }
            }
        }

        if (!found) {
            Log.w("Authenticator Plus", "Algorithm not Supported");
        }

        return found;
    }

    /**
     * 
     * @param password - Password to be used to generate the key
     * @param salt     - Salt (seed) to be used to generate the key
     * @return         - The generated key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static SecretKey deriveAesKey(char[] password, byte[] salt) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // Number of PBKDF2 hardening rounds to use.
        final int iterations = 1000;

        SecretKeyFactory factory = null;
        // API 19 and above request the 8bit-suffixed algorithm name, and older levels request the
        // plain PBKDF2WithHmacSHA1 name.
        if (Build.VERSION.SDK_INT >= 19) {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
        } else {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        }

        // 256-bits for AES-256, 128-bits for AES-128, etc

        SecretKey derivedKey = factory.generateSecret(new PBEKeySpec(password, salt, iterations, keySize));

        // Rewraps the raw PBKDF2 output as an AES key so that Cipher.init for AES accepts it.
        return new SecretKeySpec(derivedKey.getEncoded(), "AES");
    }

    /**
     * Zero gives an empty array, and a negative length fails when the array is created.
     */
    public static byte[] randomBytes(int length) {
        byte b[] = new byte[length];

        random.nextBytes(b);

        return b;
    }

    /**
    *
    * @param value - String to be encrypted
    * @param key - Key to be used in the encryption
    * @return encrypted data in base64 encoding.
    * @throws Crypto.CryptoException
    * @throws UnsupportedEncodingException
    * @throws org.bouncycastle.crypto.InvalidCipherTextException
    */
    public static String encryptString(String value, String key) throws Crypto.CryptoException, UnsupportedEncodingException, org.bouncycastle.crypto.InvalidCipherTextException {
        // Crypto serves as the asymmetric engine under OAEP; init below passes null parameters, so
        // any key material must come from this engine.
        Crypto rsaEngine = new Crypto(key, false);
    
        org.bouncycastle.crypto.digests.SHA1Digest hashDigest = new org.bouncycastle.crypto.digests.SHA1Digest();
        org.bouncycastle.crypto.digests.SHA1Digest mgf1HashDigest = new org.bouncycastle.crypto.digests.SHA1Digest();

        // SHA-1 is used both as the OAEP hash and inside MGF1, with no encoding parameters;
        // decryptString has to use the same settings to undo it.
        org.bouncycastle.crypto.encodings.OAEPEncoding encryptBlockCipher = new org.bouncycastle.crypto.encodings.OAEPEncoding(rsaEngine, hashDigest, mgf1HashDigest, null);
        encryptBlockCipher.init(true, null);
           
        // Do Encryption and return
        byte[] encryptTextBytes = value.getBytes("UTF-8");
        // processBlock handles one block only, so the UTF-8 bytes must fit within a single OAEP
        // block for the engine's key; longer input is not split.
        byte[] encryptedData = encryptBlockCipher.processBlock(encryptTextBytes, 0, encryptTextBytes.length);
            
        return CryptoUtils.toBase64(encryptedData);
    }

    /**
    *
    * @param value - Base64 encoded string to be decrypted
    * @param key - Key to be used during decrypt
    * @return decoded string
    * @throws Crypto.CryptoException
    * @throws UnsupportedEncodingException
    * @throws org.bouncycastle.crypto.InvalidCipherTextException
    */
    public static String decryptString(String value, String key) throws Crypto.CryptoException, UnsupportedEncodingException, org.bouncycastle.crypto.InvalidCipherTextException {
       // Mirrors encryptString with the same engine and OAEP settings, set up for decryption, so
       // only Base64 text from encryptString with the same key string round-trips.
       Crypto rsaEngine = new Crypto(key, false);
   
       org.bouncycastle.crypto.digests.SHA1Digest hashDigest = new org.bouncycastle.crypto.digests.SHA1Digest();
       org.bouncycastle.crypto.digests.SHA1Digest mgf1HashDigest = new org.bouncycastle.crypto.digests.SHA1Digest();
       org.bouncycastle.crypto.encodings.OAEPEncoding decryptBlockCipher = new org.bouncycastle.crypto.encodings.OAEPEncoding(rsaEngine, hashDigest, mgf1HashDigest, null);
       decryptBlockCipher.init(false, null);

       byte[] decryptInputBytes = fromBase64(value);
       byte[] decryptedData = decryptBlockCipher.processBlock(decryptInputBytes, 0, decryptInputBytes.length);

       return new String(decryptedData, "UTF-8");
   }

    /**
     * @param bytes - Convert byte array to String
     * @return String representation of byte array bytes in Hex format.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            // Prints each byte as two uppercase hex digits, with negative bytes treated as
            // unsigned; for example {0x0A, (byte) 0xFF} gives "0AFF".
            buff.append(String.format("%02X", b));
        }
        return buff.toString();
    }

    /**
     * 
     * @param bytes - bytes to convert
     * @return base64 encoded string
     */
    public static String toBase64(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /**
     * 
     * @param value - base64 encoded string
     * @return Plain bytes out of base64 encoded string
     */
    public static byte[] fromBase64(String value) {
        return android.util.Base64.decode(value, android.util.Base64.NO_WRAP);
    }

    /**
     * Creates an RSA pair in AndroidKeyStore under alias, with a certificate whose subject is
     * CN=alias, OU=package name, serial number 1, valid from now for 100 years. The NewApi
     * suppression silences lint for KeyPairGeneratorSpec.
     */
    @SuppressLint("NewApi")
    public static KeyPair generateRsaKeyPair(Context context, String alias)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        return gen.generateKeyPair();
    }

    /**
     * Base64-encodes the input, encrypts that text, then Base64-encodes the ciphertext. For
     * example, 5 bytes become 8 Base64 characters, PKCS5 padding pads them to 16 cipher bytes, and
     * the result is 24 Base64 bytes. Key, IV and padding errors are swallowed, and null is
     * returned.
     */
    public static byte[] encryptAes(byte[] input, byte[] iv, SecretKey secretKey, Cipher cipher) {
        byte[] cipherText = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            cipherText = Base64.encodeBase64(cipher.doFinal(Base64.encodeBase64(input)));
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
        }
        return cipherText;
    }

    /**
     * Undoes encryptAes except for the outer Base64: the input must be raw cipher bytes, which are
     * decrypted, Base64-decoded and read as UTF-8. A wrong key typically shows up as
     * BadPaddingException; every exception is caught, and the result is then null.
     */
    public static String decryptAes(byte[] input, byte[] iv, SecretKey secretKey, Cipher cipher) {
        String plainText = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            plainText = new String(Base64.decodeBase64(cipher.doFinal(input)), "UTF-8");
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException
                | BadPaddingException | UnsupportedEncodingException e) {

        } catch (Exception e) {
        }
        return plainText;
    }


}
