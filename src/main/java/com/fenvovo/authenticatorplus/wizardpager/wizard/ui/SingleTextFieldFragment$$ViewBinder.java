/*
 * Connects the fragment's show-password check box to its mPasswordToggle field and its
 * showPassword method, and later removes that link. bind creates a Binding, which finds the
 * required view by id, casts it into the field, and adds a checked-change listener that passes
 * each new state to showPassword. unbind clears the field and the listener and drops the target,
 * so a second unbind throws IllegalStateException.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.fenvovo.authenticatorplus.R;

public class SingleTextFieldFragment$$ViewBinder<T extends SingleTextFieldFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new Binding<>(target, finder, source);
    }

    protected static class Binding<T extends SingleTextFieldFragment> implements Unbinder {
        protected T target;
        private View showPasswordView;

        protected Binding(final T target, Finder finder, Object source) {
            this.target = target;

            // The description string goes into the error that Butter Knife raises when the layout
            // lacks this id.
            View view = finder.findRequiredView(source, R.id.wizard_text_field_show_passwd, "field 'mPasswordToggle' and method 'showPassword'");
            target.mPasswordToggle = (CheckBox) finder.castView(view, R.id.wizard_text_field_show_passwd, "field 'mPasswordToggle'");
            // The view is kept here because unbind clears the target's field first and still needs
            // the view to remove its listener.
            this.showPasswordView = view;
            ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    target.showPassword(isChecked);
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.mPasswordToggle = null;
            ((CompoundButton) this.showPasswordView).setOnCheckedChangeListener(null);
            this.showPasswordView = null;
            this.target = null;
        }
    }
}
