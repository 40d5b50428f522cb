/*
 * Adapts FingerprintManager's authentication callbacks to a small UI, showing status in an icon
 * and hint text and forwarding outcomes to a FingerprintUiListener. startListening begins a scan
 * with a new cancellation signal. cancelListening ends it and sets the cancelled flag, so the
 * error callback that follows is treated as a deliberate stop. Instances come only from the nested
 * factory, which supplies the FingerprintManager.
 */
package com.fenvovo.authenticatorplus.finger;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiCallback extends FingerprintManager.AuthenticationCallback {
  private final FingerprintManager fingerprintManager;
  private final ImageView iconView;
  private final TextView hintView;
  private final FingerprintUiListener callback;

  private CancellationSignal cancellationSignal;
  /**
   * True from cancelListening until the next startListening; decides how onAuthenticationError
   * reports.
   */
  boolean cancelled;

  private FingerprintUiCallback(FingerprintManager fingerprintManager,
                                ImageView icon,
                                TextView hint,
                                FingerprintUiListener callback) {
    this.fingerprintManager = fingerprintManager;
    this.iconView = icon;
    this.hintView = hint;
    this.callback = callback;
  }

  @TargetApi(Build.VERSION_CODES.M)
  public boolean isAvailable() {
    return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void startListening(FingerprintManager.CryptoObject cryptoObject) {
    // Without hardware or enrolled fingerprints no scan starts, so no callback or listener method
    // will fire.
    if (!isAvailable()) {
      return;
    }
    cancellationSignal = new CancellationSignal();
    cancelled = false;
    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    iconView.setImageResource(R.drawable.ic_fp_40px);
  }

  public void cancelListening() {
    if (cancellationSignal != null) {
      cancelled = true;
      cancellationSignal.cancel();
      cancellationSignal = null;
    }
  }

  @Override
  public void onAuthenticationError(int errMsgId, final CharSequence errString) {
    // A system-side error shows its text, then tells the listener after 1600 ms, the same delay as
    // the hint reset. A self-cancel reports failure at once and shows nothing.
    if (!cancelled) {
      showError(errString);
      iconView.postDelayed(new Runnable() {
        @Override
        public void run() {
          callback.onFingerprintReset();
        }
      }, 1600);
    } else {
      callback.onFingerprintFailed();
    }
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    // Help and unrecognised-finger messages leave the scan running; only the hint changes, and it
    // reverts after 1600 ms.
    showError(helpString);
  }

  @Override
  public void onAuthenticationFailed() {
    showError(iconView.getResources().getString(
      R.string.fingerprint_not_recognized));
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    // Removing the pending reset stops it from overwriting the success text. The listener is
    // called 200 ms later, so the success state is visible first.
    hintView.removeCallbacks(resetHintRunnable);
    iconView.setImageResource(R.drawable.ic_fingerprint_success);
    hintView.setTextColor(hintView.getResources().getColor(R.color.success_color, null));
    hintView.setText(
      hintView.getResources().getString(R.string.fingerprint_success));
    iconView.postDelayed(new Runnable() {
      @Override
      public void run() {
        callback.onFingerprintSuccess();
      }
    }, 200);
  }


  private void showError(CharSequence error) {
    iconView.setImageResource(R.drawable.ic_fingerprint_error);
    hintView.setText(error);
    hintView.setTextColor(hintView.getResources().getColor(R.color.warning_color, null));
    // Removing any pending reset first makes each new error restart the 1600 ms window rather than
    // stack resets.
    hintView.removeCallbacks(resetHintRunnable);
    hintView.postDelayed(resetHintRunnable, 1600);
  }

  Runnable resetHintRunnable = new Runnable() {
    @Override
    public void run() {
      hintView.setTextColor(hintView.getResources().getColor(R.color.hint_color, null));
      hintView.setText(
        hintView.getResources().getString(R.string.fingerprint_hint));
      iconView.setImageResource(R.drawable.ic_fp_40px);
    }
  };

  public interface FingerprintUiListener {
    void onFingerprintSuccess();

    void onFingerprintReset();

    void onFingerprintFailed();
  }

  public static class FingerprintUiCallbackFactory {
    private final FingerprintManager fingerprintManager;

    public FingerprintUiCallbackFactory(FingerprintManager fingerprintManager) {
      this.fingerprintManager = fingerprintManager;
    }

    /**
     * Callers supply only the views and listener; the manager comes from the factory.
     */
    public FingerprintUiCallback create(ImageView icon, TextView hint, FingerprintUiListener callback) {
      return new FingerprintUiCallback(fingerprintManager, icon, hint, callback);
    }
  }

}
