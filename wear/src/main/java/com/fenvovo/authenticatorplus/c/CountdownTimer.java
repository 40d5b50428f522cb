package com.fenvovo.authenticatorplus.c;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread every period: reports the time left in the current step on each tick and
 * a finished step whenever the step changes, the first run included (that puts the first code up).
 */
public class CountdownTimer implements Runnable {

    private final TimeStep timeStep;
    private final TimeSource timeSource;
    private final long period;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TickListener listener;
    private long lastStep = Long.MIN_VALUE;
    private boolean cancelled;

    /**
     * @param period milliseconds between ticks
     */
    public CountdownTimer(TimeStep timeStep, TimeSource timeSource, long period) {
        this.timeStep = timeStep;
        this.timeSource = timeSource;
        this.period = period;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    /** The first run happens at once, on the caller's thread. */
    public void start() {
        run();
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        long now = timeSource.getCorrectedTime();
        long step = timeStep.getStepIndex(now);
        if (step != lastStep) {
            lastStep = step;
            if (listener != null) {
                listener.onCountdownFinished();
            }
        }
        long intoStep = now - timeStep.getStepStart(step);
        if (listener != null && !cancelled) {
            listener.onCountdownTick(timeStep.getStepStart(step + 1) - now);
        }
        handler.postDelayed(this, period - (intoStep % period));
    }

    public interface TickListener {
        void onCountdownTick(long remainingMillis);

        void onCountdownFinished();
    }
}
