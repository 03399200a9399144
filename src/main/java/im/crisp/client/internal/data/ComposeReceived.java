/*
 * Incoming typing indicator: whether an operator started or stopped composing, an optional excerpt
 * of the draft, and who is typing.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * An operator started or stopped typing.
 * <p>
 * JSON: {@code {"type":"start","excerpt":"Let me check","user":{"user_id":"op1","nickname":"Jane"}}}
 */
public final class ComposeReceived extends IncomingEvent {

    private static final String TYPE_START = "start";

    /**
     * "start" or "stop"
     */
    @SerializedName("type")
    private String type;

    @SerializedName("excerpt")
    @Nullable
    private String excerpt;

    @SerializedName("user")
    @Nullable
    private User user;

    public ComposeReceived() {
        super("message:compose:received");
    }

    public boolean isComposing() {
        // Calling equals on the constant avoids a NullPointerException when type is null. Only
        // exactly "start" counts, so "stop", null or any other value reads as not composing.
        return TYPE_START.equals(type);
    }

    @Nullable
    public String getExcerpt() {
        return excerpt;
    }

    @Nullable
    public User getUser() {
        return user;
    }
}
