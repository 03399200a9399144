/*
 * Base type for events sent to the server. A subclass passes the socket name to the constructor,
 * and getPayload serializes the subclass's own fields with EventDecoder.GSON into an org.json
 * object. The name stays out of the payload because Gson skips transient fields by default.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action sent to the chat server: the socket event name plus a JSON payload made of the
 * action's own fields.
 */
public abstract class OutgoingAction {

    /**
     * The socket event name; transient, so it is not part of the payload.
     */
    private final transient String name;

    protected OutgoingAction(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * @return The action's fields serialized with {@link EventDecoder#GSON}.
     */
    @NonNull
    public JSONObject getPayload() {
        return toPayload(this);
    }

    /**
     * Serialize an object into a payload. An object that cannot be converted gives an empty payload.
     */
    @NonNull
    protected static JSONObject toPayload(@NonNull Object source) {
        try {
            // The Gson text is parsed back into a JSONObject. A source that serializes to a
            // non-object, such as a string, makes JSONObject throw, and that falls back to the
            // empty payload.
            return new JSONObject(EventDecoder.GSON.toJson(source));
        } catch (JSONException | RuntimeException e) {
            return new JSONObject();
        }
    }
}
