/*
 * Binds the fingerprint dialog's status text and icon into the fragment's fields and clears them
 * again. bind wraps the fragment in a ViewBinding, which assigns both fields, and unbind nulls
 * them along with its own target reference.
 */
package com.fenvovo.authenticatorplus.finger;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.fenvovo.authenticatorplus.R;

public class FingerprintAuthenticationDialogFragment$$ViewBinder<T extends FingerprintAuthenticationDialogFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new ViewBinding<>(target, finder, source);
  }

  protected static class ViewBinding<T extends FingerprintAuthenticationDialogFragment> implements Unbinder {
    protected T target;

    protected ViewBinding(T target, Finder finder, Object source) {
      this.target = target;

      // Both views must be in the dialog layout with these types, or binding throws.
      target.mFingerprintStatus = finder.findRequiredViewAsType(source, R.id.fingerprint_status, "field 'mFingerprintStatus'", TextView.class);
      target.mFingerprintIcon = finder.findRequiredViewAsType(source, R.id.fingerprint_icon, "field 'mFingerprintIcon'", ImageView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind finds the target already nulled and throws instead of clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mFingerprintStatus = null;
      target.mFingerprintIcon = null;

      // Dropping the target keeps the binding from holding on to the fragment after unbinding.
      this.target = null;
    }
  }
}
