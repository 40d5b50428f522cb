package com.fenvovo.authenticatorplus.finger;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenvovo.authenticatorplus.R;

/**
 * Dialog that asks for a fingerprint. While it is shown the sensor listens with the given
 * CryptoObject; the outcome goes to the listener and the dialog closes after a success or an error.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

  /**
   * Why the fingerprint is asked for: to unlock, to set the key up again after the enrolled
   * fingerprints or the lock screen changed, or to turn fingerprint unlock on.
   */
  public enum Stage {
    FINGERPRINT,
    NEW_FINGERPRINT_ENROLLED,
    FINGERPRINT_SETUP
  }

  @BindView(R.id.fingerprint_status)
  TextView mFingerprintStatus;

  @BindView(R.id.fingerprint_icon)
  ImageView mFingerprintIcon;

  private Stage stage = Stage.FINGERPRINT;
  private FingerprintManager.CryptoObject cryptoObject;
  private FingerprintUiCallback.FingerprintUiListener listener;
  private FingerprintUiCallback uiCallback;
  private Unbinder unbinder;

  public FingerprintAuthenticationDialogFragment() {
  }

  public void setListener(FingerprintUiCallback.FingerprintUiListener listener) {
    this.listener = listener;
  }

  public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }

  public void setStage(Stage stage) {
    this.stage = stage;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle(R.string.fingerprint_dialog_title);
    View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
    unbinder = ButterKnife.bind(this, view);

    final TextView description = (TextView) view.findViewById(R.id.fingerprint_description);
    switch (stage) {
      case NEW_FINGERPRINT_ENROLLED:
        description.setText(R.string.fingerprint_new_enrolled_description);
        break;
      case FINGERPRINT_SETUP:
        description.setText(R.string.fingerprint_setup_description);
        break;
      default:
        description.setText(R.string.fingerprint_description);
        break;
    }

    view.findViewById(R.id.fingerprint_cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A dialog the system re-created after a configuration change has no cipher or listener;
    // the activity shows a new one.
    if (cryptoObject == null || listener == null) {
      dismissAllowingStateLoss();
      return;
    }
    FingerprintManager fingerprintManager =
        (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
    uiCallback = new FingerprintUiCallback.FingerprintUiCallbackFactory(fingerprintManager)
        .create(mFingerprintIcon, mFingerprintStatus, new FingerprintUiCallback.FingerprintUiListener() {
          @Override
          public void onFingerprintSuccess() {
            listener.onFingerprintSuccess();
            close();
          }

          @Override
          public void onFingerprintReset() {
            listener.onFingerprintReset();
            close();
          }

          @Override
          public void onFingerprintFailed() {
            listener.onFingerprintFailed();
          }
        });
    uiCallback.startListening(cryptoObject);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (uiCallback != null) {
      uiCallback.cancelListening();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (unbinder != null) {
      unbinder.unbind();
      unbinder = null;
    }
  }

  /**
   * The outcome arrives after a delay, when the dialog may already be gone.
   */
  private void close() {
    if (isAdded()) {
      dismissAllowingStateLoss();
    }
  }
}
