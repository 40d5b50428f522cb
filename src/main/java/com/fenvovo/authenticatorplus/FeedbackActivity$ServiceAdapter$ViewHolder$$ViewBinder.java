/*
 * Fills ServiceAdapter's ViewHolder with its row text and image views. bind builds an unbinder
 * whose constructor looks both views up from the row in source. unbind nulls them and then its own
 * target, so a second unbind throws IllegalStateException.
 */
package com.fenvovo.authenticatorplus;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class FeedbackActivity$ServiceAdapter$ViewHolder$$ViewBinder<T extends FeedbackActivity.ServiceAdapter.ViewHolder> implements ViewBinder<T> {
    protected static class ViewHolderUnbinder<T extends FeedbackActivity.ServiceAdapter.ViewHolder> implements Unbinder {
        protected T target;

        protected ViewHolderUnbinder(
                T target, Finder finder, Object source) {
            this.target = target;

            // Both lookups go to the given source, which is the inflated row passed to
            // ViewHolder's constructor, not the activity.
            target.service = finder.findRequiredViewAsType(source, R.id.feedback_service_text, "field 'service'", TextView.class);
            target.icon = finder.findRequiredViewAsType(source, R.id.feedback_service_image, "field 'icon'", ImageView.class);
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null)
                throw new IllegalStateException("Bindings already cleared.");
            target.service = null;
            target.icon = null;
            this.target = null;
        }
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        ViewHolderUnbinder unbinder = new ViewHolderUnbinder(target, finder, source);
        return unbinder;
    }
}
