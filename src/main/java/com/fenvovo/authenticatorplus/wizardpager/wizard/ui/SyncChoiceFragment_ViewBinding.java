/*
 * Binds a sync-choice wizard page. It fills six fragment fields: a signup TextView, a title, a
 * description and three Buttons. Four of these views also get debounced click listeners. Clicks on
 * the signup text call onGdriveCustomImport, and the three buttons call onDropboxSync,
 * onGDriveSync and onManualSync. Each clickable view is also kept here, so unbind can null all six
 * fragment fields and then detach the four listeners. Every view must exist with the expected
 * type, and unbind may run only once.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenvovo.authenticatorplus.R;

public class SyncChoiceFragment_ViewBinding implements Unbinder {
    private SyncChoiceFragment target;

    private android.view.View signupView;
    private android.view.View dropboxView;
    private android.view.View gdriveView;
    private android.view.View manualView;

    public SyncChoiceFragment_ViewBinding(final SyncChoiceFragment target, View source) {
        this.target = target;

        View view;
        // A view that is both a field and a click target is looked up once as a plain View and
        // then type-checked by castView. The lookup message names both uses, so a missing id
        // reports both.
        view = Utils.findRequiredView(source, R.id.welcome_fragment_sync_signup, "field 'dbxDSignup' and method 'onGdriveCustomImport'");
        target.dbxDSignup = Utils.castView(view, R.id.welcome_fragment_sync_signup, "field 'dbxDSignup'", TextView.class);
        signupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onGdriveCustomImport();
            }
        });
        // The title uses the platform id android.R.id.title rather than an app resource, so the
        // layout must contain a view with that framework id.
        target.title = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'title'", TextView.class);
        target.desc = Utils.findRequiredViewAsType(source, R.id.welcome_fragment_sync_desc, "field 'desc'", TextView.class);
        view = Utils.findRequiredView(source, R.id.welcome_fragment_sync_dropbox, "field 'dropboxSync' and method 'onDropboxSync'");
        // castView throws if this view is not a Button, even though it already passed the
        // required-view lookup above.
        target.dropboxSync = Utils.castView(view, R.id.welcome_fragment_sync_dropbox, "field 'dropboxSync'", Button.class);
        dropboxView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onDropboxSync();
            }
        });
        view = Utils.findRequiredView(source, R.id.welcome_fragment_sync_gdrive, "field 'gdriveSync' and method 'onGDriveSync'");
        target.gdriveSync = Utils.castView(view, R.id.welcome_fragment_sync_gdrive, "field 'gdriveSync'", Button.class);
        gdriveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onGDriveSync();
            }
        });
        view = Utils.findRequiredView(source, R.id.welcome_fragment_sync_manual, "field 'manualSync' and method 'onManualSync'");
        target.manualSync = Utils.castView(view, R.id.welcome_fragment_sync_manual, "field 'manualSync'", Button.class);
        manualView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onManualSync();
            }
        });
    }

    @Override
    public void unbind() {
        // target is copied to a local so the six fragment fields can still be cleared after
        // this.target is nulled.
        SyncChoiceFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.dbxDSignup = null;
        target.title = null;
        target.desc = null;
        target.dropboxSync = null;
        target.gdriveSync = null;
        target.manualSync = null;

        // The listeners are detached through the saved views, not the fragment fields, so this
        // step still works after those fields were nulled above.
        signupView.setOnClickListener(null);
        signupView = null;
        dropboxView.setOnClickListener(null);
        dropboxView = null;
        gdriveView.setOnClickListener(null);
        gdriveView = null;
        manualView.setOnClickListener(null);
        manualView = null;
    }
}
