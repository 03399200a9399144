/*
 * Outgoing typing indicator sent under message:compose:send, whose type key is derived from a flag
 * rather than passed in.
 */
package im.crisp.client.internal.action;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Tells the operator the visitor is typing (with a preview) or stopped.
 * Payload: {@code {"type":"start","excerpt":"Hello"}} or {@code {"type":"stop"}}
 */
public final class ComposeAction extends OutgoingAction {

    @SerializedName("type")
    private final String type;

    @SerializedName("excerpt")
    @Nullable
    private final String excerpt;

    public ComposeAction(@Nullable String excerpt, boolean composing) {
        super("message:compose:send");
        // The flag alone picks start or stop; the excerpt is stored as given either way and may be
        // null.
        this.type = composing ? "start" : "stop";
        this.excerpt = excerpt;
    }
}
