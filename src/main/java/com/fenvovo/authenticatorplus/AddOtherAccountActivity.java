/*
 * Offers the ways to add an account: the built-in or an external barcode scanner, manual key
 * entry, Battle.net enrollment, and an experimental group kept hidden until the user accepts a
 * disclaimer. onCreate tints each button's icon with IconTinter and wires each tap to its target
 * activity. Where the target needs a camera app or a network connection, it checks for one first.
 * Scanning finishes this screen after launching, while manual entry and Battle.net leave it on the
 * back stack.
 */
package com.fenvovo.authenticatorplus;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.ui.IconTinter;

public class AddOtherAccountActivity extends ThemedActivity {

  @BindView(R.id.scan_barcode)
  Button scanButton;
  @BindView(R.id.manually_add_account)
  Button manualButton;
  @BindView(R.id.add_battlenet)
  Button battleNetButton;
  /**
   * This group is revealed only by the dialog's positive button.
   */
  private LinearLayout experimentalGroup;

  @Override
  protected int getLayoutResId() {
    return R.layout.add_other_account;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.AddOtherAccountActivity");
    super.onCreate(savedInstanceState);
    ButterKnife.bind(this);

    IconTinter.INSTANCE.setDrawableIcon(scanButton, R.drawable.ic_photo_camera_white_24dp);
    scanButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Without an app that can capture images, a snackbar explains why and nothing is launched.
        if (AppUtils.hasImageCaptureApp(AddOtherAccountActivity.this)) {
          startScanner(true);
        } else {
          SnackbarUtil.showStringRes(AddOtherAccountActivity.this, R.string.camera_not_available);
        }
      }
    });

    IconTinter.INSTANCE.setDrawableIcon(manualButton, R.drawable.ic_keyboard_white_24dp);
    manualButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openManualEntry();
      }
    });
    IconTinter.INSTANCE.setDrawableIcon(battleNetButton, R.drawable.ic_games_black_24dp);
    battleNetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Battle.net enrollment needs the network, so the check runs here before
        // AddBattlenetActivity is even started.
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
          Intent i = new Intent(AddOtherAccountActivity.this, AddBattlenetActivity.class);
          startActivity(i);
        } else {
          Toast.makeText(AddOtherAccountActivity.this, R.string.internet_not_available_battlenet, Toast.LENGTH_LONG).show();
        }
      }
    });

    experimentalGroup = (LinearLayout) findViewById(R.id.experimental_group);
    findViewById(R.id.experimental_checkbox).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showExperimentalDialog();
      }
    });

    // On devices whose manufacturer string is exactly "Amazon" the external scan option is hidden;
    // its listener below is still attached.
    if("Amazon".equals(android.os.Build.MANUFACTURER)) {
      findViewById(R.id.external_scan).setVisibility(View.GONE);
    }

    findViewById(R.id.external_scan).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (AppUtils.hasImageCaptureApp(AddOtherAccountActivity.this)) {
          startScanner(false);
        } else {
          SnackbarUtil.showStringRes(AddOtherAccountActivity.this, R.string.camera_not_available);
        }
      }
    });

  }

  private void openManualEntry() {
    // EnterKeyActivity is opened with ACTION_VIEW and no data.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(this, EnterKeyActivity.class);
    startActivity(intent);
  }

  /**
   * internal is true from the scan button and false from external_scan, and it goes straight to
   * AuthenticatorActivity.createScanIntent; finish() keeps this menu off the back stack.
   */
  private void startScanner(boolean internal) {
    startActivity(AuthenticatorActivity.createScanIntent(this, internal));
    finish();
  }

  private void showExperimentalDialog () {
    new com.afollestad.materialdialogs.MaterialDialog
            .Builder(this)
            .title(R.string.experimental_accounts_dialog_title)
            .content(R.string.experimental_account_disclaimer)
            .positiveText(R.string.agree)
            .negativeText(R.string.disagree)
            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                // Only agreement changes anything: the group appears and the checkbox is hidden,
                // so the dialog cannot be reopened; disagreeing just closes the dialog.
                experimentalGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.experimental_checkbox).setVisibility(View.GONE);
              }
            })
            .show();

  }

  @Override
  protected void onResume() {
    // Start-trace timestamps are taken before super, as in onCreate.
    AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.AddOtherAccountActivity");
    super.onResume();
  }

  @Override
  protected void onStart() {
    AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.AddOtherAccountActivity");
    super.onStart();
  }
}
