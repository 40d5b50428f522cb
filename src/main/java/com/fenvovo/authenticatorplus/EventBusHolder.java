/*
 * Holds one process-wide Otto bus whose events are always delivered on the main thread, plus
 * static helpers to register and unregister a Context as a subscriber. Unregistering swallows any
 * exception, so calling it for a Context that never registered has no effect on the caller.
 */
package com.fenvovo.authenticatorplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EventBusHolder {
    /**
     * Created once when the class loads and shared by getBus, registerBus and unregisterBus.
     */
    private static final com.squareup.otto.Bus bus = new MainThreadBus();

    public static com.squareup.otto.Bus getBus(){
        return bus;
    }

    public static void registerBus(Context context){
        bus.register(context);
    }

    public static void unregisterBus(Context context){
        try {
            bus.unregister(context);
        } catch (Exception e) {
        }
    }

    /**
     * Bus that always posts events on the main thread, regardless of the
     * thread that makes the post call.
     */
    public static class MainThreadBus extends com.squareup.otto.Bus{
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override public void run() {
                        // This runs on the main looper, so the second call to post takes the
                        // super.post branch above.
                        MainThreadBus.this.post(event);
                    }
                });
            }
        }
    }
}
