/*
 * Binds UpgradeActivity's three buttons to its onGooglePlay, onAmazon and contactUs methods
 * through ButterKnife, using debouncing click listeners. The returned unbinder holds the views so
 * unbind can detach the listeners and release both the views and the target.
 */
package com.fenvovo.authenticatorplus;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class UpgradeActivity$$ViewBinder<T extends UpgradeActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new UpgradeActivityUnbinder<>(target, finder, source);
  }

  protected static class UpgradeActivityUnbinder<T extends UpgradeActivity> implements Unbinder {
    protected T target;

    private View playButton;
    private View amazonButton;
    private View contactButton;

    /**
     * findRequiredView fails when a view is missing; the quoted method name goes into its error
     * message.
     */
    protected UpgradeActivityUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      view = finder.findRequiredView(source, R.id.upgrade_buy_play, "method 'onGooglePlay'");
      this.playButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onGooglePlay();
        }
      });
      view = finder.findRequiredView(source, R.id.upgrade_buy_amazon, "method 'onAmazon'");
      this.amazonButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onAmazon();
        }
      });
      view = finder.findRequiredView(source, R.id.upgrade_contact, "method 'contactUs'");
      this.contactButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.contactUs();
        }
      });
    }

    @Override
    public void unbind() {
      // A second unbind throws, because the target is cleared at the end of the first call.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

      this.playButton.setOnClickListener(null);
      this.playButton = null;
      this.amazonButton.setOnClickListener(null);
      this.amazonButton = null;
      this.contactButton.setOnClickListener(null);
      this.contactButton = null;

      this.target = null;
    }
  }
}
