/*
 * Wraps an error code reported by the chat server as a checked exception, with the code as its
 * message.
 */
package im.crisp.client.internal.error;

/**
 * An error the chat server reported, e.g. "email:invalid_format".
 */
public final class ChatError extends Exception {

    public ChatError(String message) {
        super(message);
    }
}
