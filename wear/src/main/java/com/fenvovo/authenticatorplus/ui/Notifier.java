/*
 * Shows a short toast with a string resource, using the given context.
 */
package com.fenvovo.authenticatorplus.ui;

import android.content.Context;
import android.widget.Toast;

/** Short notices on the watch. */
public final class Notifier {

    private Notifier() {
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
