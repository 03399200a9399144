/*
 * Declares no fields of its own; the constructor only passes this event's name to IncomingEvent.
 */
package im.crisp.client.internal.data;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * The server refused a session request; the reason is in {@link #getError()}.
 * <p>
 * JSON: {@code {"error":"invalid_session"}}
 */
public final class SessionError extends IncomingEvent {

    public SessionError() {
        super("session:error");
    }
}
