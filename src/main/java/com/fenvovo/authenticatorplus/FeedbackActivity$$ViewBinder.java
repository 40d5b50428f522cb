/*
 * Puts FeedbackActivity's spinners, text fields and send button into its fields, and hooks up
 * their listeners. bind creates an unbinder, and the unbinder's constructor looks up each required
 * view from source and assigns it to the target. It also adds a focus listener on the email field
 * that calls emailFocusChanged, and a debounced click listener on the button that calls send. The
 * unbinder keeps those two views so unbind can remove the listeners before it nulls every bound
 * field.
 */
package com.fenvovo.authenticatorplus;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class FeedbackActivity$$ViewBinder<T extends FeedbackActivity> implements ViewBinder<T> {
    protected static class FeedbackViewUnbinder<T extends FeedbackActivity> implements Unbinder {
        /**
         * Non-null between construction and the first unbind; unbind sets it to null, so a repeat
         * call can tell that the bindings are already gone.
         */
        protected T target;

        /**
         * Kept only so unbind can detach the focus listener; the field on target is cleared
         * separately.
         */
        private View emailView;
        private View sendButtonView;

        protected FeedbackViewUnbinder(
                final T target, Finder finder, Object source) {
            this.target = target;

            View view;
            View view1;
            // The quoted descriptions name the field (and method, where one is wired) that the
            // lookup serves, for the lookup's error message.
            target.feedbackCategory = finder.findRequiredViewAsType(source, R.id.feedback_category, "field 'feedbackCategory'", Spinner.class);
            target.feedbackBugType = finder.findRequiredViewAsType(source, R.id.feedback_bug_type, "field 'feedbackBugType'", Spinner.class);
            target.service = finder.findRequiredViewAsType(source, R.id.feedback_service, "field 'service'", Spinner.class);
            // Looked up once as a plain View because the same instance must be cast into
            // target.email, kept in emailView, and given the focus listener.
            view = finder.findRequiredView(source, R.id.feedback_email, "field 'email' and method 'emailFocusChanged'");
            target.email = (EditText) finder.castView(view, R.id.feedback_email, "field 'email'");
            this.emailView = view;
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    target.emailFocusChanged(hasFocus);
                }
            });
            target.message = finder.findRequiredViewAsType(source, R.id.feedback_message, "field 'message'", EditText.class);
            target.messageHint = finder.findRequiredViewAsType(source, R.id.feedback_message_hint, "field 'messageHint'", TextView.class);
            view1 = finder.findRequiredView(source, R.id.feedback_button, "field 'sendButton' and method 'send'");
            target.sendButton = (Button) finder.castView(view1, R.id.feedback_button, "field 'sendButton'");
            this.sendButtonView = view1;
            // DebouncingOnClickListener collapses rapid repeated taps, so one burst of clicks
            // triggers send once rather than starting several send tasks.
            view1.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.send();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A second unbind finds target already null and fails here instead of touching
            // released views.
            if (target == null)
                throw new IllegalStateException("Bindings already cleared.");
            target.feedbackCategory = null;
            target.feedbackBugType = null;
            target.service = null;
            target.email = null;
            target.message = null;
            target.messageHint = null;
            target.sendButton = null;
            // Listeners are removed before the references are dropped, because the anonymous
            // listeners hold target and would keep the activity reachable from its views.
            emailView.setOnFocusChangeListener(null);
            emailView = null;
            sendButtonView.setOnClickListener(null);
            sendButtonView = null;
            this.target = null;
        }
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // Each call makes a new unbinder, so views are looked up afresh for every bind.
        FeedbackViewUnbinder unbinder = new FeedbackViewUnbinder(target, finder, source);
        return unbinder;
    }
}
