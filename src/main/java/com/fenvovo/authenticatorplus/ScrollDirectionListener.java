/*
 * Turns list scroll callbacks into onScrolledUp and onScrolledDown calls, which are empty here, so
 * a subclass supplies the reaction. Within one first visible row it compares the first child's top
 * with the last one seen and fires only when the change exceeds scrollThreshold. A change of row
 * fires at once, choosing the direction by comparing row indices.
 */
package com.fenvovo.authenticatorplus;

import android.widget.AbsListView;

public class ScrollDirectionListener implements AbsListView.OnScrollListener {

  private int scrollThreshold;
  private int previousFirstVisibleItem;
  private int lastScrollY;
  private AbsListView listView;

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  public void onScrolledUp() {
  }

  public void onScrolledDown() {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    listView = view;
    if (totalItemCount == 0) {
      return;
    }

    final boolean isSameRow = isSameFirstItem(firstVisibleItem);
    if (isSameRow) {
      // Same row, see if we've scrolled more than the threshold.
      int newScrollY = getFirstChildTop();
      // Example: lastScrollY 0 and a new top of -30 give a delta of 30; with scrollThreshold 0
      // that fires, and since 0 > -30 it calls onScrolledUp.
      boolean isSignificantDelta = Math.abs(lastScrollY - newScrollY) > scrollThreshold;
      if (isSignificantDelta) {
        if (lastScrollY > newScrollY) {
          onScrolledUp();
        } else {
          onScrolledDown();
        }
      }
      lastScrollY = newScrollY;
    } else {
      // Different row means we have definitely scrolled more than the threshold.
      if (firstVisibleItem > previousFirstVisibleItem) {
        onScrolledUp();
      } else {
        onScrolledDown();
      }
      lastScrollY = getFirstChildTop();
      this.previousFirstVisibleItem = firstVisibleItem;
    }
  }

  private boolean isSameFirstItem(int firstVisibleItem) {
    return (firstVisibleItem == this.previousFirstVisibleItem);
  }

  private int getFirstChildTop() {
    return (listView == null || listView.getChildAt(0) == null) ?
        0 :
        listView.getChildAt(0).getTop();
  }

}
