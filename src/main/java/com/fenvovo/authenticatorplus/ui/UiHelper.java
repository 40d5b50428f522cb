/*
 * Shared UI helpers that build an HTML text view, a progress dialog with a circular spinner, and
 * MaterialDialogs. All showDialog and buildDialog variants funnel into buildDialogInternal. There,
 * -1 for a resource id and null for a view or title mean that part is left out. HTML text is
 * rendered through HtmlTagHandler so that lists display.
 */
package com.fenvovo.authenticatorplus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.AppUtils;

/**
 * Couple of common UI methods which are used in the app
 */
public class UiHelper {

    /**
     * Create a HTML {@link TextView} with the given font size.
     *
     * @param context {@link Context}
     * @param fontSize font size
     * @param html html text content
     * @return A {@link TextView} instance
     */
    public static TextView createHtmlTextView(Context context, float fontSize, String html) {
        // Scales 10 dp by the display metrics, so scaledFontSize / 10 equals the screen density,
        // and factor is fontSize divided by density, truncated. For example, on density 3 both 42
        // and 43 give 14.
        float standardFontSize = 10f;
        float scaledFontSize =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, standardFontSize, context.getResources().getDisplayMetrics());
        int factor = (int) (fontSize / (scaledFontSize / (double) standardFontSize));

        TextView textView = new TextView(context);
        // setTextSize with one argument uses sp units, so factor is applied as sp.
        textView.setTextSize(factor);
        // Padding is in raw pixels and is not scaled by density.
        textView.setPadding(20, 20, 20, 20);
        String styledHtml =
                "<html><body style=\"background-color: transparent;\" text=\"white\">"
                        + html
                        + "</body></html>";
        // HtmlTagHandler receives ul, ol and li tags; other tags go through the framework's own
        // handling.
        textView.setText(Html.fromHtml(styledHtml, null, new HtmlTagHandler()));
        // LinkMovementMethod makes links in the HTML clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }

    public static ProgressDialog createProgressDialog(Context context, int msgId) {
        // Resolves the string resource and delegates to the String variant.
        return createProgressDialog(context, context.getResources().getString(msgId));
    }

    public static ProgressDialog createProgressDialog(Context context, String msg) {
        fr.castorflex.android.circularprogressbar.CircularProgressDrawable spinner = createSpinnerDrawable(context);
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminateDrawable(spinner);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so the caller must dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static fr.castorflex.android.circularprogressbar.CircularProgressDrawable createSpinnerDrawable(Context context) {
        // Spinner colors cycle through the circular_progress array, and the arc sweeps between 10
        // and 300 degrees.
        return new fr.castorflex.android.circularprogressbar.CircularProgressDrawable.Builder(context)
                        .colors(context.getResources().getIntArray(R.array.circular_progress))
                        .sweepSpeed(1f)
                        .maxSweepAngle(300)
                        .minSweepAngle(10)
                        .strokeWidth(8f)
                        .style(fr.castorflex.android.circularprogressbar.CircularProgressDrawable.STYLE_ROUNDED)
                        .build();
    }


    public static void showDialog(
            Context context,
            int titleResId,
            int contentResId,
            int positiveResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback positiveCallback,
            int negativeResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback negativeCallback) {
        com.afollestad.materialdialogs.MaterialDialog dialog =
                buildDialog(context, titleResId, contentResId, positiveResId, positiveCallback, negativeResId, negativeCallback);
        dialog.show();
    }

    public static void showDialog(
            Context context,
            int titleResId,
            int contentResId,
            int positiveResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback callback) {
        // The single-button form passes -1 and null, so no negative button is shown.
        com.afollestad.materialdialogs.MaterialDialog dialog = buildDialog(context, titleResId, contentResId, positiveResId, callback, -1, null);
        dialog.show();
    }

    /**
     * Custom-view variant: content id -1 means no text content. The view is added with
     * customView(view, false), which does not wrap it in a scroll view.
     */
    public static com.afollestad.materialdialogs.MaterialDialog buildDialog(
            Context context,
            int titleResId,
            View view,
            int positiveResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback positiveCallback,
            int negativeResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback negativeCallback) {
        return buildDialogInternal(
                context, titleResId, -1, positiveResId, positiveCallback, negativeResId, negativeCallback, view, null);
    }

    public static com.afollestad.materialdialogs.MaterialDialog buildDialog(
            Context context,
            int titleResId,
            int contentResId,
            int positiveResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback positiveCallback,
            int negativeResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback negativeCallback) {
        return buildDialogInternal(
                context,
                titleResId,
                contentResId,
                positiveResId,
                positiveCallback,
                negativeResId,
                negativeCallback,
                null,
                null);
    }

    /**
     * The title string is applied after titleResId, so a non-empty title wins when both are set.
     * Every caller shown passes null for it.
     */
    private static com.afollestad.materialdialogs.MaterialDialog buildDialogInternal(
            Context context,
            int titleResId,
            int contentResId,
            int positiveResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback positiveCallback,
            int negativeResId,
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback negativeCallback,
            View view,
            String title) {
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        if (titleResId != -1) builder.title(titleResId);
        if (AppUtils.isNotEmpty(title)) {
            builder.title(title);
        }
        if (contentResId != -1) {
            builder.content(contentResId);
        }
        // Each callback is registered only when its button is shown; the callback for an omitted
        // button is ignored.
        if (positiveResId != -1) {
            builder.positiveText(positiveResId);
            builder.onPositive(positiveCallback);
        }
        if (negativeResId != -1) {
            builder.negativeText(negativeResId);
            builder.onNegative(negativeCallback);
        }
        if (view != null) {
            builder.customView(view, false);
        }
        return builder.build();
    }

}
