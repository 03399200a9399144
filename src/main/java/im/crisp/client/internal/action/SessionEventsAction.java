/*
 * Outgoing session:push_events action carrying a batch of SessionEvent objects, each written with
 * its text and color keys.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.event.OutgoingAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes session events. Payload: {@code {"events":[{"text":"Signed up","color":"green"}]}}
 */
public final class SessionEventsAction extends OutgoingAction {

    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEventsAction(@NonNull List<SessionEvent> events) {
        super("session:push_events");
        // Copies the list, so the caller may reuse or clear it after building the action.
        this.events = new ArrayList<>(events);
    }
}
