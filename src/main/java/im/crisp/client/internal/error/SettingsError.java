/*
 * Signals that the website settings failed to load or save, with the reason as its message.
 */
package im.crisp.client.internal.error;

/**
 * The website settings could not be loaded or saved.
 */
public final class SettingsError extends Exception {

    public SettingsError(String message) {
        super(message);
    }
}
