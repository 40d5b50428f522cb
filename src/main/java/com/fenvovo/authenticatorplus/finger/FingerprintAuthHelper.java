/*
 * Keeps one text in preferences, encrypted under a keystore key that needs fingerprint
 * authentication, and hands it back decrypted after a later scan. The public flows check the
 * platform level and canUseFingerprint, build fresh keystore, generator and cipher objects through
 * the crypto factory, initialise the cipher and give it to the dialog fragment. The fragment
 * reports the scan outcome through the FingerprintUiListener methods. The shared cipherMode field
 * then decides whether onFingerprintSuccess encrypts pendingText or decrypts the stored
 * ciphertext, and results and failures leave as events on the shared bus.
 */
package com.fenvovo.authenticatorplus.finger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.PinFormats;
import com.fenvovo.authenticatorplus.EventBusHolder;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.d.FingerprintErrorEvent;
import com.fenvovo.authenticatorplus.d.FingerprintEvent;
import com.fenvovo.authenticatorplus.d.FingerprintHelpEvent;
import com.fenvovo.authenticatorplus.d.FingerprintSuccessEvent;
import timber.log.Timber;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintAuthHelper implements FingerprintUiCallback.FingerprintUiListener {
  private Activity activity;
  FingerprintManager fingerprintManager;
  KeyguardManager keyguardManager;
  FingerprintAuthenticationDialogFragment dialogFragment;
  /**
   * Stays null until a flow calls initCrypto; setTextToEncrypt relies on that to refuse work when
   * no flow has run.
   */
  Cipher cipher;
  KeyStore keyStore;
  KeyPairGenerator keyPairGenerator;
  KeyGenerator keyGenerator;
  /**
   * ENCRYPT_MODE or DECRYPT_MODE of the flow under way. onFingerprintSuccess reads it to choose
   * its work, and prepareDecryptCipher switches it to encrypt when decryption falls back to
   * enrolment.
   */
  private int cipherMode;
  /**
   * Plain text waiting for an authorised cipher; set by encryptText or setTextToEncrypt and read
   * by encryptAndStore.
   */
  private String pendingText;
  FingerprintCryptoFactory cryptoFactory;


  public FingerprintAuthHelper(Activity activity){
    this.activity = activity;
    initManagers();
  }

  /**
   * init Fingerprint and KeyguardManager
   */
  private void initManagers(){
    // The factory and both managers are created only on M and later, so on older versions these
    // fields stay null; the flows below return early on such versions before touching them.
    if (PinFormats.isMarshmallowOrLater) {
      cryptoFactory = new FingerprintCryptoFactory(activity);
      keyguardManager = cryptoFactory.getKeyguardManager(activity);
      fingerprintManager = cryptoFactory.getFingerprintManager(activity);
    }
  }

  /**
   * init crypto and dialogfragment
   */
  private void initCrypto(){
    // Called at the start of all three flows, so each attempt works on newly obtained objects and
    // a new dialog fragment with this helper as its listener.
    keyStore = cryptoFactory.getKeyStore();
    keyGenerator = cryptoFactory.getKeyGenerator();
    cipher = cryptoFactory.getCipher(keyStore);

    dialogFragment = new FingerprintAuthenticationDialogFragment();
    dialogFragment.setListener(this);

    keyPairGenerator = cryptoFactory.getKeyPairGenerator();
  }

  /**
   * Encrypts right away with the cipher of the flow under way, which the fingerprint must have
   * authorised. Returns false, with nothing stored, when no flow has made the cipher, the text is
   * empty or encryption fails (errors are logged and reported).
   */
  public boolean setTextToEncrypt(final String text){
    pendingText = text;

    // The short-circuit keeps encryptAndStore from calling doFinal on a cipher that was never
    // created.
    return cipher != null && encryptAndStore();
  }

  public void startEncryptionSetup() throws FingerprintException {
    if(!PinFormats.isMarshmallowOrLater || !canUseFingerprint()) {
      return;
    }

    initCrypto();
    EventBusHolder.getBus().post(FingerprintErrorEvent.create());
    cipherMode = Cipher.ENCRYPT_MODE;
    // Enrolment always starts from a newly generated key under the fixed alias, so the dialog
    // opens in the NEW_FINGERPRINT_ENROLLED stage.
    createKey();
    initCipher(cipherMode);
    showFingerprintDialog(FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
  }

  @TargetApi(23)
  private void showFingerprintDialog(FingerprintAuthenticationDialogFragment.Stage stage) {
    // The CryptoObject binds the scan to this cipher; a key built with
    // setUserAuthenticationRequired is only usable through a cipher authorised this way.
    dialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
    dialogFragment.setStage(stage);
    dialogFragment.show(activity.getFragmentManager(), "myFragment");
  }


  /**
   * prepare to encrypt the text after
   * getting auth from fingerprint
   */
  public void encryptText(final String text) throws FingerprintException {
    if(!PinFormats.isMarshmallowOrLater) {
      return;
    }
    cipherMode = Cipher.ENCRYPT_MODE;

    if(!canUseFingerprint()) {
      return;
    }
    pendingText = text;
    initCrypto();
    // A key is generated on every call, and the dialog opens only when initCipher reports the
    // cipher ready.
    createKey();
    if(initCipher(cipherMode)) {
      showFingerprintDialog(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT_SETUP);
    }
  }

  /**
   * prepare to decrypt the stored text after
   * getting auth from fingerprint
   */
  public void startDecryption() throws FingerprintException {
    if(!PinFormats.isMarshmallowOrLater) {
      return;
    }
    cipherMode = Cipher.DECRYPT_MODE;

    if(!canUseFingerprint()) {
      return;
    }
    initCrypto();
    // Decryption reuses the existing key; prepareDecryptCipher decides whether it is still usable.
    prepareDecryptCipher(cipherMode);
  }

  /**
   * check permission and hardware
   *
   * @return success or failure
   */
  @TargetApi(Build.VERSION_CODES.M)
  public boolean isFingerprintAvailable() {
    //noinspection ResourceType
    return ContextCompat.checkSelfPermission(AuthenticatorApplication.getAppContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
      && PinFormats.isMarshmallowOrLater
      && fingerprintManager.isHardwareDetected();
  }


  @TargetApi(23)
  public boolean canUseFingerprint() {
    //noinspection ResourceType
    if(!PinFormats.isMarshmallowOrLater
      || ContextCompat.checkSelfPermission(AuthenticatorApplication.getAppContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }

    boolean isValid = true;
    // Both checks run even after the first fails, so every missing requirement gets logged before
    // false is returned.
    if (!keyguardManager.isKeyguardSecure()) {
      Timber.w("Secure lock screen hasn't set up.\n" + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
      isValid = false;
    }

    if (!fingerprintManager.hasEnrolledFingerprints()) {
      Timber.w("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
      isValid = false;
    }
    return isValid;
  }

  /**
   * creates a symmetric key in the Android Key Store which can only
   * be used after the user has authenticated with fingerprint.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void createKey() throws FingerprintException {
    try {
      // The Android key store is loaded with a null parameter because it takes no stream or
      // password.
      keyStore.load(null);
      // The alias must match the one initCipher reads. CBC with PKCS7 padding means decryption
      // needs the IV that encryptAndStore saves, and requiring user authentication keeps the key
      // unusable until the dialog authorises the cipher.
      keyGenerator.init(new KeyGenParameterSpec.Builder("AuthenticatorPlus",
        KeyProperties.PURPOSE_ENCRYPT |
          KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setUserAuthenticationRequired(true)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .build());
      keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException |
      InvalidAlgorithmParameterException
      | CertificateException
      | IOException exc) {
      throw new FingerprintException("createKey", exc);
    }
  }

  @TargetApi(23)
  private void prepareDecryptCipher(int mode) throws FingerprintException {
    final boolean cipherReady = initCipher(mode);
    // initCipher returns false when no IV is stored or the key was permanently invalidated. The
    // flow then turns into enrolment: an error event is posted, a new key is made, and the mode
    // becomes encrypt so the success callback encrypts instead of decrypting.
    if (cipherReady) {
      showFingerprintDialog(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
    } else {
      /**
       * The user has already setup the fingerprint
       * Now it has been changed
       */
      EventBusHolder.getBus().post(FingerprintErrorEvent.create());
      cipherMode = Cipher.ENCRYPT_MODE;
      createKey();
      initCipher(cipherMode);
      showFingerprintDialog(FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
    }
  }

  /**
   * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()} method.
   *
   * @return {@code true} if initialization is successful, {@code false} if the lock screen has
   * been disabled or reset after the key was generated, or if a fingerprint got enrolled after
   * the key was generated.
   */
  @TargetApi(23)
  private boolean initCipher(int cipherMode) throws FingerprintException {
    try {
      keyStore.load(null);
      SecretKey key = (SecretKey) keyStore.getKey("AuthenticatorPlus", null);
      // In encrypt mode the cipher gets no IV and supplies its own, which encryptAndStore reads
      // back afterwards; decryption must reuse the saved IV, so a missing one counts as not ready.
      if (cipherMode == Cipher.ENCRYPT_MODE) {
        cipher.init(cipherMode, key);
      } else {
        String ivText = Preferences.getFingerprintIv();
        if (!AppUtils.isNotEmpty(ivText)) {
          return false;
        }
        cipher.init(cipherMode,
          key,
          new IvParameterSpec(Base64.decode(ivText, Base64.DEFAULT)));
      }
      return true;
    } catch (KeyPermanentlyInvalidatedException e) {
      Timber.e(e, "Error in init");
      return false;
    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
      Timber.e(e, "Error in init");
      throw new FingerprintException("Failed to init Cipher", e);
    }
  }

  @Override
  public void onFingerprintSuccess() {
    // The success event for encryption carries a null output; only decryption passes text back.
    if (cipherMode == Cipher.ENCRYPT_MODE) {
      encryptAndStore();
      EventBusHolder.getBus().post(FingerprintSuccessEvent.builder()
        .withMode(cipherMode)
        .withOutput(null)
        .build());
    } else {
      try {
        final String output = decryptStoredText();
        EventBusHolder.getBus().post(FingerprintSuccessEvent.builder()
          .withMode(cipherMode)
          .withOutput(output)
          .build());
      } catch (FingerprintException exc) {
        Timber.e(exc, "Error in decrypt");
        // A failed decryption is reported as a help event rather than a success without output.
        EventBusHolder.getBus().post(FingerprintHelpEvent.create());
      }
    }
  }


  private boolean encryptAndStore() {

    //validate the text
    if (TextUtils.isEmpty(pendingText)) {
      Timber.d("Empty text to encrypt");
      return false;
    }

    try {
      // doFinal only works after the scan has authorised the cipher. getBytes uses the default
      // charset, matched by new String in decryptStoredText.
      byte[] encrypted = cipher.doFinal(pendingText.getBytes());
      Preferences.setFingerprintCiphertext(Base64.encodeToString(encrypted, Base64.DEFAULT));

      // The IV is saved beside the ciphertext, both Base64-encoded, because initCipher needs it to
      // rebuild the decrypting cipher.
      byte[] ivData = cipher.getIV();
      final String ivText = Base64.encodeToString(ivData, Base64.DEFAULT);
      Preferences.setFingerprintIv(ivText);
      return true;
    } catch (BadPaddingException | IllegalBlockSizeException | IllegalStateException exc) {
      Timber.e(exc, "Failed to encrypt the data with the generated key. ");
      Crashlytics.logException(exc);
      return false;
    }
  }

  /**
   * decrypt the stored text using the key
   *
   * @return  decrypted text
   */
  private String decryptStoredText() throws FingerprintException {
    try {
      final String stored = Preferences.getFingerprintCiphertext();
      Timber.d("tryDecrypt - %s", stored);


      // The Base64 flags match those used when storing. Padding or block-size failures are wrapped
      // in a FingerprintException, which onFingerprintSuccess turns into a FingerprintHelpEvent.
      byte[] decoded = Base64.decode(stored, Base64.DEFAULT);
      final byte[] data = cipher.doFinal(decoded);
      return new String(data);
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      Timber.e(e, "Failed to decrypt the data with the generated key.");
      throw new FingerprintException("Setup again", e);
    }
  }

  @Override
  public void onFingerprintReset() {
    // A sensor error (timeout, lockout, cancelled by the system) only ends this session: the key
    // and the stored text stay, and the PIN pad stays usable. Re-enrolment follows decrypt failures.
    EventBusHolder.getBus().post(new FingerprintEvent());
  }

  @Override
  public void onFingerprintFailed() {
    // Posts the same event as a reset, for scans that ended after cancelListening.
    EventBusHolder.getBus().post(new FingerprintEvent());
  }

  /**
   * Alert dialog to display open settings dialog
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void showSecuritySettingsDialog() {

    // The message chooses between a missing secure lock screen and no enrolled fingerprint, the
    // two conditions canUseFingerprint checks; the positive button opens the system security
    // settings.
    boolean enabled = keyguardManager.isKeyguardSecure();
    if (!enabled) {
      Timber.w("Secure lock screen hasn't set up.\n" + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
    }

    final int title = R.string.fingerprint_error_title;
    String desc = enabled ? activity.getString(R.string.fingerprint_not_registered) : activity.getString(R.string.fingerprint_lockscreen_notset);

    new MaterialDialog.Builder(activity)
      .title(title)
      .content(desc)
      .positiveText(R.string.fingerprint_open_security_settings)
      .negativeText(R.string.cancel)
      .callback(new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
          activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
      }).build().show();
  }
}
