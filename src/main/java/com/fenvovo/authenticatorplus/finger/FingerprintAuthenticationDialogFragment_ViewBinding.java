/*
 * Fills a fingerprint dialog fragment's status text and icon fields from a source view tree and
 * later clears them, through ButterKnife's Unbinder contract. The constructor finds each view by
 * id and checks its type. ButterKnife throws if a view is missing or has the wrong type. unbind
 * then nulls both fields on the fragment.
 */
package com.fenvovo.authenticatorplus.finger;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenvovo.authenticatorplus.R;

public class FingerprintAuthenticationDialogFragment_ViewBinding implements Unbinder {
    private FingerprintAuthenticationDialogFragment target;

    public FingerprintAuthenticationDialogFragment_ViewBinding(FingerprintAuthenticationDialogFragment target, View source) {
        this.target = target;

        target.mFingerprintStatus = Utils.findRequiredViewAsType(source, R.id.fingerprint_status, "field 'mFingerprintStatus'", TextView.class);
        target.mFingerprintIcon = Utils.findRequiredViewAsType(source, R.id.fingerprint_icon, "field 'mFingerprintIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        FingerprintAuthenticationDialogFragment target = this.target;
        // The target is nulled before its fields are cleared, so a second unbind throws here
        // instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mFingerprintStatus = null;
        target.mFingerprintIcon = null;
    }
}
