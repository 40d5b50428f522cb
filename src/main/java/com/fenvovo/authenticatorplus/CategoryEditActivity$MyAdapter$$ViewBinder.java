/*
 * Connects the adapter's check box to its checked method. bind creates an AdapterBinding, which
 * finds the required check view, keeps it, and registers a listener that forwards each new checked
 * state to the target. unbind removes that listener and drops both references, and it throws if
 * called twice.
 */
package com.fenvovo.authenticatorplus;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CategoryEditActivity$MyAdapter$$ViewBinder<T extends CategoryEditActivity.MyAdapter> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new AdapterBinding<>(target, finder, source);
  }

  protected static class AdapterBinding<T extends CategoryEditActivity.MyAdapter> implements Unbinder {
    protected T target;

    private View checkBoxView;

    protected AdapterBinding(T target, Finder finder, Object source) {
      this.target = target;

      // The view is kept in a field because unbind needs it to detach the listener.
      checkBoxView = finder.findRequiredView(source, R.id.category_edit_check, "method 'checked'");
      ((CompoundButton) checkBoxView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          target.checked(isChecked);
        }
      });
    }

    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      ((CompoundButton) checkBoxView).setOnCheckedChangeListener(null);
      checkBoxView = null;

      this.target = null;
    }
  }
}
