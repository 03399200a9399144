/*
 * Holds one static helper that hands a Runnable to the main looper's message queue.
 */
package im.crisp.client.internal.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs code on the main (UI) thread.
 */
public final class MainThread {

    private MainThread() {
    }

    /**
     * Queues {@code runnable} on the main looper. It is always posted, never run inline, even when
     * called from the main thread.
     */
    public static void post(@NonNull Runnable runnable) {
        // A new Handler is created on each call. The runnable runs on the next pass of the main
        // looper, after the caller returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
