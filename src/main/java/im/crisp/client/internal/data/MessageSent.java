/*
 * Incoming event with the server's copy of a message the visitor sent, as a Message. isValid is
 * false when the payload has no message object, so a null from getMessage only comes from an
 * invalid event.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.model.Message;

/**
 * The server confirmed a message the visitor sent.
 * <p>
 * JSON: {@code {"message":{"fingerprint":1700000000000001,"type":"text","from":"user","content":"Hi","timestamp":1700000000000}}}
 */
public final class MessageSent extends IncomingEvent {

    @SerializedName("message")
    private Message message;

    public MessageSent() {
        super("message:sent");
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
