/*
 * Wires ReviewFragment's views: it assigns the progress bar field and connects the demo, help and
 * where views to playVideo, whatIs2Step and where. Each bind call returns a binding that keeps the
 * target and the three clickable views until unbind reverses all of it.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.fenvovo.authenticatorplus.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class ReviewFragment$$ViewBinder<T extends ReviewFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new ReviewFragment$$ViewBinder.ReviewBinding<>(target, finder, source);
  }

  protected static class ReviewBinding<T extends ReviewFragment> implements Unbinder {
    protected T target;

    private View playDemoView;

    private View helpView;

    private View whereView;

    protected ReviewBinding(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // findRequiredViewAsType also requires the view to be a SmoothProgressBar; a missing or
      // differently typed view fails with the quoted description. The field is assigned directly,
      // so it must be reachable from this package.
      target.progressBar = finder.findRequiredViewAsType(source, R.id.welcome_fragment_review_progress, "field 'progressBar'", SmoothProgressBar.class);
      view = finder.findRequiredView(source, R.id.welcome_fragment_review_play_demo, "method 'playVideo'");
      playDemoView = view;
      // The debouncing listener drops repeated fast taps, so a quick double tap does not start the
      // action twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.playVideo();
        }
      });
      view = finder.findRequiredView(source, R.id.welcome_fragment_review_help, "method 'whatIs2Step'");
      helpView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.whatIs2Step();
        }
      });
      view = finder.findRequiredView(source, R.id.welcome_fragment_review_where, "method 'where'");
      whereView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.where();
        }
      });
    }

    @Override
    public void unbind() {
      // After this method only nulled fields remain, so a second call hits the null target and
      // throws.
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // From here on the fragment's progressBar is null until the next bind.
      target.progressBar = null;

      playDemoView.setOnClickListener(null);
      playDemoView = null;
      helpView.setOnClickListener(null);
      helpView = null;
      whereView.setOnClickListener(null);
      whereView = null;

      this.target = null;
    }
  }
}
