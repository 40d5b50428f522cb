// Stand-in for Google Play services (play-services-base): com.google.android.gms.common.api.PendingResult.
// The stand-in's results are complete when returned; callbacks run on the main looper.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public abstract R await(long time, TimeUnit units);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
