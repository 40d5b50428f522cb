/*
 * Implements a FrameLayout sheet that shows a title and a list of share targets, inflated from
 * list_sheet_view. The list adapter is built each time the view is attached to a window. The click
 * listener reads that adapter field, so a click hands the ShareTarget from the current adapter to
 * the listener given at construction. The adapter lists four fixed targets: an email entry
 * followed by three social-network entries. Elevation and, from Lollipop on, a rectangular outline
 * give the sheet its shadow.
 */
package com.fenvovo.authenticatorplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ShareMenu extends FrameLayout {
    protected final List<ShareTarget> items = new ArrayList();
    protected final ListView listView;
    protected final Intent intent;
    protected final TextView titleView;
    private final String twitterLabel;
    private final String facebookLabel;
    private final String googlePlusLabel;
    private final String emailLabel;
    protected ShareAdapter adapter;
    protected SheetDecorator decorator = new DefaultDecorator();
    protected Comparator<ShareTarget> comparator = new ItemComparator();
    private int defaultWidth = 100;

    public ShareMenu(Context context, Intent intent, String title, ShareTargetListener itemListener) {
        super(context);
        // The labels are read once here and used later when the adapter builds its targets.
        this.twitterLabel = context.getString(R.string.twitter);
        this.facebookLabel = context.getString(R.string.facebook);
        this.googlePlusLabel = context.getString(R.string.google_plus);
        this.emailLabel = context.getString(R.string.sms_email);
        this.intent = intent;
        inflate(context, R.layout.list_sheet_view, this);
        this.listView = findViewById(R.id.sheet_list);
        this.titleView = findViewById(R.id.sheet_title);
        titleView.setText(title);
        // The clicked position indexes straight into the adapter's list, so the listener gets the
        // target drawn at that row.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemListener.onItemSelected(adapter.getItemAt(position));
            }
        });
        // 16dp is converted to pixels for the device density before it is used as elevation.
        android.support.v4.view.ViewCompat.setElevation(this, AppUtils.dpToPx(this.getContext(), 16.0F));
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Creates a new adapter on every attach, so a re-attached sheet rebuilds its targets and
     * drawables.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        adapter = new ShareAdapter(this.getContext(), intent, items);
        this.listView.setAdapter(adapter);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The outline is rebuilt at the new size on each size change; below API 21 no outline is set.
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new AppUtils.RectOutlineProvider(width, height));
        }

    }

    private class DefaultDecorator implements SheetDecorator {
    }

    public static interface ShareTargetListener {
        void onItemSelected(ShareTarget target);
    }

    public static interface SheetDecorator {
    }

    private class ShareAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        final List<ShareTarget> items;
        private PackageManager packageManager;

        /**
         * The targets are added in a fixed order (email, then three social entries), and that
         * order is the list order shown.
         */
        public ShareAdapter(Context context, Intent intent, List<ShareTarget> targets) {
            this.inflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = this.packageManager.queryIntentActivities(intent, 0);
            this.items = new ArrayList<>(resolveInfos.size() + targets.size());
            ShareTarget email = new ShareTarget(emailLabel, getResources().getDrawable(R.drawable.ic_email_black_24dp));
            ShareTarget fb = new ShareTarget(facebookLabel, getResources().getDrawable(R.drawable.ic_fb_like_blue_48dp));
            ShareTarget twitter = new ShareTarget(twitterLabel, getResources().getDrawable(R.drawable.ic_twitter_blue_48dp));
            ShareTarget googlePlus = new ShareTarget(googlePlusLabel, getResources().getDrawable(R.drawable.ic_google_plus_blue_48dp));

            this.items.add(email);
            this.items.add(fb);
            this.items.add(twitter);
            this.items.add(googlePlus);


        }

        public int getCount() {
            return this.items.size();
        }

        public ShareTarget getItemAt(int position) {
            return this.items.get(position);
        }

        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        /**
         * The item id is the label's hashCode, so two targets with the same label share an id.
         */
        public long getItemId(int position) {
            return this.items.get(position).label.hashCode();
        }

        /**
         * Recycles row views: a ViewHolder is made once per inflated row, stored as its tag and
         * reused afterwards. A target with a null icon shows the divider_gray colour instead.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareMenu.ShareAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.sheet_list_item, parent, false);
                holder = new ShareMenu.ShareAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ShareMenu.ShareAdapter.ViewHolder) convertView.getTag();
            }

            ShareTarget target = this.items.get(position);
            if (target.icon != null) {
                holder.icon.setImageDrawable(target.icon);

            } else {
                holder.icon.setImageDrawable(getResources().getDrawable(R.color.divider_gray));
            }
            holder.label.setText(target.label);

            return convertView;
        }

        class ViewHolder {
            final ImageView icon;
            final TextView label;

            ViewHolder(View view) {
                this.icon = view.findViewById(R.id.sheet_icon);
                this.label = view.findViewById(R.id.sheet_label);
            }
        }
    }

    /**
     * The label is converted to a String once and is final, while the icon stays mutable.
     */
    public static class ShareTarget {
        public Drawable icon;
        public final String label;

        ShareTarget(CharSequence itemLabel, Drawable itemicon) {
            label = itemLabel.toString();
            icon = itemicon;
        }
    }

    private class ItemComparator implements Comparator {
        private ItemComparator() {
        }

        public int compare(Object o1, Object o2) {
            return compareLabels((ShareTarget) o1, (ShareTarget) o2);
        }

        /**
         * Orders targets by String.compareTo on the labels, which is case-sensitive, so "Z" sorts
         * before "a".
         */
        public int compareLabels(ShareTarget first, ShareTarget second) {
            return first.label.compareTo(second.label);
        }
    }

}
