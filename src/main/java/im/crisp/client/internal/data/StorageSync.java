/*
 * Stands for the server's storage update event; it carries no data of its own beyond the inherited
 * error.
 */
package im.crisp.client.internal.data;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * The server's storage changed; only logged.
 * <p>
 * JSON: {@code {}}
 */
public final class StorageSync extends IncomingEvent {

    public StorageSync() {
        super("storage:sync:update");
    }
}
