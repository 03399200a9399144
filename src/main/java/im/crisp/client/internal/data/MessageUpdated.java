/*
 * Incoming event carrying the full replacement for an existing message, matched by the same
 * fingerprint. isValid returns false when the message object is absent, since there is nothing to
 * replace the message with.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.model.Message;

/**
 * A message changed; this is its full new version, same fingerprint.
 * <p>
 * JSON: {@code {"message":{"fingerprint":1700000000000001,"type":"text","from":"operator","content":"Hello again!","timestamp":1700000000000}}}
 */
public final class MessageUpdated extends IncomingEvent {

    @SerializedName("message")
    private Message message;

    public MessageUpdated() {
        super("message:updated");
    }

    @NonNull
    public Message getMessage() {
        return message;
    }

    @Override
    protected boolean isValid() {
        return message != null;
    }
}
