/*
 * Incoming event listing the fingerprints of visitor messages the operator has read. The list
 * starts empty, so a payload without fingerprints yields an empty list, not null.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator read these visitor messages.
 * <p>
 * JSON: {@code {"fingerprints":[1700000000000001,1700000000000002]}}
 */
public final class MessageRead extends IncomingEvent {

    @SerializedName("fingerprints")
    private List<Long> fingerprints = new ArrayList<>();

    public MessageRead() {
        super("message:acknowledge:read:send");
    }

    @NonNull
    public List<Long> getFingerprints() {
        return fingerprints;
    }
}
