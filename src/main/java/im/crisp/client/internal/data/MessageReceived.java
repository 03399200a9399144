/*
 * Incoming event wrapping one operator message as a Message object. isValid reports false when the
 * message key is missing, which is the case in which getMessage would return null.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.model.Message;

/**
 * An operator message arrived.
 * <p>
 * JSON: {@code {"message":{"fingerprint":1700000000000001,"type":"text","from":"operator","content":"Hello!","timestamp":1700000000000}}}
 */
public final class MessageReceived extends IncomingEvent {

    @SerializedName("message")
    private Message message;

    public MessageReceived() {
        super("message:received");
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
