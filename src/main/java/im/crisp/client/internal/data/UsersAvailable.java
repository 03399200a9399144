/*
 * Carries the operators' availability flag. It is built in code from the bare boolean of the
 * socket event, not through Gson, because there is no JSON object to map.
 */
package im.crisp.client.internal.data;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * Whether any operator of the website is available.
 * <p>
 * JSON: none (the socket event carries a bare boolean, e.g. {@code true})
 */
public final class UsersAvailable extends IncomingEvent {

    private final boolean available;

    public UsersAvailable(boolean available) {
        super("website:users:available");
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
