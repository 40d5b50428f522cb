/*
 * Fills the four view fields of the adapter's row holder from one row view and clears them again.
 * bind creates a HolderBinding, whose constructor looks up the logo, name, check box and category
 * label by id, each one required and cast to its widget type. unbind nulls all four fields and
 * then its target, so a second unbind throws instead of running twice.
 */
package com.fenvovo.authenticatorplus;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CategoryEditActivity$MyAdapter$ViewHolder$$ViewBinder<T extends CategoryEditActivity.MyAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new HolderBinding<>(target, finder, source);
  }

  protected static class HolderBinding<T extends CategoryEditActivity.MyAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected HolderBinding(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup must find its view, so a row layout missing one of these ids fails here.
      target.logo = finder.findRequiredViewAsType(source, R.id.category_edit_image, "field 'logo'", ImageView.class);
      target.name = finder.findRequiredViewAsType(source, R.id.category_edit_name, "field 'name'", TextView.class);
      target.checkBox = finder.findRequiredViewAsType(source, R.id.category_edit_check, "field 'checkBox'", CheckBox.class);
      target.currentCategory = finder.findRequiredViewAsType(source, R.id.category_edit_category, "field 'currentCategory'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.logo = null;
      target.name = null;
      target.checkBox = null;
      target.currentCategory = null;

      this.target = null;
    }
  }
}
