// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.ExecutionOptions.
package com.google.android.gms.drive;

public final class ExecutionOptions {
    public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 0;

    private final int conflictStrategy;

    ExecutionOptions(int conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    public static final class Builder {
        private int conflictStrategy = CONFLICT_STRATEGY_OVERWRITE_REMOTE;

        public Builder setConflictStrategy(int strategy) {
            conflictStrategy = strategy;
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(conflictStrategy);
        }
    }
}
