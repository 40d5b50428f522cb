/*
 * Shows two buttons and records the user's pick as "New User" or "Old User" in a page's data under
 * "_". The page key arrives as a fragment argument set by newInstance. The activity must implement
 * PageFragmentCallbacks, and onCreate asks it for the page by that key. Each click writes the
 * answer and calls notifyChanged; on a branch page that also refreshes listeners, so the following
 * pages match the chosen option.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.Page;

public class ButtonChoiceFragment extends Fragment {
    private Page page;
    private String key;
    private PageFragmentCallbacks callbacks;
    private Unbinder unbinder;

    /**
     * The key travels in the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static ButtonChoiceFragment newInstance(String key) {
        ButtonChoiceFragment fragment = new ButtonChoiceFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getArguments().getString("key");
        // onAttach runs before onCreate in the fragment lifecycle, so callbacks is already set
        // here.
        page = callbacks.createPage(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_intial, container, false);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @OnClick(R.id.welcome_fragment_new_user)
    public void onNewUser() {
        // These strings must equal the option keys given to addChoice for a branch page to expand
        // into that option's pages.
        page.getData().putString("_", "New User");
        page.notifyChanged();
    }

    @OnClick(R.id.welcome_fragment_old_user)
    public void onOldUser() {
        page.getData().putString("_", "Old User");
        page.notifyChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Clears the click bindings so the destroyed view no longer calls into this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
