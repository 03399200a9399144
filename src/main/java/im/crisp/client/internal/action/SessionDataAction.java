/*
 * Outgoing session:set_data action carrying a key-value map of session data.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets session data (booleans, numbers, strings). Payload: {@code {"data":{"plan":"pro","seats":3}}}
 */
public final class SessionDataAction extends OutgoingAction {

    @SerializedName("data")
    private final Map<String, Object> data;

    public SessionDataAction(@NonNull Map<String, Object> data) {
        super("session:set_data");
        // Copies the map into a new HashMap so that later changes by the caller don't reach the
        // payload; the values themselves are still shared.
        this.data = new HashMap<>(data);
    }
}
