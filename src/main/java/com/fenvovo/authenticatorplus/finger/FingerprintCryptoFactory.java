package com.fenvovo.authenticatorplus.finger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Supplies the system services and the "AndroidKeyStore" objects FingerprintAuthHelper works with.
 * A missing algorithm or provider is a platform fault, so it is thrown unchecked.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCryptoFactory {
  private static final String KEY_STORE = "AndroidKeyStore";

  /**
   * The services are looked up on the context each getter is given.
   */
  public FingerprintCryptoFactory(Activity activity) {
  }

  public KeyguardManager getKeyguardManager(Context context) {
    return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
  }

  public FingerprintManager getFingerprintManager(Context context) {
    return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
  }

  public KeyStore getKeyStore() {
    try {
      return KeyStore.getInstance(KEY_STORE);
    } catch (KeyStoreException e) {
      throw new RuntimeException("Failed to get an instance of KeyStore", e);
    }
  }

  public KeyGenerator getKeyGenerator() {
    try {
      return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
    }
  }

  /**
   * The transformation must match the key made in FingerprintAuthHelper.createKey: AES, CBC
   * block mode, PKCS7 padding.
   */
  public Cipher getCipher(KeyStore keyStore) {
    try {
      return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
          + KeyProperties.BLOCK_MODE_CBC + "/"
          + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException("Failed to get an instance of Cipher", e);
    }
  }

  public KeyPairGenerator getKeyPairGenerator() {
    try {
      return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
    }
  }
}
