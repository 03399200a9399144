/*
 * Keeps one process-wide, weakly held reference to the chat activity, so registering an activity
 * never stops it from being garbage-collected.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Remembers the chat activity last resumed, without keeping it alive.
 */
public final class ActivityRegistry {

    private static final ActivityRegistry INSTANCE = new ActivityRegistry();

    @NonNull
    private WeakReference<AppCompatActivity> activity = new WeakReference<>(null);

    private ActivityRegistry() {
    }

    @NonNull
    public static ActivityRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Makes {@code activity} the current chat activity, replacing the previous one.
     */
    public synchronized void register(@NonNull AppCompatActivity activity) {
        // Synchronized so concurrent registrations swap the reference whole; the last caller wins.
        this.activity = new WeakReference<>(activity);
    }
}
