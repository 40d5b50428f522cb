/*
 * Builds the wizard's page tree: a required branch page asking whether the user is new or
 * returning, whose choice decides which required pages follow. New users set and confirm a master
 * password; returning users enter theirs once, and their sync page has sync enabled. On a device
 * RootDetector flags as rooted, both branches add a PIN page and its confirm page, matching the
 * activity, which uses a user-chosen PIN only there. Every branch ends on the sync page.
 */
package com.fenvovo.authenticatorplus.wizardpager;

import android.content.Context;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.RootDetector;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.AbstractWizardModel;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.BranchPage;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.PageList;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SingleTextPage;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SyncChoicePage;

public class WelcomeWizardModel extends AbstractWizardModel {
    public WelcomeWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList createRootPages() {
        if (RootDetector.isDeviceRooted()) {
            // Page titles double as the keys the activity matches by substring ("Confirm Master
            // password", "Confirm PIN", "Master Password", "Backup & Sync"), and each confirm page
            // must sit right after the page it repeats.
            return new PageList(
                    new BranchPage(this, "Welcome .. Are you?")
                            .addChoice("New User", new SingleTextPage(this, "Setup Master password").setInputType(R.string.wizard_password_hint).setRequired(true),
                                    new SingleTextPage(this, "Confirm Master password").setInputType(R.string.wizard_password_hint).setRequired(true),
                                    new SingleTextPage(this, "PIN Setup").setInputType(R.string.fragment_pin_desc).setShortLength().setRequired(true),
                                    new SingleTextPage(this, "Confirm PIN").setInputType(R.string.fragment_pin_desc).setShortLength().setRequired(true),
                                    new SyncChoicePage(this, "Backup & Sync").setRequired(true)
                            )
                            .addChoice("Old User", new SingleTextPage(this, "Master Password").setInputType(R.string.wizard_password_hint_old).setSensitive().setRequired(true),
                                    new SingleTextPage(this, "PIN Setup").setInputType(R.string.fragment_pin_desc).setShortLength().setRequired(true),
                                    new SingleTextPage(this, "Confirm PIN").setInputType(R.string.fragment_pin_desc).setShortLength().setRequired(true),
                                    new SyncChoicePage(this, "Backup & Sync").enableSync().setRequired(true)
                            )
                            .setRequired(true)
            );
        } else {
            // Without root the PIN pages are left out; onCreateLoader then generates the PIN.
            return new PageList(
                    new BranchPage(this, "Welcome .. Are you?")
                            .addChoice("New User", new SingleTextPage(this, "Setup Master password").setInputType(R.string.wizard_password_hint).setRequired(true),
                                    new SingleTextPage(this, "Confirm Master password").setInputType(R.string.wizard_password_hint).setRequired(true),
                                    new SyncChoicePage(this, "Backup & Sync").setRequired(true)
                            )
                            .addChoice("Old User", new SingleTextPage(this, "Master Password").setInputType(R.string.wizard_password_hint_old).setSensitive().setRequired(true),
                                    new SyncChoicePage(this, "Backup & Sync").enableSync().setRequired(true)
                            )
                            .setRequired(true)
            );
        }
    }

}
