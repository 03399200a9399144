/*
 * Wraps a message's non-null markdown text in an immutable, Serializable object, so text messages
 * carry typed content like files and animations do.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * The content of a text message (markdown). In JSON it is the message's {@code content} string.
 */
public final class TextContent implements Serializable {

    @NonNull
    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
