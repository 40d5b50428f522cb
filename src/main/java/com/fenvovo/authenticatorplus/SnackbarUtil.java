package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.e.a.h;
import com.github.clans.fab.FloatingActionMenu;
import com.fenvovo.authenticatorplus.d.ToggleState;

public final class SnackbarUtil {

  /**
   * True while the sync-error snackbar is up. showMessage and showMessageAboveFab skip their
   * messages meanwhile; errors are never skipped.
   */
  private static boolean snackbarShowing = false;

  public static void showError(final Activity activity, final int errorRes) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        h.a(com.e.a.f_2.a((Context) activity)
            .b(activity.getResources().getColor(R.color.colorAccentRed))
            .a(errorRes));
      }
    });
  }

  public static void showErrorAboveFab(final Activity activity, final int errorRes,
      final FloatingActionMenu fab) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The FAB must sit in a FrameLayout, or this cast throws.
        final FrameLayout.LayoutParams layoutParams =
            (FrameLayout.LayoutParams) fab.getLayoutParams();
        h.a(com.e.a.f_2.a((Context) activity)
            .b(activity.getResources().getColor(R.color.colorAccentRed))
            .a(errorRes)
            .a(createFabMarginCallback(layoutParams, fab, activity)));
      }
    });
  }

  public static void showMessage(final Activity activity, final int errorRes) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!snackbarShowing) {
          h.a(com.e.a.f_2.a((Context) activity)
              .a(errorRes));
        }
      }
    });
  }

  /**
   * Neither this method nor showInfo posts to the UI thread, so callers must already be on it. The
   * snackbar is indefinite and multi-line, and stays until it is dismissed or its action is
   * pressed.
   */
  public static void showSyncError(final Activity activity, final int errorRes) {

    h.a(com.e.a.f_2.a((Context) activity)
        .a(com.e.a.a.a_2.MULTI_LINE)
        .a(R.string.google_drive_error_sync_message_failed)
        .a(com.e.a.f_2.a_2.LENGTH_INDEFINITE)
        .c(R.string.google_drive_error_sync_button)
        .d(Color.YELLOW)
        .a(true)
        .a(new com.e.a.c.d_2() {

          @Override public void a(com.e.a.f_2 snackbar) {
            snackbarShowing = false;
          }

          @Override public void b(com.e.a.f_2 snackbar) {
            // Both callbacks clear the flag. Only this one also posts ToggleState(true) on the
            // event bus.
            snackbarShowing = false;
            EventBusHolder.getBus().a(new ToggleState(true));
          }
        })
        .a(new com.e.a.c.a_2() {
          @Override
          public void a(com.e.a.f_2 snackbar) {
            // The action dismisses the snackbar itself and clears the flag.
            snackbar.b();
            snackbarShowing = false;
          }
        }));

    // Set after showing; the callbacks above reset it.
    snackbarShowing = true;
  }

  public static void showInfo(Activity activity, int errorRes) {
    h.a(com.e.a.f_2.a((Context) activity)
        .a(errorRes));
  }

  public static void showMessageAboveFab(final Activity activity, final int errorRes,
      final FloatingActionMenu fab) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!snackbarShowing) {
          final FrameLayout.LayoutParams layoutParams =
              (FrameLayout.LayoutParams) fab.getLayoutParams();
          h.a(com.e.a.f_2.a((Context) activity)
              .a(errorRes)
              .a(createFabMarginCallback(layoutParams, fab, activity)));
        }
      }
    });
  }

  private static com.e.a.c.d_2 createFabMarginCallback(
      final FrameLayout.LayoutParams layoutParams,
      final FloatingActionMenu fab, final Activity activity) {

    // While the snackbar is shown, the FAB's bottom margin equals the snackbar height. The other
    // callback restores fab_bottom_margin. The same layout params object is changed in place.
    return new com.e.a.c.d_2() {
      @Override public void b(com.e.a.f_2 snackbar) {
        layoutParams.bottomMargin = activity.getResources()
            .getDimensionPixelSize(R.dimen.fab_bottom_margin);
        fab.setLayoutParams(layoutParams);
      }

      @Override public void c(com.e.a.f_2 snackbar) {
        layoutParams.bottomMargin = snackbar.getHeight();
        fab.setLayoutParams(layoutParams);
      }
    };
  }

  public static void showStringRes(final Activity activity, final int messageRes) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Resolves the string on the UI thread. Because showText is then called from that thread,
        // it runs at once.
        showText(activity, activity.getString(messageRes));
      }
    });
  }

  public static void showText(final Activity activity, final String message) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        h.a(com.e.a.f_2.a((Context) activity)
            .a(message));
      }
    });
  }
}
