/*
 * Wires CategoryEditActivity's two view fields from a view source and later clears them. bind
 * creates an ActivityBinding, whose constructor looks up the name field and the list by id. unbind
 * nulls both fields and its own target, so a second unbind throws.
 */
package com.fenvovo.authenticatorplus;

import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CategoryEditActivity$$ViewBinder<T extends CategoryEditActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ActivityBinding<>(target, finder, source);
  }

  protected static class ActivityBinding<T extends CategoryEditActivity> implements Unbinder {
    protected T target;

    protected ActivityBinding(T target, Finder finder, Object source) {
      this.target = target;

      target.categoryName = finder.findRequiredViewAsType(source, R.id.category_edit_name, "field 'categoryName'", EditText.class);
      target.list = finder.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Target is nulled at the end of unbind, so this check catches a repeated unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.categoryName = null;
      target.list = null;

      this.target = null;
    }
  }
}
