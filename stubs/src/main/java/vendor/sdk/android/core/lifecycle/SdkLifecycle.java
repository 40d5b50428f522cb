// Stand-in for vendor.sdk.android.core.lifecycle.SdkLifecycle (a name with no library behind it,
// called from the watch app's WearActivity): there is nothing to release.
package vendor.sdk.android.core.lifecycle;

public final class SdkLifecycle {

    private SdkLifecycle() {
    }

    public static void release() {
    }
}
