// Stand-in for fr.nicolaspomepuy.discreetapprate.AppRate (DiscreetAppRate rating prompt, not on
// Maven Central): checkAndShow() never shows the prompt, so the listener is never called.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.view.View;

public class AppRate {

    private AppRate() {
    }

    public static AppRate with(Activity activity) {
        return new AppRate();
    }

    public AppRate listener(OnShowListener onShowListener) {
        return this;
    }

    public void checkAndShow() {
    }

    public interface OnShowListener {

        void onRateAppShowing(AppRate appRate, View view);

        void onRateAppDismissed();

        void onRateAppClicked();
    }
}
