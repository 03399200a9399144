/*
 * Outgoing action, sent as message:field:submit, that returns a visitor's answer to a field
 * message, naming the message by fingerprint and the field by id.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Submits the value of a field message.
 * Payload: {@code {"fingerprint":1700000000000001,"id":"order","value":"1234"}}
 */
public final class FieldSubmitAction extends OutgoingAction {

    /**
     * Fingerprint of the message that holds the field; values such as 1700000000000001 need a
     * long.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("id")
    private final String id;

    @SerializedName("value")
    private final String value;

    public FieldSubmitAction(long fingerprint, @NonNull String id, @NonNull String value) {
        super("message:field:submit");
        this.fingerprint = fingerprint;
        this.id = id;
        this.value = value;
    }
}
