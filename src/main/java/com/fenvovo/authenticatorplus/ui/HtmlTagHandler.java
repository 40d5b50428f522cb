/*
 * Adds list support to Html.fromHtml by turning ul, ol and li tags into bullet and numbered items,
 * indented by nesting level. A stack of open list tags tracks nesting, and a parallel stack holds
 * one counter per open ol. An opening li drops a zero-width marker span at the item start. A
 * closing li finds the last marker of that kind, removes it, and spans the item text from there
 * with margin and bullet styling. Other tags are only logged.
 */
package com.fenvovo.authenticatorplus.ui;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    /**
     * Holds the open ul and ol tags with the innermost on top; its size is the nesting depth.
     */
    Stack<String> tagStack = new Stack<>();
    /**
     * Holds the next number for each open ol; it is pushed and popped only with ol tags, never
     * with ul.
     */
    Stack<Integer> listCounters = new Stack<>();

    /**
     * Used only to measure the width a bullet takes and never attached to text.
     */
    private static final BulletSpan bulletSpan = new BulletSpan(10);

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                tagStack.push(tag);
            } else {
                tagStack.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                tagStack.push(tag);
                listCounters.push(1);
            } else {
                tagStack.pop();
                listCounters.pop();
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Ensure correct behavior on a new line
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                // The innermost open list decides whether the item is numbered or bulleted.
                String parentList = tagStack.peek();
                if (parentList.equalsIgnoreCase("ol")) {
                    insertMarker(output, new OrderedItemMarker());
                    output.append(listCounters.peek().toString() + ". ");
                    // Replaces the top counter with its successor, so the third item prints "3. "
                    // and leaves 4.
                    listCounters.push(listCounters.pop() + 1);
                } else if (parentList.equalsIgnoreCase("ul")) {
                    insertMarker(output, new BulletItemMarker());
                }
            } else {
                if (tagStack.peek().equalsIgnoreCase("ul")) {

                    if (output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }
                    int gapWidth;

                    // Gap rules: at top level the gap is 10. At depth 2 it is 10 minus the
                    // bullet's own margin. Each level beyond 2 subtracts another 20 to offset the
                    // larger leading margin; for example, depth 3 gives 10 minus the bullet margin
                    // minus 20.
                    if (tagStack.size() > 1) {
                        gapWidth = 10 - bulletSpan.getLeadingMargin(true);
                        // the bullet is not as wide as the margin should be,
                        // so we may need to reduce the gap width
                        if (tagStack.size() > 2) {
                            // This get's more complicated when we add a LeadingMarginSpan
                            // into the same line:
                            // we have also counter it's effect to BulletSpan
                            gapWidth -= (tagStack.size() - 2) * 20;
                        }
                    } else {
                        gapWidth = 10;
                    }
                    // The leading margin is 20 for each level beyond the first, so it is 0 at top
                    // level and 20 at depth 2.
                    applySpans(output,
                            BulletItemMarker.class,
                            new LeadingMarginSpan.Standard(20 * (tagStack.size() - 1)),
                            new BulletSpan(gapWidth));

                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // Depth 1 gives 0 and depth 2 gives 20. From depth 3 on, the subtraction holds
                    // the margin at 20; for example, depth 3 gives 40 - 20 = 20.
                    int gapWidth = 20 * (tagStack.size() - 1);

                    if (tagStack.size() > 2) {
                        gapWidth -= 20 * (tagStack.size() - 2);
                    }

                    applySpans(output, OrderedItemMarker.class,
                            new LeadingMarginSpan.Standard(gapWidth));
                }
            }
        } else if (opening) {
            // let other HTML elements on their own
            timber.log.Timber.d("TagHandler: Found an unsupported tag %s", tag);
        }
    }

    private static class OrderedItemMarker {
    }

    private static class BulletItemMarker {
    }

    /**
     * A zero-length SPAN_MARK_MARK span keeps its position as item text is appended after it, so
     * it marks where the item began.
     */
    private static void insertMarker(Editable text, Object marker) {
        int length = text.length();
        text.setSpan(marker, length, length, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Removes the latest marker of the given kind and applies each span from that marker to the
     * current end. An item with no text after its marker gets no spans.
     */
    private static void applySpans(Editable text, Class markerClass, Object... spans) {
        int len = text.length();
        // Takes the last marker returned by getSpans as the one belonging to the item being
        // closed.
        Object marker = findLastSpan((Spanned) text, markerClass);
        int where = text.getSpanStart(marker);
        text.removeSpan(marker);

        if (where != len) {
            for (Object span : spans) {
                text.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Object findLastSpan(Spanned text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);

        // Returns null when no marker of that kind exists.
        if (spans.length == 0) {
            return null;
        }

        return spans[spans.length - 1];
    }
}
