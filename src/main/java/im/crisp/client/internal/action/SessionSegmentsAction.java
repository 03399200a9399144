/*
 * Outgoing session:set_segments action carrying segment names and a flag that chooses between
 * adding and replacing them.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds session segments, or replaces them all with {@code overwrite}.
 * Payload: {@code {"segments":["vip"],"overwrite":false}}
 */
public final class SessionSegmentsAction extends OutgoingAction {

    @SerializedName("segments")
    private final List<String> segments;

    /**
     * Because this is a primitive, it is always present in the payload and is false when adding.
     */
    @SerializedName("overwrite")
    private final boolean overwrite;

    public SessionSegmentsAction(@NonNull List<String> segments, boolean overwrite) {
        super("session:set_segments");
        // A copy is taken, so changes to the caller's list after construction are not sent.
        this.segments = new ArrayList<>(segments);
        this.overwrite = overwrite;
    }
}
