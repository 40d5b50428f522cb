/*
 * Binds WearActivity's views for Butter Knife. The constructor looks up the progress bar, pager
 * and error text in the given source and assigns them to the activity's public fields. It also
 * attaches a debounced click listener to the error text that calls onOpenInMobile. unbind nulls
 * those fields and removes the listener; because target is cleared last, a second unbind throws
 * IllegalStateException.
 */
package com.fenvovo.authenticatorplus;

import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

// Generated code from Butter Knife. Do not modify!
public class WearActivity$$ViewBinder<T extends com.fenvovo.authenticatorplus.WearActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new ViewUnbinder<>(target, finder, source);
  }

  protected static class ViewUnbinder<T extends com.fenvovo.authenticatorplus.WearActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove the click listener from the same view.
     */
    private View viewErrorMessage;

    protected ViewUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Required lookups fail when the view is absent, so the layout must contain all three ids.
      target.progress = finder.findRequiredViewAsType(source, R.id.progress, "field 'progress'", CircularProgressBar.class);
      target.viewPager = finder.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", GridViewPager.class);
      view = finder.findRequiredView(source, R.id.error_message, "field 'errorMsg' and method 'onOpenInMobile'");
      target.errorMsg = (TextView) finder.castView(view, R.id.error_message, "field 'errorMsg'");
      viewErrorMessage = view;
      // The debouncing listener drops rapid repeat clicks, so one tap triggers one open-on-phone
      // request.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clickedView) {
          target.onOpenInMobile();
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      // A null target means unbind already ran.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.progress = null;
      target.viewPager = null;
      target.errorMsg = null;

      viewErrorMessage.setOnClickListener(null);
      viewErrorMessage = null;

      this.target = null;
    }
  }
}
