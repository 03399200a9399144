/*
 * Outgoing message:send action that wraps a whole Message and builds its payload from that message
 * on demand.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import im.crisp.client.internal.event.OutgoingAction;
import im.crisp.client.internal.model.Message;

import org.json.JSONObject;

/**
 * Sends a visitor message. Payload: the message JSON at top level, e.g.
 * {@code {"fingerprint":1700000000000001,"type":"text","from":"user","content":"Hi","timestamp":1700000000000,"read":false}}
 */
public final class SendMessageAction extends OutgoingAction {

    @NonNull
    private final Message message;

    public SendMessageAction(@NonNull Message message) {
        super("message:send");
        this.message = message;
    }

    @NonNull
    @Override
    public JSONObject getPayload() {
        // Replaces the inherited payload with the one toPayload builds from the wrapped message.
        return toPayload(message);
    }
}
