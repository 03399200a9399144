/*
 * Outgoing action named session:reset with no fields, so it carries nothing beyond that name.
 */
package im.crisp.client.internal.action;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Asks the server to reset the session. Payload: {@code {}}
 */
public final class ResetSessionAction extends OutgoingAction {

    public ResetSessionAction() {
        super("session:reset");
    }
}
