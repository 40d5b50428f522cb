// Stand-in for the Wearable Support Library (com.google.android.support:wearable, not served):
// android.support.wearable.view.FragmentGridPagerAdapter. Each page is a platform Fragment added to the
// pager under the tag "android:switcher:<pager id>:<getFragmentId(row, column)>".
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns each grid page into a platform Fragment and gathers the adds, attaches and removes of one
 * update into a single FragmentTransaction. instantiateItem and destroyItem open that transaction
 * on first use and queue work on it, and finishUpdate commits and runs it, so each batch must end
 * with finishUpdate before the fragments appear. The tag, built from the container id and
 * getFragmentId, lets a later instantiateItem find a fragment the manager still holds and reattach
 * it, rather than asking the subclass for a new one.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    /**
     * Packs the row into the high 32 bits and the column into the low ones; for example, row 1,
     * column 2 gives 4294967298.
     */
    public long getFragmentId(int row, int column) {
        return ((long) row << 32) | column;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int row, int column) {
        String tag = "android:switcher:" + container.getId() + ":" + getFragmentId(row, column);
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getFragment(row, column);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int column, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the committed work at once, so the fragments' views are already children of the
            // container when the pager checks its children right after finishUpdate.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
