/*
 * Masks a password field's text while keeping the most recently typed character readable for a
 * short time. getTransformation tags the field's Spannable with a weak reference to the view and
 * returns a MaskedCharSequence that reads through to the live text. onTextChanged puts a
 * RevealTimerSpan over a single typed character; the masked view shows that position in clear
 * until the span's delayed run removes it. Characters under the spanMarker span are also shown
 * unmasked.
 */
package com.fenvovo.authenticatorplus;

import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.GetChars;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.UpdateLayout;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Transformation that replaces a text field's characters with masks.
 * <p/>
 * Each character that the user enters will be briefly visible/readable.
 */
public class PasswordMaskTransformation implements TextWatcher, TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {

        if (source instanceof Spannable) {
            Spannable spannable = (Spannable) source;
            // Earlier view references are removed so only the current view stays attached to this
            // text.
            ViewRefSpan[] prevRefSpans = spannable.getSpans(0, spannable.length(),
                    ViewRefSpan.class);
            for(int i = 0; i < prevRefSpans.length; ++i) {
                spannable.removeSpan(prevRefSpans[i]);
            }
            // clean up previously displayed password
            clearRevealSpans(spannable);
            // keep track of the textview we last used
            spannable.setSpan(new ViewRefSpan(view), 0, 0, Spanned.SPAN_POINT_POINT);
        }
        // The wrapper holds the source itself, so later edits and span changes show without a new
        // transformation.
        return new MaskedCharSequence(source);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void afterTextChanged(Editable s) {}

    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        Spannable spannable;
        // Only text that went through getTransformation carries a ViewRefSpan; other text is left
        // untouched.
        if (text instanceof Spannable
                && (spannable = (Spannable) text).getSpans(0, text.length(), ViewRefSpan.class).length != 0)
        {
            View view = null;
            // Takes the first reference whose view is still reachable; a cleared reference yields
            // null and the loop tries the next span.
            for (ViewRefSpan refSpan : spannable.getSpans(0, text.length(), ViewRefSpan.class)) {
                if (view != null) {
                    break;
                }
                view = refSpan.get();
            }
            // Any insertion first hides the previous reveal; only a one-character insertion is
            // revealed, so typing 'a' at position 3 reveals [3,4) while pasting 'abc' reveals
            // nothing.
            if (view != null && lengthAfter > 0) {
                clearRevealSpans(spannable);
                if (lengthAfter == 1) {
                    spannable.setSpan(new RevealTimerSpan(spannable, this),
                            start,
                            start + lengthAfter,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    public void onFocusChanged(View view, CharSequence sourceText,
                               boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        // Losing focus hides a still-revealed character at once instead of waiting for its timer.
        if (!focused && sourceText instanceof Spannable) {
            clearRevealSpans((Spannable) sourceText);
        }
    }

    private static void clearRevealSpans(Spannable spannable) {
        RevealTimerSpan[] spans = spannable.getSpans(0, spannable.length(), RevealTimerSpan.class);
        for(int i = 0; i < spans.length; ++i) {
            spannable.removeSpan(spans[i]);
        }
    }

    /**
     * Character shown in place of each hidden one.
     */
    private static char maskChar = '\u2022';

    /**
     * A CharSequence that delegates to the underlying {@link CharSequence}
     * source and returns mask characters except at the positions covered
     * by reveal spans
     */
    private static class MaskedCharSequence implements GetChars, CharSequence {
        /**
         * Characters this marker covers in the source are shown unmasked; as a NoCopySpan it is
         * not carried over when the text is copied.
         */
        static final Object spanMarker = new NoCopySpan.Concrete();
        private CharSequence source;

        public MaskedCharSequence(CharSequence source) {
            this.source = source;
        }
        public int length() { return source.length(); }

        public char charAt(int i) {
            if (source instanceof Spanned) {
                Spanned spanned = (Spanned) source;
                // getSpanStart and getSpanEnd return -1 when the marker is absent, and the range
                // [-1,-1) contains no index.
                int start = spanned.getSpanStart(spanMarker);
                int end = spanned.getSpanEnd(spanMarker);
                if (i >= start && i < end) {
                    return source.charAt(i);
                }
                // Check all the reveal spans.
                RevealTimerSpan[] myRevealSpans = spanned.getSpans(0, spanned.length(),
                        RevealTimerSpan.class);
                for (int j = 0; j < myRevealSpans.length; ++j) {
                    // A reveal span counts only while its owner transformation is itself attached
                    // as a span of this text; getSpanStart returns -1 otherwise.
                    if(0 <= spanned.getSpanStart(myRevealSpans[j].owner)) {
                        start = spanned.getSpanStart(myRevealSpans[j]);
                        end = spanned.getSpanEnd(myRevealSpans[j]);
                        if (i >= start && i < end) {
                            return source.charAt(i);
                        }
                    }
                }
            }
            return maskChar;
        }

        public CharSequence subSequence(int start, int end) {
            // Built through getChars, so subSequence and toString mask exactly as charAt does.
            char[] buf = new char[end - start];
            getChars(start, end, buf, 0);
            return new String(buf);
        }

        public String toString() {
            return subSequence(0, length()).toString();
        }

        public void getChars(int start, int end, char[] dest, int destoff) {
            // Copies the real characters first, then overwrites each masked position with
            // maskChar; unmasked positions keep the copied character.
            TextUtils.getChars(source, start, end, dest, destoff);
            int markerStart = -1;
            int markerEnd = -1;
            int[] revealStarts = null;
            int[] revealEnds = null;
            int revealCount = 0;
            if (source instanceof Spanned) {
                Spanned spanned = (Spanned) source;
                markerStart = spanned.getSpanStart(spanMarker);
                markerEnd = spanned.getSpanEnd(spanMarker);
                // Check all the reveal spans.
                RevealTimerSpan[] myRevealSpans = spanned.getSpans(0, spanned.length(),
                        RevealTimerSpan.class);
                revealCount = myRevealSpans.length;
                revealStarts = new int[revealCount];
                revealEnds = new int[revealCount];
                // Slots for reveal spans with a detached owner stay 0 and 0, an empty range that
                // unmasks nothing.
                for (int j = 0; j < myRevealSpans.length; ++j) {
                    if(0 <= spanned.getSpanStart(myRevealSpans[j].owner)) {
                        revealStarts[j] = spanned.getSpanStart(myRevealSpans[j]);
                        revealEnds[j] = spanned.getSpanEnd(myRevealSpans[j]);
                    }
                }
            }
            for (int i = start; i < end; i++) {
                boolean masked = true;
                if (i >= markerStart && i < markerEnd) {
                    masked = false;
                } else {
                    for (int j = 0; j < revealCount; ++j) {
                        if (i >= revealStarts[j] && i < revealEnds[j]) {
                            masked = false;
                            break;
                        }
                    }
                }
                if (masked) {
                    // dest is indexed relative to start and destoff: for start 2 and destoff 0,
                    // source index 5 writes dest[3].
                    dest[i - start + destoff] = maskChar;
                }
            }
        }
    }

    /**
     * A Span used to hang a reference to the last TextView we used the
     * transform on
     */
    private static class ViewRefSpan extends WeakReference<View> implements NoCopySpan {
        /**
         * Holds the view weakly, so the span on the text does not keep the view alive.
         */
        public ViewRefSpan(View view) { super(view); }
    }

    /**
     * A Span marking a just-typed character as visible; it removes itself
     * once its posted run executes
     */
    private static class RevealTimerSpan extends Handler implements UpdateLayout, Runnable {
        /**
         * Being a Handler built with no looper argument, it runs run() on the creating thread's
         * looper after the delay.
         */
        private Spannable spannable;
        private PasswordMaskTransformation owner;
        public RevealTimerSpan(Spannable spannable, PasswordMaskTransformation owner) {
            this.spannable = spannable;
            this.owner = owner;
            // The character stays readable for 1.5 seconds, as with the platform's password
            // fields, then run() removes this span and it is masked again.
            this.postDelayed(this, 1500);
        }

        public void run() {
            // Removing the span restores the mask for that character; if clearRevealSpans already
            // removed it, this changes nothing.
            spannable.removeSpan(this);
        }
    }
}
