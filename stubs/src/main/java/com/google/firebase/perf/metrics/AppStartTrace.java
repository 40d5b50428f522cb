// Stand-in for Firebase Performance Monitoring (firebase-perf): com.google.firebase.perf.metrics.AppStartTrace.
// The calls the Perf build plugin inserted into the activities do nothing.
package com.google.firebase.perf.metrics;

public class AppStartTrace {
    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
