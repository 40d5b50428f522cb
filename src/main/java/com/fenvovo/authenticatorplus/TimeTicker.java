package com.fenvovo.authenticatorplus;

import android.os.Handler;

/**
 * Ticks at regular intervals to handle progress / account refreshing.
 */
class TimeTicker implements Runnable {

  private final TimeCorrection timeCorrection;
  private final TimeStep timeStep;
  private final Handler handler = new Handler();
  private final long period;
  private TickListener listener;
  /**
   * Long.MIN_VALUE makes the first run always report a change.
   */
  private long lastValue = Long.MIN_VALUE;
  private boolean stopped;

  /**
   * Creates a TimeTicker.
   *
   * @param timeStep the interval on which to update accounts
   * @param timeCorrection correction from local time to system time
   * @param period how often (in milliseconds) to check if we've entered a new time step.
   */
  TimeTicker(TimeStep timeStep, TimeCorrection timeCorrection, long period) {
    this.timeStep = timeStep;
    this.timeCorrection = timeCorrection;
    this.period = period;
  }

  void setListener(TickListener listener) {
    this.listener = listener;
  }

  void start() {
    // A stopped ticker cannot be restarted; create a new one instead.
    if (stopped) {
      throw new IllegalStateException("Task already stopped and cannot be restarted.");
    }
    // The first run happens on the caller's thread. Later runs go through the handler, which is
    // bound to the Looper of the thread that built the ticker.
    run();
  }

  void stop() {
    // The pending callback stays queued. The next run sees the flag and returns without
    // rescheduling.
    stopped = true;
  }

  @Override
  public void run() {
    if (stopped) {
      return;
    }

    long currentTime = timeCorrection.getCorrectedTime();
    long currentTimeStepValue = getStepIndex(currentTime);

    // onChanged fires only when the step index moves. onTick fires on every run.
    if (lastValue != currentTimeStepValue) {
      lastValue = currentTimeStepValue;
      notifyChanged();
    }

    notifyTick(timeUntilNextStep(currentTime));

    scheduleNext();
  }

  /**
   * Schedule the next update at the next time boundary.
   */
  private void scheduleNext() {
    long currentTime = timeCorrection.getCorrectedTime();
    long currentTimeOffset = timeIntoStep(currentTime);
    // Aligns wake-ups to multiples of period from the step start. With a 1000 ms period and 12300
    // ms into the step, the next update comes in 700 ms.
    long timeUntilNextUpdate = period - (currentTimeOffset % period);
    handler.postDelayed(this, timeUntilNextUpdate);
  }

  private void notifyTick(long millisUntilFinished) {
    if (listener != null && !stopped) {
      listener.onTick(millisUntilFinished);
    }
  }

  private void notifyChanged() {
    if (listener != null && !stopped) {
      listener.onChanged();
    }
  }

  private long getStepIndex(long millisSinceEpoch) {
    return timeStep.getStepIndex(AppUtils.millisToSeconds(millisSinceEpoch));
  }

  private long timeUntilNextStep(long millisSinceEpoch) {
    // With a 30 s step at 65500 ms, the index is 2 and the next step starts at 90 s, so this
    // returns 24500 ms.
    long nextStepValue = getStepIndex(millisSinceEpoch) + 1;
    return AppUtils.secondsToMillis(timeStep.getStepStart(nextStepValue)) - millisSinceEpoch;
  }

  private long timeIntoStep(long millisSinceEpoch) {
    long currentTimeValue = getStepIndex(millisSinceEpoch);
    // At the same time, step 2 starts at 60000 ms, so this returns 5500 ms.
    return millisSinceEpoch - AppUtils.secondsToMillis(timeStep.getStepStart(currentTimeValue));
  }

  interface TickListener {
    void onTick(long millisUntilNextStep);

    void onChanged();
  }

}
