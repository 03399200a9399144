/*
 * Outgoing session:join action carrying the id of the session to rejoin.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Joins an existing session. Payload: {@code {"session_id":"session_3f2a9c"}}
 */
public final class ResumeSessionAction extends OutgoingAction {

    /**
     * Written under the key session_id, not sessionId.
     */
    @SerializedName("session_id")
    private final String sessionId;

    public ResumeSessionAction(@NonNull String sessionId) {
        super("session:join");
        // The id is stored as given; its format is not checked.
        this.sessionId = sessionId;
    }
}
