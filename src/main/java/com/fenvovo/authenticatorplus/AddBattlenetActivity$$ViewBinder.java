/*
 * Connects AddBattlenetActivity to its layout. bind() returns an unbinder whose constructor finds
 * each required view by id and stores it in the activity's package-private fields. It also routes
 * battlenet_add clicks to addClicked(). unbind() clears those fields and the click listener, and a
 * second call throws because target is already null.
 */
package com.fenvovo.authenticatorplus;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class AddBattlenetActivity$$ViewBinder<T extends AddBattlenetActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new BattlenetUnbinder<>(target, finder, source);
  }

  protected static class BattlenetUnbinder<T extends AddBattlenetActivity> implements Unbinder {
    protected T target;

    /**
     * Kept only so that unbind() can remove the click listener set on it.
     */
    private View addButton;

    protected BattlenetUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.mSerial = finder.findRequiredViewAsType(source, R.id.battlenet_serial, "field 'mSerial'", TextView.class);
      target.mCode = finder.findRequiredViewAsType(source, R.id.battlenet_code, "field 'mCode'", TextView.class);
      target.indicator = finder.findRequiredViewAsType(source, R.id.battlenet_countdown_icon, "field 'indicator'", CountdownIndicator.class);
      target.userName = finder.findRequiredViewAsType(source, R.id.battlenet_username, "field 'userName'", EditText.class);
      target.helpText = finder.findRequiredViewAsType(source, R.id.battlenet_help_text, "field 'helpText'", TextView.class);
      View view;
      view = finder.findRequiredView(source, R.id.battlenet_add, "method 'addClicked'");
      addButton = view;
      // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not run
      // addClicked() twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.addClicked();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mSerial = null;
      target.mCode = null;
      target.indicator = null;
      target.userName = null;
      target.helpText = null;

      addButton.setOnClickListener(null);
      addButton = null;

      this.target = null;
    }
  }
}
