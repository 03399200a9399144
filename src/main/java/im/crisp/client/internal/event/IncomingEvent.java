/*
 * Base type for events received over the socket or built locally. It carries the socket event name
 * set by the subclass constructor and the optional server error read from JSON. EventDecoder maps
 * subclasses with Gson, then asks isValid, keeping an invalid event only when error is set.
 * Because events can be cached on disk, everything they hold must be Serializable.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An event received from the chat server (or built locally for it), named after its socket event.
 * <p>
 * Subclasses are decoded by {@link EventDecoder} and some are kept in the disk cache, so every
 * field they hold must be {@link Serializable}.
 */
public abstract class IncomingEvent implements Serializable {

    /**
     * The socket event name. Kept when the event is cached, never read from nor written to JSON.
     */
    @EventDecoder.Exclude
    private final String name;

    /**
     * The error type the server attached to the event, e.g. "invalid_session".
     */
    @SerializedName("error")
    @Nullable
    private String error;

    /**
     * The name comes only from the subclass constructor; Gson never writes it because of Exclude.
     */
    protected IncomingEvent(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getError() {
        return error;
    }

    /**
     * @return Whether the decoded event carries what its receivers need. {@link EventDecoder}
     * drops invalid events, unless they carry an error.
     */
    protected boolean isValid() {
        // Subclasses override this to reject payloads missing fields their receivers depend on.
        return true;
    }
}
