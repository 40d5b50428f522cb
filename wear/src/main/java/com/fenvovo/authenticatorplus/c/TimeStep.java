package com.fenvovo.authenticatorplus.c;

/**
 * The time step of TOTP codes: a period in seconds, starting at the Unix epoch.
 */
public class TimeStep {

    private final long stepSeconds;

    public TimeStep(long stepSeconds) {
        this.stepSeconds = stepSeconds;
    }

    /**
     * The length of a step in seconds (the callers turn it into milliseconds).
     */
    public long getStepSeconds() {
        return stepSeconds;
    }

    /** Index of the step that holds the given Unix time in milliseconds. */
    long getStepIndex(long millisSinceEpoch) {
        return Math.floorDiv(millisSinceEpoch, stepSeconds * 1000);
    }

    /** Unix time in milliseconds at which the given step starts. */
    long getStepStart(long stepIndex) {
        return stepIndex * stepSeconds * 1000;
    }
}
