/*
 * Draws a horizontal strip of equal-width bars, one per wizard page, and turns a touch into a page
 * index. setPageCount and setCurrentPage store the state and invalidate, so onDraw repaints with
 * the new values. onDraw and onTouchEvent both take the bar width from tabWidth, so a touch maps
 * onto the same geometry that is drawn. Bars before currentPage, the bar at it and those after it
 * get three colours read from resources.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvovo.authenticatorplus.R;

/**
 * A row of equal segments, one per wizard step. Steps before the current one and the current one
 * are highlighted; touching a segment reports its index to the listener.
 */
public class StepPagerStrip extends View {

    private int pageCount;
    private int currentPage;
    private PageSelectListener onPageSelectedListener;

    private final Paint previousTabPaint = new Paint();
    private final Paint selectedTabPaint = new Paint();
    private final Paint nextTabPaint = new Paint();
    private final float tabHeight;
    private final float tabSpacing;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are density-independent units turned into pixels: at density 2 a bar is 8 px high
        // with 4 px gaps.
        tabHeight = 4 * density;
        tabSpacing = 2 * density;
        previousTabPaint.setColor(getResources().getColor(R.color.step_pager_previous_tab_color));
        selectedTabPaint.setColor(getResources().getColor(R.color.step_pager_selected_tab_color));
        nextTabPaint.setColor(getResources().getColor(R.color.step_pager_next_tab_color));
    }

    public void setOnPageSelectedListener(PageSelectListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the bar height rounded up plus vertical padding; width follows the measure
        // spec, and the bars stretch to whatever width results.
        int height = (int) Math.ceil(tabHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                View.resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning at zero pages also keeps tabWidth from dividing by zero.
        if (pageCount == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float tabWidth = tabWidth();
        for (int i = 0; i < pageCount; i++) {
            // A currentPage past the last index paints every bar in the previous colour; a
            // negative one paints all as next.
            Paint paint = i < currentPage ? previousTabPaint
                    : (i == currentPage ? selectedTabPaint : nextTabPaint);
            canvas.drawRect(left, top, left + tabWidth, top + tabHeight, paint);
            left += tabWidth + tabSpacing;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onPageSelectedListener != null && pageCount > 0
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Example: 300 px wide, no padding, 3 pages, 4 px spacing gives bars of (300 - 8) / 3
            // ≈ 97.3 px and a stride of 101.3 px, so a touch at x = 150 yields index 1.
            int position = (int) ((event.getX() - getPaddingLeft()) / (tabWidth() + tabSpacing));
            // Clamps touches in the padding or trailing area so the listener only ever receives 0
            // to pageCount - 1.
            position = Math.max(0, Math.min(pageCount - 1, position));
            onPageSelectedListener.onPageStripSelected(position);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private float tabWidth() {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Subtracts the pageCount - 1 gaps between bars before dividing the rest equally; both
        // callers have ensured pageCount is above zero.
        return (available - tabSpacing * (pageCount - 1)) / pageCount;
    }

    public interface PageSelectListener {
        void onPageStripSelected(int position);
    }
}
