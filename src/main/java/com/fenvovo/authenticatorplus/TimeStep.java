package com.fenvovo.authenticatorplus;

/**
 * Represents a periodically changing, regular interval of time.
 *
 */
public class TimeStep {
    /**
     * Seconds; at least 1.
     */
    private final long stepSize;
    /**
     * Seconds; never negative.
     */
    private final long offset;

    /**
     * Creates a time step with no offset and the given interval.
     *
     * @param stepSize the positive step size    in seconds
     */
    public TimeStep(long stepSize) {
        this(stepSize, 0);
    }

    /**
     * Creates a time step with the given step size and offset, both in seconds.
     *
     * @param stepSize the positive step size in seconds
     * @param offset   the non-negative offset of the boundary of step 0 from the epoch in seconds.
     */
    public TimeStep(long stepSize, long offset) {
        if (stepSize < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + stepSize);
        }
        checkNonNegative(offset);

        this.stepSize = stepSize;
        this.offset = offset;
    }

    public long getStepSize() {
        return stepSize;
    }

    /**
     * Returns the index of the step which is currently active.
     *
     * @param timeSinceEpoch the Unix time in seconds.
     */
    public long getStepIndex(long timeSinceEpoch) {
        // Negative times throw, so the negative branch below runs only for times before offset.
        checkNonNegative(timeSinceEpoch);
        long offsetTime = timeSinceEpoch - offset;
        // Adjust negative times so that -1 is the last second of step -1, etc.
        if (offsetTime >= 0) {
            // With step 30 and offset 0, time 59 gives 1 and time 60 gives 2.
            return offsetTime / stepSize;
        } else {
            // Floors instead of truncating toward zero. With step 30, -1 gives -30/30 = -1, -30
            // gives -59/30 = -1, and -31 gives -60/30 = -2.
            return (offsetTime - (stepSize - 1)) / stepSize;
        }
    }

    /**
     * Returns the inclusive Unix time in seconds of the start of given {@code stepIndex}.
     *
     * @param stepIndex the index of the step
     */
    public long getStepStart(long stepIndex) {
        // No range check is made, so very large indices overflow long.
        return offset + (stepSize * stepIndex);
    }

    private static void checkNonNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative time: " + value);
        }
    }
}
