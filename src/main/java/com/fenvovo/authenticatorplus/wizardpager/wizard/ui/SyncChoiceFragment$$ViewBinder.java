/*
 * Connects SyncChoiceFragment's view fields and click handlers to the views found in a given
 * source, and later undoes the connection. bind does all of the work by constructing an unbinder.
 * The constructor looks up each required view by id, casts it into the fragment's field, and
 * attaches a debounced click listener for each button or link. It also keeps those four clickable
 * views so that unbind can clear their listeners. unbind nulls every field and listener. A second
 * call to unbind throws.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.fenvovo.authenticatorplus.R;

public class SyncChoiceFragment$$ViewBinder<T extends com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SyncChoiceFragment> implements ViewBinder<T> {
  /**
   * The returned Unbinder is the only handle for undoing the bindings, so the caller must keep it.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new SyncChoiceFragmentUnbinder<>(target, finder, source);
  }

  protected static class SyncChoiceFragmentUnbinder<T extends com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SyncChoiceFragment> implements Unbinder {
    /**
     * Stays non-null until unbind, which uses it as the "still bound" flag.
     */
    protected T target;

    /**
     * The four clickable views are kept only so that unbind can remove their listeners. title and
     * desc have no listener, so they are not kept.
     */
    private View manualView;

    private View dropboxView;

    private View gdriveView;

    private View signupView;

    protected SyncChoiceFragmentUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // findRequiredView fails if the id is absent. The description string names the field and
      // method that needed the view, and it is used in that failure's message.
      view = finder.findRequiredView(source, R.id.welcome_fragment_sync_signup, "field 'signupLink' and method 'onGdriveCustomImport'");
      target.signupLink = finder.castView(view, R.id.welcome_fragment_sync_signup, "field 'signupLink'");
      signupView = view;
      // The DebouncingOnClickListener filters rapid repeated taps before forwarding to the
      // fragment method, so one tap runs onGdriveCustomImport once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onGdriveCustomImport();
        }
      });
      target.title = finder.findRequiredViewAsType(source, android.R.id.title, "field 'title'", TextView.class);
      target.desc = finder.findRequiredViewAsType(source, R.id.welcome_fragment_sync_desc, "field 'desc'", TextView.class);
      view = finder.findRequiredView(source, R.id.welcome_fragment_sync_dropbox, "field 'dropboxSync' and method 'onDropboxSync'");
      target.dropboxSync = finder.castView(view, R.id.welcome_fragment_sync_dropbox, "field 'dropboxSync'");
      dropboxView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onDropboxSync();
        }
      });
      view = finder.findRequiredView(source, R.id.welcome_fragment_sync_gdrive, "field 'gdriveSync' and method 'onGDriveSync'");
      target.gdriveSync = finder.castView(view, R.id.welcome_fragment_sync_gdrive, "field 'gdriveSync'");
      gdriveView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onGDriveSync();
        }
      });
      view = finder.findRequiredView(source, R.id.welcome_fragment_sync_manual, "field 'manualSync' and method 'onManualSync'");
      target.manualSync = finder.castView(view, R.id.welcome_fragment_sync_manual, "field 'manualSync'");
      manualView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onManualSync();
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind reaches this line with target already null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.signupLink = null;
      target.title = null;
      target.desc = null;
      target.dropboxSync = null;
      target.gdriveSync = null;
      target.manualSync = null;

      // The listeners capture target. Clearing them stops the views from calling into a fragment
      // whose fields are now null.
      signupView.setOnClickListener(null);
      signupView = null;
      dropboxView.setOnClickListener(null);
      dropboxView = null;
      gdriveView.setOnClickListener(null);
      gdriveView = null;
      manualView.setOnClickListener(null);
      manualView = null;

      this.target = null;
    }
  }
}
