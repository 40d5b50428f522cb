/*
 * Fills a PinLock's view fields from its layout and later clears them. bind creates one
 * ViewBinding per call. Its constructor looks up each view by id and casts it to the field's type.
 * unbind nulls those same fields and drops the target, so a second unbind throws. The single PIN
 * field and its enter and delete buttons are not bound here, since PinLock finds them itself in
 * setupPinField.
 */
package com.fenvovo.authenticatorplus;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class PinLock$$ViewBinder<T extends PinLock> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new ViewBinding<>(target, finder, source);
  }

  protected static class ViewBinding<T extends PinLock> implements Unbinder {
    protected T target;

    protected ViewBinding(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup fails if the id is absent from the layout or the view has another type, and
      // the quoted text names the field in that error.
      target.digit1 = finder.findRequiredViewAsType(source, R.id.digit1, "field 'digit1'", EditText.class);
      target.digit2 = finder.findRequiredViewAsType(source, R.id.digit2, "field 'digit2'", EditText.class);
      target.digit3 = finder.findRequiredViewAsType(source, R.id.digit3, "field 'digit3'", EditText.class);
      target.digit4 = finder.findRequiredViewAsType(source, R.id.digit4, "field 'digit4'", EditText.class);
      target.titleText = finder.findRequiredViewAsType(source, R.id.pin_title, "field 'titleText'", TextView.class);
      target.newDelButton = finder.findRequiredViewAsType(source, R.id.del, "field 'newDelButton'", ImageButton.class);
      target.progressBar = finder.findRequiredViewAsType(source, R.id.pin_lock_progress, "field 'progressBar'", SmoothProgressBar.class);
      target.digitsContainer = finder.findRequiredViewAsType(source, R.id.digits_container, "field 'digitsContainer'", LinearLayout.class);
      target.dialpad = finder.findRequiredViewAsType(source, R.id.dialpad, "field 'dialpad'", TableLayout.class);
      target.failedUnlockMsg = finder.findRequiredViewAsType(source, R.id.failed_attempts, "field 'failedUnlockMsg'", TextView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // After the first unbind the target is null, so a repeated call throws instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Nulling every bound field lets the activity hold no references to views of a discarded
      // layout.
      target.digit1 = null;
      target.digit2 = null;
      target.digit3 = null;
      target.digit4 = null;
      target.titleText = null;
      target.newDelButton = null;
      target.progressBar = null;
      target.digitsContainer = null;
      target.dialpad = null;
      target.failedUnlockMsg = null;

      // Dropping the target marks this binding as cleared for the check above.
      this.target = null;
    }
  }
}
