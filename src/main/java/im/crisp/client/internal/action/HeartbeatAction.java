/*
 * Outgoing action with no fields, named session:heartbeat, so its payload is an empty object.
 */
package im.crisp.client.internal.action;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Keeps the session alive. Payload: {@code {}}
 */
public final class HeartbeatAction extends OutgoingAction {

    public HeartbeatAction() {
        super("session:heartbeat");
    }
}
