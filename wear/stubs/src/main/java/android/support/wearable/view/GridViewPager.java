// Stand-in for the Wearable Support Library (com.google.android.support:wearable, not served):
// android.support.wearable.view.GridViewPager. A small working pager: all pages of the adapter are
// created when it is set, the current one (row, column) is shown; a vertical fling moves between rows,
// a horizontal one between the columns of a row.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps every page of its adapter at once, keyed by row and column packed into one long, and makes
 * only the current page's child view visible. setAdapter has the old adapter destroy all its pages
 * in one update. It then has the new adapter create all of its pages and moves back to row 0,
 * column 0. setCurrentItem and the fling handler change the position and call showCurrent, which
 * hides every other child. Each touch goes to a GestureDetector before normal dispatch, so a fling
 * turns the page while the children still get the touch.
 */
public class GridViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;

    private final Map<Long, Object> pages = new LinkedHashMap<>();
    private final GestureDetector gestures;
    private GridPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentRow;
    private int currentColumn;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The larger velocity picks the axis. A negative velocity, from a finger moving up
                // or left, goes to the next row or column, and a vertical move always lands on
                // column 0 of the new row. setCurrentItem drops any move past the ends.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    setCurrentItem(currentRow + (velocityY < 0 ? 1 : -1), 0, true);
                } else {
                    setCurrentItem(currentRow, currentColumn + (velocityX < 0 ? 1 : -1), true);
                }
                return true;
            }
        });
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.startUpdate(this);
            for (Map.Entry<Long, Object> page : pages.entrySet()) {
                // Unpacks the key: the high half is the row and the low half the column, so
                // 4294967298 gives row 1, column 2.
                this.adapter.destroyItem(this, (int) (page.getKey() >> 32), (int) (long) page.getKey(), page.getValue());
            }
            this.adapter.finishUpdate(this);
        }
        pages.clear();
        this.adapter = adapter;
        currentRow = 0;
        currentColumn = 0;
        if (adapter != null) {
            adapter.startUpdate(this);
            // The column count is asked for each row because rows may differ. With zero rows,
            // pages stays empty and showCurrent hides every child.
            for (int row = 0; row < adapter.getRowCount(); row++) {
                for (int column = 0; column < adapter.getColumnCount(row); column++) {
                    pages.put(key(row, column), adapter.instantiateItem(this, row, column));
                }
            }
            adapter.finishUpdate(this);
        }
        showCurrent();
    }

    /** Moves to the page, if the adapter has it; the listener hears of a change of page. */
    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        // Ignores positions that have no page and the current page itself, so the listener hears
        // only of real moves. smoothScroll is not used.
        if (!pages.containsKey(key(row, column)) || (row == currentRow && column == currentColumn)) {
            return;
        }
        currentRow = row;
        currentColumn = column;
        showCurrent();
        if (listener != null) {
            listener.onPageSelected(row, column);
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        // Returns true whatever the children do, so this view takes every touch.
        super.dispatchTouchEvent(ev);
        return true;
    }

    private void showCurrent() {
        Object current = pages.get(key(currentRow, currentColumn));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child that is not the current page is set to GONE, and this includes any other
            // view added to the layout. When the position has no page, every child is hidden.
            child.setVisibility(current != null && adapter.isViewFromObject(child, current) ? VISIBLE : GONE);
        }
    }

    /**
     * Uses the same packing as FragmentGridPagerAdapter.getFragmentId, so a key matches the id in
     * a fragment's tag.
     */
    private static long key(int row, int column) {
        return ((long) row << 32) | column;
    }
}
