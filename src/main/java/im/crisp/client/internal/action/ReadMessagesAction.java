/*
 * Outgoing message:read:send action listing the fingerprints of the messages the visitor has read.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks operator messages as read by the visitor. Payload: {@code {"fingerprints":[1700000000000001]}}
 */
public final class ReadMessagesAction extends OutgoingAction {

    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public ReadMessagesAction(@NonNull List<Long> fingerprints) {
        super("message:read:send");
        // Copies the list, so later changes to the caller's list don't alter what is sent.
        this.fingerprints = new ArrayList<>(fingerprints);
    }
}
