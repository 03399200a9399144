/*
 * Incoming event with the id of a newly created session. isValid reports false when session_id is
 * missing, since there is then no session to join.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * A new session was created; the client joins it next.
 * <p>
 * JSON: {@code {"session_id":"session_3f2a9c"}}
 */
public final class SessionCreated extends IncomingEvent {

    @SerializedName("session_id")
    private String sessionId;

    public SessionCreated() {
        super("session:created");
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected boolean isValid() {
        return sessionId != null;
    }
}
