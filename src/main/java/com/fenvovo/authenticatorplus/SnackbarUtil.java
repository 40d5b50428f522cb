/*
 * Shows Snackbar messages for an activity, mostly by posting to its UI thread. The static
 * snackbarShowing flag is raised by showSyncError and cleared by that snackbar's dismiss and
 * action callbacks. While the flag is up, showMessage and showMessageAboveFab skip their message,
 * so a pending sync error is not replaced. The FAB variants attach a listener that lifts the
 * floating action menu above the snackbar while it is shown.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.nispok.snackbar.SnackbarManager;
import com.github.clans.fab.FloatingActionMenu;
import com.fenvovo.authenticatorplus.d.ToggleState;

public final class SnackbarUtil {

  /**
   * True only between showSyncError and the dismissal or action click of that snackbar.
   */
  private static boolean snackbarShowing = false;

  public static void showError(final Activity activity, final int errorRes) {

    // Posting through runOnUiThread lets callers invoke this from a background thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
            .color(activity.getResources().getColor(R.color.colorAccentRed))
            .text(errorRes));
      }
    });
  }

  public static void showErrorAboveFab(final Activity activity, final int errorRes,
      final FloatingActionMenu fab) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The cast requires the menu to sit in a FrameLayout; the same params object is later
        // changed by the margin callback.
        final FrameLayout.LayoutParams layoutParams =
            (FrameLayout.LayoutParams) fab.getLayoutParams();
        SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
            .color(activity.getResources().getColor(R.color.colorAccentRed))
            .text(errorRes)
            .eventListener(createFabMarginCallback(layoutParams, fab, activity)));
      }
    });
  }

  public static void showMessage(final Activity activity, final int messageRes) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!snackbarShowing) {
          SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
              .text(messageRes));
        }
      }
    });
  }

  public static void showSyncError(final Activity activity, final int errorRes) {

    // Unlike most methods here, this calls SnackbarManager directly on the calling thread, and the
    // snackbar stays until dismissed because its duration is indefinite.
    SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
        .type(com.nispok.snackbar.enums.SnackbarType.MULTI_LINE)
        .text(errorRes)
        .duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
        .actionLabel(R.string.google_drive_error_sync_button)
        .actionColor(Color.YELLOW)
        .dismissOnActionClicked(true)
        .eventListener(new com.nispok.snackbar.listeners.EventListenerAdapter() {

          @Override public void onDismissByReplace(com.nispok.snackbar.Snackbar snackbar) {
            snackbarShowing = false;
          }

          // A plain dismissal also posts ToggleState(true) on the event bus, while a dismissal
          // caused by another snackbar replacing this one only clears the flag.
          @Override public void onDismiss(com.nispok.snackbar.Snackbar snackbar) {
            snackbarShowing = false;
            EventBusHolder.getBus().post(new ToggleState(true));
          }
        })
        .actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
          @Override
          public void onActionClicked(com.nispok.snackbar.Snackbar snackbar) {
            snackbar.dismiss();
            snackbarShowing = false;
          }
        }));

    // Raised after the listeners are attached and show is called; from here showMessage and
    // showMessageAboveFab do nothing until a dismiss callback clears it.
    snackbarShowing = true;
  }

  public static void showInfo(Activity activity, int messageRes) {
    SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
        .text(messageRes));
  }

  public static void showMessageAboveFab(final Activity activity, final int messageRes,
      final FloatingActionMenu fab) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!snackbarShowing) {
          final FrameLayout.LayoutParams layoutParams =
              (FrameLayout.LayoutParams) fab.getLayoutParams();
          SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
              .text(messageRes)
              .eventListener(createFabMarginCallback(layoutParams, fab, activity)));
        }
      }
    });
  }

  private static com.nispok.snackbar.listeners.EventListenerAdapter createFabMarginCallback(
      final FrameLayout.LayoutParams layoutParams,
      final FloatingActionMenu fab, final Activity activity) {

    return new com.nispok.snackbar.listeners.EventListenerAdapter() {
      @Override public void onDismiss(com.nispok.snackbar.Snackbar snackbar) {
        layoutParams.bottomMargin = activity.getResources()
            .getDimensionPixelSize(R.dimen.fab_bottom_margin);
        fab.setLayoutParams(layoutParams);
      }

      @Override public void onShow(com.nispok.snackbar.Snackbar snackbar) {
        // The menu's bottom margin becomes the snackbar's height so the two don't overlap, and
        // onDismiss restores fab_bottom_margin.
        layoutParams.bottomMargin = snackbar.getHeight();
        fab.setLayoutParams(layoutParams);
      }
    };
  }

  public static void showStringRes(final Activity activity, final int messageRes) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // This already runs on the UI thread, so the runOnUiThread inside showText runs its
        // runnable right away.
        showText(activity, activity.getString(messageRes));
      }
    });
  }

  public static void showText(final Activity activity, final String message) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        SnackbarManager.show(com.nispok.snackbar.Snackbar.with(activity)
            .text(message));
      }
    });
  }
}
