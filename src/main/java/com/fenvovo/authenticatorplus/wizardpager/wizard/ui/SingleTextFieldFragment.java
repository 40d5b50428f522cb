/*
 * Shows one wizard page's text entry, either a short PIN field or a longer text field with an
 * optional show-password check box, and keeps the page's data bundle in step with what is typed.
 * onAttach requires the activity to implement PageFragmentCallbacks and registers on the static
 * bus. onCreate then uses those callbacks to look up the page by the "key" argument set in create.
 * onCreateView picks and fills the field and posts NextPageEvent on a finishing editor action, and
 * onViewCreated adds the watcher that writes each edit back. Boolean events on the bus show or
 * hide the keyboard.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.Unbinder;

import com.fenvovo.authenticatorplus.DebugFlags;
import com.fenvovo.authenticatorplus.EventBusHolder;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.d.NextPageEvent;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SingleTextPage;

/**
 * A wizard page with a single text or PIN field, optionally with a toggle to show the password.
 */
public class SingleTextFieldFragment extends Fragment {
    /**
     * Static, so all instances share one bus; a posted Boolean reaches every instance that is
     * attached at that moment.
     */
    public static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();
    private Unbinder butterKnifeBinder;
    private String mKey;
    private SingleTextPage mPage;
    private EditText mEditText;

    @BindView(R.id.wizard_text_field_show_passwd)
    protected CheckBox mPasswordToggle;

    private PageFragmentCallbacks mCallbacks;

    /**
     * The key goes into the arguments bundle so that it is still there when the fragment is
     * re-created; onCreate reads it back.
     */
    public static SingleTextFieldFragment create(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        SingleTextFieldFragment fragment = new SingleTextFieldFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString("key");
        // mCallbacks is set in onAttach, which runs before onCreate; the cast requires createPage
        // to return a SingleTextPage for this key.
        mPage = (SingleTextPage) mCallbacks.createPage(mKey);
    }

    @com.squareup.otto.Subscribe
    public void onIMEEvent(Boolean isShown) {
        // The bus reaches every attached page, also one whose view is not created yet (a page
        // restored with the activity).
        if (mEditText == null || getActivity() == null) {
            return;
        }
        setKeyboardVisible(isShown);

        if (!isShown && mEditText != null) {
            // Mask the password again when the keyboard is hidden
            mPasswordToggle.setChecked(false);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * The activity is checked when the runnable runs, not when it was created, since the fragment
     * may have been detached in between.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                setKeyboardVisible(true);
            }
        }
    };

    /**
     * Show asks the input method to show itself for mEditText; hide closes it through the field's
     * window token. Both pass 0 flags.
     */
    private void setKeyboardVisible(boolean show) {
        if (show) {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                   imm.showSoftInput(mEditText, 0);
                }
            }
        } else {
            // This branch relies on the caller having checked the activity; onIMEEvent returns
            // early when getActivity() is null.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
    }

    @OnCheckedChanged(R.id.wizard_text_field_show_passwd)
    void showPassword(boolean isChecked) {
        // The cursor end is saved before the type change and restored after it. For example, a
        // cursor after the fifth of nine characters stays at 5.
        int position = mEditText.getSelectionEnd();
        mEditText.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        mEditText.setSelection(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_single_text_field, container, false);

        TextView textView = (TextView) rootView.findViewById(android.R.id.title);
        textView.setText(mPage.getName());

        textView = (TextView) rootView.findViewById(R.id.wizard_text_field_desc);
        textView.setText(mPage.getInputType());

        // Binding must come before the mPasswordToggle reads below. It fills that field and wires
        // showPassword to the check box.
        butterKnifeBinder = ButterKnife.bind(this, rootView);

        // Short pages use the PIN field and keep whatever input type the layout gives it; only the
        // long field gets a type set here.
        if (mPage.isShortLength()) {
            mEditText = (EditText) rootView.findViewById(R.id.wizard_text_field_pin);

        } else {
            mEditText = (EditText) rootView.findViewById(R.id.wizard_text_field);
            if (mPage.isSensitive()) {
                mPasswordToggle.setVisibility(View.VISIBLE);
                mEditText.setInputType(mPasswordToggle.isChecked() ?
                        (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) :
                        (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                );
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            } else {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

        // The "_" entry holds the page's single value. It refills the field when the view is
        // re-created.
        mEditText.setText(mPage.getData().getString("_"));
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (mPage.isCompleted()) {
                    // Accepts the layouts' two custom action ids, IME_NULL (sent for an Enter key)
                    // or Done. Any other action, or an incomplete page, returns false so the
                    // default handling runs.
                    if (id == R.id.master_password_next || id == R.id.pin_next || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {

                        // Goes to the bus from EventBusHolder, not to this class's static bus.
                        EventBusHolder.getBus().post(new NextPageEvent());

                        return true;
                    }
                }
                return false;
            }
        });

        // Fills test values only into an empty page: "123" for a PIN page, "123456789" otherwise.
        // The data is written directly because the watcher is only added in onViewCreated, after
        // this method returns.
        if (DebugFlags.ENABLED && TextUtils.isEmpty(mPage.getData().getString("_"))) {
            if (mPage.isShortLength()) {
                mEditText.setText("123");
            } else {
                mEditText.setText("123456789");
            }
            mPage.getData().putString("_", mEditText.getText().toString());
        }

        // Only the page on screen takes the focus: a neighbour page created off screen would pull
        // the focus, and the typed text, to itself when the pager adds its view.
        if (getUserVisibleHint()) {
            mEditText.requestFocus();
        }

        return rootView;
    }

    /**
     * The pager marks the page on screen as visible; its field then takes the focus.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView or after onDestroyView, when there is no
        // field to focus.
        if (isVisibleToUser && mEditText != null) {
            mEditText.requestFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The watcher is added after onCreateView has set the initial text, so that fill does not
        // write back or notify. Each later edit stores the text under "_" and calls notifyChanged.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null editable is stored as null rather than as an empty string.
                mPage.getData().putString("_", (editable != null) ? editable.toString() : null);
                mPage.notifyChanged();
            }

        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checking at attach makes a wrong host activity fail at once, before onCreate needs the
        // callbacks.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
        // The registration lasts from attach to detach, longer than the view, which is why
        // onIMEEvent checks for a missing field.
        bus.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        bus.unregister(this);
        mCallbacks = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (butterKnifeBinder != null) {
            // This clears mPasswordToggle and removes the check box listener.
            butterKnifeBinder.unbind();
        }
        // The field goes with the view, so a later bus event finds no view to act on.
        mEditText = null;
    }
}
