/*
 * Binds a text-field wizard page. Changes to a toggle's checked state call showPassword with the
 * new state, and debounced clicks on a second view call onYoloTap. No fragment fields are set.
 * Both views are kept here so unbind can remove their listeners, and a second unbind throws.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvovo.authenticatorplus.R;

public class SingleTextFieldFragment_ViewBinding implements Unbinder {
    private SingleTextFieldFragment target;

    private android.view.View showPasswordView;
    private android.view.View passwordManagerView;

    public SingleTextFieldFragment_ViewBinding(final SingleTextFieldFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.wizard_text_field_show_passwd, "method 'showPassword'");
        // The show-password view is cast to CompoundButton, so a view of another type under this
        // id fails with ClassCastException at bind time.
        showPasswordView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // This fires on every change of checked state, including changes made from code,
                // and passes the new state straight through.
                target.showPassword(checked);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_pwd_mgr, "method 'onYoloTap'");
        passwordManagerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onYoloTap();
            }
        });
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The checked-change listener is removed through the same CompoundButton cast used when
        // binding.
        target = null;

        ((CompoundButton) showPasswordView).setOnCheckedChangeListener(null);
        showPasswordView = null;
        passwordManagerView.setOnClickListener(null);
        passwordManagerView = null;
    }
}
