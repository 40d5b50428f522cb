package com.fenvovo.authenticatorplus.shortcuts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fenvovo.authenticatorplus.AnalyticsTracker;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.AccountDb;
import com.fenvovo.authenticatorplus.R;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Helper class for creating {@link ShortcutInfo}'s
 */
public class ShortcutUtils {


    /**
     * Phrase substitutes {category} with a value the caller has already URL-encoded.
     */
    private static final CharSequence URL_TEMPLATE = "authplus://main?category={category}";

    @TargetApi(25)
    public static void publishCategoryShortcuts(Context context, ArrayList<AccountDb.CategoryItem> categories) {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            int maxShortcutCountPerActivity = shortcutManager.getMaxShortcutCountPerActivity();

            // Capped at the launcher's per-activity limit, taken from the start of the list; for
            // example, 7 categories with a limit of 4 give 4 shortcuts.
            int size = (categories.size() >= maxShortcutCountPerActivity) ? maxShortcutCountPerActivity : categories.size();
            Timber.d("maxShortcuts - %s categories.size() - %s actual size - %s", maxShortcutCountPerActivity, categories.size(), size);
            Timber.d("Existing shortcuts %s", shortcutManager.getDynamicShortcuts().size());
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                AccountDb.CategoryItem category = categories.get(i);
                String categoryName = AppUtils.urlEncode(category.name);
                // Stops at the first category whose encoded name is empty, so that category and
                // every later one get no shortcut.
                if(TextUtils.isEmpty(categoryName)) {
                    break;
                }
                String url = com.squareup.phrase.Phrase.from(URL_TEMPLATE).put("category", categoryName).format().toString();
                Timber.d("Adding %s", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK with CLEAR_TASK starts the app in a fresh task and discards any
                // existing back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Rank i + 1 keeps the list order. Two categories with the same name produce the
                // same id.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "categories-" + category.name)
                        .setShortLabel(category.name)
                        .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_bookmark))
                        .setIntent(intent)
                        .setRank(i + 1)
                        .build();
                shortcuts.add(shortcutInfo);
            }
            try {
                // Replaces the whole set of dynamic shortcuts; failures are only logged and not
                // rethrown.
                shortcutManager.setDynamicShortcuts(shortcuts);
            } catch (Exception e) {
                Timber.d(e, "error in adding shortcuts");
            }

        }
    }

    @TargetApi(25)
    public static void reportShortcutUsed(Context context, String categoryName) {
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            try {
                // This id must match the one built in publishCategoryShortcuts.
                shortcutManager.reportShortcutUsed("categories-" + categoryName);
            } catch (Exception e) {
                Timber.d(e, "error in adding shortcuts");
            }
            // The launch is logged to analytics even if reporting to the system failed.
            AnalyticsTracker.logShortcutLaunch();
        }
    }


}
