/*
 * Incoming event naming the removed message by its fingerprint.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * A message was removed.
 * <p>
 * JSON: {@code {"fingerprint":1700000000000001}}
 */
public final class MessageRemoved extends IncomingEvent {

    /**
     * No validity check exists, so a missing fingerprint reads as 0.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    public MessageRemoved() {
        super("message:removed");
    }

    public long getFingerprint() {
        return fingerprint;
    }
}
