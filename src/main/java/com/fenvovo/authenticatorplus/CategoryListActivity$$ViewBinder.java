/*
 * Binds the category list screen's views for ButterKnife. bind returns an unbinder whose
 * constructor finds the drag-sort list and the new-category button in the source. It stores the
 * list in the activity's field, sends item clicks to itemClicked with the row position, and sends
 * button clicks to newCategory through a debouncing listener. unbind reverses this: it nulls the
 * field, removes both listeners and drops its own references. A second unbind throws
 * IllegalStateException because target is already null.
 */
package com.fenvovo.authenticatorplus;

import android.view.View;
import android.widget.AdapterView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.mobeta.android.dslv.DragSortListView;

public class CategoryListActivity$$ViewBinder<T extends CategoryListActivity> implements ViewBinder<T> {

	@Override
	public Unbinder bind(Finder finder, T target, Object source) {
		return new CategoryListViewUnbinder<>(target, finder, source);
	}

	protected static class CategoryListViewUnbinder<T extends CategoryListActivity> implements Unbinder {
		protected T target;
		private View listView;
		private View categoryNewView;

		protected CategoryListViewUnbinder(final T target, Finder finder, Object source) {
			this.target = target;

			View view;
			// The description string names the field and method that depend on this view, for the
			// error raised when the view is absent.
			view = finder.findRequiredView(source, R.id.activity_category_list, "field 'mDragSortListView' and method 'itemClicked'");
			target.mDragSortListView = (DragSortListView) finder.castView(view, R.id.activity_category_list, "field 'mDragSortListView'");
			// The raw view is kept here so unbind can still clear its listener after the
			// activity's field has been nulled.
			listView = view;
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
					// Only the position reaches the activity; the clicked row view and row id are
					// dropped.
					target.itemClicked(p2);
				}
			});

			view = finder.findRequiredView(source, R.id.category_new, "method 'newCategory'");
			categoryNewView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				public void doClick(View p0) {
					target.newCategory();
				}
			});
		}

		@Override
		public void unbind() {
			T target = this.target;
			if (target == null) {
				throw new IllegalStateException("Bindings already cleared.");
			}

			target.mDragSortListView = null;

			((AdapterView<?>) listView).setOnItemClickListener(null);
			listView = null;
			categoryNewView.setOnClickListener(null);
			categoryNewView = null;

			this.target = null;
		}
	}
}
