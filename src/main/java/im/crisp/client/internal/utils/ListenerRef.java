/*
 * Wraps a listener in a WeakReference whose equals and hashCode follow the listener's identity. A
 * list of these references can then find or remove an entry by building a new reference to the
 * same listener, and it does not keep the listener alive.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a listener that equals any other reference to the same listener, so
 * listener lists of references can use {@code contains} and {@code remove}.
 *
 * @param <T> the listener type
 */
public final class ListenerRef<T> extends WeakReference<T> {

    /**
     * Identity hash of the listener, kept so the hash stays the same after it is collected.
     */
    private final int hash;

    public ListenerRef(@NonNull T listener) {
        super(listener);
        // The identity hash is used instead of listener.hashCode(), so equality and hashing stay
        // consistent with the == test in equals.
        this.hash = System.identityHashCode(listener);
    }

    /**
     * Two references are equal when they point at the same live listener.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ListenerRef)) {
            return false;
        }
        T listener = get();
        // Once the listener is collected, get() returns null and the reference equals only itself.
        // A stale entry can then only be removed through the same reference object.
        return listener != null && listener == ((ListenerRef<?>) other).get();
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
