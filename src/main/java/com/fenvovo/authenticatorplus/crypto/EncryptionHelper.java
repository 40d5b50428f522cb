/*
 * Keeps one secret string protected by a user password. The text is encrypted with a
 * PBKDF2-derived AES-CBC key and stored as three Preferences entries (hex salt, hex IV and Base64
 * ciphertext), which decrypt reads back with the entered pin. Before checking that
 * AES/CBC/PKCS5Padding is available, the Google Play services ProviderInstaller may be asked to
 * update the security provider. The public static password and plainText fields hold the latest
 * credentials: setCredentials, the encrypt routines and the decrypt routines write them, and
 * hasCredentials reads them. A separate pair of methods works with an RSA key pair held in the
 * Android keystore under a fixed alias.
 */
package com.fenvovo.authenticatorplus.crypto;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.activity.AccountStore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class EncryptionHelper {
    /**
     * Evaluated once at class load and true on API 18 and above; it picks the branch in decrypt
     * and encryptAndStore.
     */
    private static final boolean keyStoreSupported = Build.VERSION.SDK_INT >= 18;
    /**
     * Preference keys for the ciphertext, salt and IV; the encrypt routines write all three, and
     * the decrypt routines require all three to be non-empty.
     */
    private static final String CIPHER_SETTING = "CIPHER";
    private static final String SEED_SETTING = "SEED";
    private static final String IV_SETTING = "IV";

    public static String password;
    public static String plainText;
    /**
     * Used as a byte count for the random salt (256 bytes), unlike the bit count that CryptoUtils
     * uses for the key.
     */
    private static final int keyLength = 256;

    public static void setCredentials(String pwd, String plain) {
        EncryptionHelper.plainText = plain;
        EncryptionHelper.password = pwd;
    }

    /**
     * Requires both fields to pass AppUtils.isNotEmpty and AccountStore.getInstance() to be
     * non-null.
     */
    public static boolean hasCredentials() {
        return (AppUtils.isNotEmpty(plainText) && AppUtils.isNotEmpty(password) && AccountStore.getInstance() != null);
    }

    /**
     * Returns null for a null or empty pin without reading storage. Otherwise it installs the
     * provider on first run, installs it again and rechecks if the AES transformation is not
     * found, and then decrypts. Both decrypt routines run identical steps on the same entries, so
     * the branch affects only which method runs.
     */
    public static String decrypt(Context context, String pin) {
        if (TextUtils.isEmpty(pin)) {
            return null;
        } else {
            if (Preferences.isFirstRun(context)) {
                ensureProviderInstalled(context);
            }

            boolean algorithmIsSupported = CryptoUtils.isAlgorithmSupported("AES/CBC/PKCS5Padding");

            if (algorithmIsSupported == false) {
                ensureProviderInstalled(context);
                algorithmIsSupported = CryptoUtils.isAlgorithmSupported("AES/CBC/PKCS5Padding");
            }

            if (algorithmIsSupported) {
                return keyStoreSupported ? decryptStoredValue(context, pin) : decryptStoredSecret(context, pin);
            } else {

                return decryptStoredValue(context, pin);
            }
        }
    }

    /**
     * Runs the provider update synchronously. A repairable error is logged and shown as a
     * notification, unavailable Play services is only logged, and the caller continues either way.
     */
    private static void ensureProviderInstalled(Context context) {
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            timber.log.Timber.d(e, "Playservice ProviderInstaller failed");
            GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(), context);
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            timber.log.Timber.d(e, "Playservice ProviderInstaller failed");
        }
    }

    /**
     * Requests that the provider be installed; on a user-resolvable failure an error notification is shown.
     */
    public static void installProviderAsync(final Context context) {


        com.google.android.gms.security.ProviderInstaller.installIfNeededAsync(context, new com.google.android.gms.security.ProviderInstaller.ProviderInstallListener() {
            

            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(final int errorCode, Intent intent) {

                if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {

                    com.google.android.gms.common.GoogleApiAvailability.getInstance().showErrorNotification(context, errorCode);
                }

              
            }
        });
    }

    /**
     * Returns null unless the salt, IV and ciphertext entries are all non-empty. plainText is
     * cleared first, so a failed attempt leaves no plain text in memory. The key is re-derived
     * from the pin and the stored hex salt, the outer Base64 is stripped, and decryptAes does the
     * rest. password is set whenever no checked exception occurs, even when decryptAes returns
     * null for a wrong pin, so judge success by the returned text.
     */
    private static String decryptStoredValue(Context context, String password) {
        String seed = Preferences.getStoredValue(context, SEED_SETTING);
        String iv = Preferences.getStoredValue(context, IV_SETTING);
        String cipher = Preferences.getStoredValue(context, CIPHER_SETTING);

        if (!TextUtils.isEmpty(cipher) && !TextUtils.isEmpty(seed) && !TextUtils.isEmpty(iv)) {
            try {
                plainText = null;
                Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] seed2 = Hex.decodeHex(seed.toCharArray());
                byte[] iv2 = Hex.decodeHex(iv.toCharArray());
                byte[] cipher2Bytes = Base64.decodeBase64(cipher.getBytes("UTF-8"));

                SecretKey key = CryptoUtils.deriveAesKey(password.toCharArray(), seed2);
                plainText = CryptoUtils.decryptAes(cipher2Bytes, iv2, key, cipher2);
                EncryptionHelper.password = password;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }

            return plainText;
        } else {
            return null;
        }
    }

    /**
     * Same steps and entries as decryptStoredValue; because it is public, it can be called without
     * the provider checks in decrypt.
     */
    public static String decryptStoredSecret(Context context, String password) {
        String seed = Preferences.getStoredValue(context, SEED_SETTING);
        String iv = Preferences.getStoredValue(context, IV_SETTING);
        String cipher = Preferences.getStoredValue(context, CIPHER_SETTING);

        if (!TextUtils.isEmpty(cipher) && !TextUtils.isEmpty(seed) && !TextUtils.isEmpty(iv)) {
            try {
                plainText = null;
                Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] seed2 = Hex.decodeHex(seed.toCharArray());
                byte[] iv2 = Hex.decodeHex(iv.toCharArray());
                byte[] cipher2Bytes = Base64.decodeBase64(cipher.getBytes("UTF-8"));

                SecretKey key = CryptoUtils.deriveAesKey(password.toCharArray(), seed2);
                plainText = CryptoUtils.decryptAes(cipher2Bytes, iv2, key, cipher2);
                EncryptionHelper.password = password;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }

            return plainText;
        } else {
            return null;
        }
    }

    /**
     * Returns null when either argument is null or empty. Otherwise it always runs the provider
     * update first and then picks an encrypt routine; both write the same three entries in the
     * same format, so decrypt can read them whichever one ran.
     */
    public static String encryptAndStore(Context context, String plainText, String password) {
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(plainText)) {
            ensureProviderInstalled(context);
            boolean algorithmIsSupported = CryptoUtils.isAlgorithmSupported("AES/CBC/PKCS5Padding");

            if (algorithmIsSupported) {
                return keyStoreSupported ? encryptAndSaveLegacy(context, plainText, password) : encryptAndSave(context, plainText, password);
            } else {
                return encryptAndSaveLegacy(context, plainText, password);
            }
        } else {
            return null;
        }
    }

    /**
     * Sets the static credentials before encrypting, so they hold the new values even if an
     * exception follows. A fresh 256-byte salt and a block-size IV (16 bytes for AES) are drawn,
     * and the salt is stored as 512 hex characters and the IV as 32. The Base64 ciphertext text is
     * both stored and returned, and caught exceptions give null.
     */
    private static String encryptAndSaveLegacy(Context context, String plainText, String password) {
        EncryptionHelper.plainText = plainText;
        EncryptionHelper.password = password;

        try {
            byte[] cipherBytes = null;
            byte[] seed = new SecureRandom().generateSeed(keyLength);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] iv = CryptoUtils.randomBytes(cipher.getBlockSize());

            SecretKey key = CryptoUtils.deriveAesKey(password.toCharArray(), seed);

            cipherBytes = CryptoUtils.encryptAes(plainText.getBytes("UTF-8"), iv, key, cipher);

            // All three entries are rewritten together, because the stored salt and IV must be the
            // ones that produced the stored ciphertext.
            Preferences.setStoredValue(context, SEED_SETTING, new String(Hex.encodeHex(seed)));
            Preferences.setStoredValue(context, CIPHER_SETTING, new String(cipherBytes, "UTF-8"));
            Preferences.setStoredValue(context, IV_SETTING, new String(Hex.encodeHex(iv)));

            return new String(cipherBytes, "UTF-8");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same steps and stored format as encryptAndSaveLegacy.
     */
    public static String encryptAndSave(Context context, String plainText, String password) {
        EncryptionHelper.password = password;
        EncryptionHelper.plainText = plainText;

        try {
            byte[] cipherBytes = null;
            byte[] seed = new SecureRandom().generateSeed(keyLength);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] iv = CryptoUtils.randomBytes(cipher.getBlockSize());

            SecretKey key = CryptoUtils.deriveAesKey(password.toCharArray(), seed);

            cipherBytes = CryptoUtils.encryptAes(plainText.getBytes("UTF-8"), iv, key, cipher);

            Preferences.setStoredValue(context, SEED_SETTING, new String(Hex.encodeHex(seed)));
            Preferences.setStoredValue(context, CIPHER_SETTING, new String(cipherBytes, "UTF-8"));
            Preferences.setStoredValue(context, IV_SETTING, new String(Hex.encodeHex(iv)));

            return new String(cipherBytes, "UTF-8");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Generates an RSA pair under the fixed alias on every call, then returns encryptString's
     * Base64 OAEP output for plainText. Checked failures and IllegalStateException print a stack
     * trace and return null, while a CryptoException is rethrown as a new one carrying the
     * original's toString text.
     */
    public static String encryptWithFixedKey(Context context, String plainText) throws Crypto.CryptoException {
        try {
            CryptoUtils.generateRsaKeyPair(context, "AuthetnticatorPlus");
            return CryptoUtils.encryptString(plainText, "AuthetnticatorPlus");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            e.printStackTrace();
            return null;
        } catch (Crypto.CryptoException e) {
            throw new Crypto.CryptoException(e.toString());
        }
    }

    /**
     * Decrypts text from encryptWithFixedKey under the same alias without generating a pair, so it
     * depends on what the alias already holds. Padding, encoding and state errors return null, and
     * CryptoException reaches the caller.
     */
    public static String decryptWithFixedKey(Context context, String item) throws Crypto.CryptoException {
        try {
            return CryptoUtils.decryptString(item, "AuthetnticatorPlus");
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }
}
