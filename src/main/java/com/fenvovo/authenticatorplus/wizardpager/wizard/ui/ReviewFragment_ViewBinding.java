/*
 * Binds a review wizard page. It sets the fragment's SmoothProgressBar field and attaches
 * debounced click listeners that call playVideo, whatIs2Step and where. All four views are
 * required, and the bar must really be a SmoothProgressBar, or construction throws. unbind nulls
 * the bar field and detaches the three listeners. The saved view references are then dropped, and
 * a second call throws.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvovo.authenticatorplus.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class ReviewFragment_ViewBinding implements Unbinder {
  private ReviewFragment target;

  private android.view.View playDemoView;
  private android.view.View helpView;
  private android.view.View whereView;

  public ReviewFragment_ViewBinding(final ReviewFragment target, View source) {
    this.target = target;

    View view;
    // The bar is the only view written into the fragment, so the fragment can drive it directly;
    // the three click targets are kept here only for unbinding.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.welcome_fragment_review_progress, "field 'progressBar'", SmoothProgressBar.class);
    view = Utils.findRequiredView(source, R.id.welcome_fragment_review_play_demo, "method 'playVideo'");
    playDemoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.playVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.welcome_fragment_review_help, "method 'whatIs2Step'");
    helpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.whatIs2Step();
      }
    });
    view = Utils.findRequiredView(source, R.id.welcome_fragment_review_where, "method 'where'");
    whereView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.where();
      }
    });
  }

  @Override
  public void unbind() {
    // target is copied to a local before the field is nulled, because the copy is still needed to
    // clear progressBar below.
    ReviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;

    // Each listener is removed before its reference is dropped; afterwards the views no longer
    // call into the unbound fragment.
    playDemoView.setOnClickListener(null);
    playDemoView = null;
    helpView.setOnClickListener(null);
    helpView = null;
    whereView.setOnClickListener(null);
    whereView = null;
  }
}
