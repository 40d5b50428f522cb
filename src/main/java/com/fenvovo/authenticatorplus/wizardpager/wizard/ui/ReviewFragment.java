/*
 * The last wizard screen: it shows a thank-you text and offers a demo video, a help dialog and an
 * external page. It also shows a progress bar when a String event arrives on the shared static
 * bus. It attaches to an activity implementing WizardHost, registers on that host's model, and
 * rebuilds a sorted list of review items from the current page path whenever a page changes or a
 * refresh is requested. Bus registration runs from onStart to onStop, model registration from
 * onAttach to onDetach, and view bindings from onCreateView to onDestroyView.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.squareup.otto.Subscribe;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.ui.HtmlTagHandler;
import com.fenvovo.authenticatorplus.ui.UiHelper;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.AbstractWizardModel;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.ModelCallbacks;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.Page;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.ReviewItem;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReviewFragment extends Fragment implements ModelCallbacks {

    /**
     * One Bus for the whole process; it is static so posters need no reference to the fragment.
     * Otto's default Bus enforces the main thread, so posting must happen there.
     */
    public static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();

    private Unbinder unbinder;

    private List<ReviewItem> reviewItems;
    private AbstractWizardModel model;
    private WizardHost host;

    @BindView(R.id.welcome_fragment_review_progress)
    protected SmoothProgressBar progressBar;

    @OnClick(R.id.welcome_fragment_review_play_demo)
    protected void playVideo() {
        Intent videoIntent;
        // Uses the YouTube app's player intent when one resolves, with the two true flags asking
        // for fullscreen and closing at the end. Otherwise it opens the video URL from resources
        // through ACTION_VIEW.
        if (com.google.android.youtube.player.YouTubeIntents.canResolvePlayVideoIntentWithOptions(getActivity())) {
            videoIntent = com.google.android.youtube.player.YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), getString(R.string.demo_video_id), true, true);
        } else {
            videoIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.demo_video_url)));
        }
        // startActivity throws ActivityNotFoundException when nothing can handle the intent.
        startActivity(videoIntent);
    }

    @OnClick(R.id.welcome_fragment_review_help)
    protected void whatIs2Step() {
        ScrollView scrollView = new ScrollView(getActivity());
        // The HTML text view is wrapped in a ScrollView so long help text stays reachable inside
        // the dialog.
        scrollView.addView(UiHelper.createHtmlTextView(getActivity(), 30.0F, getString(R.string.help_what_is_2step)));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(R.string.ok, null).create();
        // Tapping outside dismisses the dialog; the OK button has no listener and only closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @OnClick(R.id.welcome_fragment_review_where)
    protected void where() {
        // Opens a fixed web page in whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://twofactorauth.org/")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart comes after onCreateView, so by the time events can arrive the view and
        // progressBar are bound.
        bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the root is then placed inside a ScrollView and that
        // scroller is what gets returned.
        View root = inflater.inflate(R.layout.fragment_page, container, false);
        unbinder = ButterKnife.bind(this, root);
        ((TextView) root.findViewById(android.R.id.title)).setText(R.string.all_set_go);

        Resources resources = getActivity().getResources();
        TextView textView = ButterKnife.findById(root, R.id.welcome_fragment_review_thanks);
        // For example, at density 2.0, 10 dp is 20 px, so pxFactor is 2.0, and a 33 px text size
        // becomes 16 dp.
        double pxFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, resources.getDisplayMetrics()) / 10.0;
        // setTextSize(float) reads its value as sp, so the size is converted back from pixels. The
        // int cast drops any fraction.
        // The unit is dp, as the factor is: sp would apply the user's font scale a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (textView.getTextSize() / pxFactor));
        // The help text is wrapped in HTML body tags and parsed with HtmlTagHandler, which handles
        // tags Html.fromHtml does not know; LinkMovementMethod below makes its links tappable.
        Spanned thankyou = Html.fromHtml("<html><body style=\"background-color: transparent;\" text=\"white\">"
                + getString(R.string.help_thanks) + "</body></html>", null, new HtmlTagHandler());
        textView.setText(thankyou);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroller = new ScrollView(getActivity());
        scroller.addView(root);
        return scroller;
    }

    @Subscribe
    public void showProgress(String message) {
        // The message text is ignored: any String posted to the bus shows and starts the bar.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.progressiveStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof WizardHost)) {
            throw new ClassCastException("Activity must implement fragment's callbacks");
        }

        // The listener is registered here, before any view exists, and refresh fills reviewItems
        // at once from the current pages.
        host = (WizardHost) activity;

        model = host.getModel();
        model.addCallbacks(this);
        refresh();
    }

    @Override
    public void refresh() {
        // The changed page is not used; every change rebuilds the whole list.
        onPageChanged(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
        // Unregisters so the detached fragment stops rebuilding on model changes.
        model.removeCallbacks(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onPageChanged(Page changedPage) {

        ArrayList<ReviewItem> reviewItems = new ArrayList<>();
        // getPages follows only the selected branches, so unchosen options produce no items.
        List<Page> pages = model.getPages();
        for (Page page : pages) {
            page.addReviewItems(reviewItems);
        }

        // Sorts ascending by order. Collections.sort is stable, so items with equal order keep
        // their page order: orders 0, -1, 0 become -1, 0, 0, with the two 0 items in their
        // original sequence.
        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            public int compare(ReviewItem r1, ReviewItem r2) {
                return r1.getOrder() > r2.getOrder() ? 1 :
                        (r1.getOrder() < r2.getOrder() ? -1 : 0);
            }
        });

        this.reviewItems = reviewItems;

    }

    /**
     * Contract the host activity must meet; onAttach casts to it and throws otherwise.
     */
    public interface WizardHost {
        AbstractWizardModel getModel();
    }
}
