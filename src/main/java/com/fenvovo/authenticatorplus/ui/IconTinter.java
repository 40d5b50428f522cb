/*
 * Singleton that loads drawable resources and tints them with a color resource. It uses setTint on
 * Lollipop and later, and the support DrawableCompat wrapper on older versions. Text-view icons
 * get the primary color, and menu icons get white.
 */
package com.fenvovo.authenticatorplus.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.R;

public enum IconTinter {
    INSTANCE;

    public void setDrawableIcon(TextView tv, int iconId) {
        Drawable drawable = tintedDrawable(tv.getContext(), iconId, -1);
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public Drawable tintedDrawable(Context context, int iconId, int tintColor) {
        // -1 selects colorPrimary. tintColor is a color resource id, not a color value.
        if(tintColor == -1) {
            tintColor = R.color.colorPrimary;
        }
        // mutate() gives this drawable its own state, so the tint does not change other uses of
        // the same resource.
        Drawable drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(context.getResources(), iconId, context.getTheme()).mutate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(context.getResources().getColor(tintColor));
        } else {
            drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, ColorStateList.valueOf(context.getResources().getColor(tintColor)));
        }
        return drawable;
    }

    public void setMenuIcon(MenuItem menuItem, Context context, int iconId) {
        menuItem.setIcon(tintedDrawable(context, iconId, R.color.White));
    }



}
