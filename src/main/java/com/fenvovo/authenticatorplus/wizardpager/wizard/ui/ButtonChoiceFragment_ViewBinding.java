/*
 * Connects two welcome-screen views to a wizard fragment's onNewUser and onOldUser handlers with
 * debounced click listeners. The views must exist in the source tree or binding throws. The
 * fragment gets no view fields, so unbind only detaches the listeners. A second unbind throws.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvovo.authenticatorplus.R;

public class ButtonChoiceFragment_ViewBinding implements Unbinder {
  private ButtonChoiceFragment target;

  /**
   * These references are held only so unbind can remove the listeners; the fragment never sees
   * these views.
   */
  private android.view.View newUserView;
  private android.view.View oldUserView;

  public ButtonChoiceFragment_ViewBinding(final ButtonChoiceFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.welcome_fragment_new_user, "method 'onNewUser'");
    newUserView = view;
    // ButterKnife's debouncing listener ignores a click that arrives before clicks are re-enabled
    // on the main thread, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNewUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.welcome_fragment_old_user, "method 'onOldUser'");
    oldUserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOldUser();
      }
    });
  }

  @Override
  public void unbind() {
    // No local copy of target is needed, because no fragment fields are cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    newUserView.setOnClickListener(null);
    newUserView = null;
    oldUserView.setOnClickListener(null);
    oldUserView = null;
  }
}
