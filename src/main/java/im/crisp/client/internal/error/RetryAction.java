/*
 * Pairs a failure with the Runnable that retries it, so the code that catches it can offer a retry
 * and run that action.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * A failure that can be retried: carries the action that tries again (e.g. reconnecting).
 */
public final class RetryAction extends Exception {

    @NonNull
    private final transient Runnable action;

    public RetryAction(@NonNull Runnable action) {
        super("Retry required");
        this.action = action;
    }

    @NonNull
    public Runnable getAction() {
        return action;
    }
}
