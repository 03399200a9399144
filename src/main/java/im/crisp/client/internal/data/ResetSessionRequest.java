/*
 * Carries no data of its own; only the event name passed to IncomingEvent distinguishes it.
 */
package im.crisp.client.internal.data;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * The session must be purged: asked by the server, or by the host app through the public API.
 * <p>
 * JSON: none (the socket event carries no payload)
 */
public final class ResetSessionRequest extends IncomingEvent {

    public ResetSessionRequest() {
        super("session:request:purge");
    }
}
