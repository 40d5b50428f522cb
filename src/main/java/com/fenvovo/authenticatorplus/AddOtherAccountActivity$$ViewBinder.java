/*
 * Looks up the scan, manual-entry and Battle.net buttons by id and assigns them to
 * AddOtherAccountActivity's package-private fields. Unlike the Battle.net binder it attaches no
 * click listeners, because the activity sets them itself in onCreate. unbind() nulls the fields
 * and throws if the bindings were already cleared.
 */
package com.fenvovo.authenticatorplus;

import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class AddOtherAccountActivity$$ViewBinder<T extends AddOtherAccountActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new OtherAccountUnbinder<>(target, finder, source);
  }

  protected static class OtherAccountUnbinder<T extends AddOtherAccountActivity> implements Unbinder {
    protected T target;

    protected OtherAccountUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.scanButton = finder.findRequiredViewAsType(source, R.id.scan_barcode, "field 'scanButton'", Button.class);
      target.manualButton = finder.findRequiredViewAsType(source, R.id.manually_add_account, "field 'manualButton'", Button.class);
      target.battleNetButton = finder.findRequiredViewAsType(source, R.id.add_battlenet, "field 'battleNetButton'", Button.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.scanButton = null;
      target.manualButton = null;
      target.battleNetButton = null;

      this.target = null;
    }
  }
}
