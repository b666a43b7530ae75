// Stand-in for the host's JobRunnerResponse: outcome and message of one job run.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    /**
     * Only two outcomes; the host's response also reports aborted and unavailable runs.
     */
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (success ? "SUCCESS: " : "FAILED: ") + message;
    }
}
