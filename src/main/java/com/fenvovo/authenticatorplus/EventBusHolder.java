package com.fenvovo.authenticatorplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EventBusHolder {
    /**
     * One bus shared by the whole process.
     */
    private static final com.f.a.b_2 bus = new MainThreadBus();

    public static com.f.a.b_2 getBus(){
        return bus;
    }

    public static void registerBus(Context context){
        bus.b(context);
    }

    public static void unregisterBus(Context context){
        // Errors are swallowed, so unregistering twice or without registering is ignored.
        try {
            bus.c(context);
        } catch (Exception e) {
        }
    }

    /**
     * Bus that always posts events on the main thread, regardless of the
     * thread that makes the post call.
     */
    public static class MainThreadBus extends com.f.a.b_2{
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void a(final Object event) {
            // On the main thread the event is delivered directly. Otherwise it is re-posted to the
            // main looper and re-enters this method there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.a(event);
            } else {
                handler.post(new Runnable() {
                    @Override public void run() {
                        MainThreadBus.this.a(event);
                    }
                });
            }
        }
    }
}
