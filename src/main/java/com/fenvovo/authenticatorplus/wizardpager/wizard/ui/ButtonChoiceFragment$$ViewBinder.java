/*
 * Connects ButtonChoiceFragment's new-user and old-user views to its onNewUser and onOldUser
 * handlers, and undoes that wiring on unbind. Each bind call creates one binding that keeps the
 * target and both views until unbind clears the listeners and the references.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.fenvovo.authenticatorplus.R;

public class ButtonChoiceFragment$$ViewBinder<T extends ButtonChoiceFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new ButtonChoiceFragment$$ViewBinder.ButtonChoiceBinding<>(target, finder, source);
  }

  protected static class ButtonChoiceBinding<T extends ButtonChoiceFragment> implements Unbinder {
    protected T target;

    private View newUserView;

    private View oldUserView;

    protected ButtonChoiceBinding(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // findRequiredView fails when the id is missing from the source, and the description string
      // names the handler in that error. DebouncingOnClickListener drops clicks that follow each
      // other too quickly.
      view = finder.findRequiredView(source, R.id.welcome_fragment_new_user, "method 'onNewUser'");
      newUserView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onNewUser();
        }
      });
      view = finder.findRequiredView(source, R.id.welcome_fragment_old_user, "method 'onOldUser'");
      oldUserView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onOldUser();
        }
      });
    }

    @Override
    public void unbind() {
      // A null target marks a binding that is already cleared, so a second unbind throws instead
      // of touching the nulled views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      newUserView.setOnClickListener(null);
      newUserView = null;
      oldUserView.setOnClickListener(null);
      oldUserView = null;

      this.target = null;
    }
  }
}
