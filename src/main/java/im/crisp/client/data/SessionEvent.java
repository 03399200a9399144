/*
 * Immutable event that a host app pushes to the session timeline: a required label and a marker
 * colour chosen from a fixed enum.
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * An event recorded in the session's timeline, pushed with {@code Crisp.pushSessionEvent(SessionEvent)}.
 * Sent as {@code {"text":"Signed up","color":"green"}}.
 */
public final class SessionEvent {

    /**
     * Colour of the event's marker in the timeline.
     */
    public enum Color {
        @SerializedName("red") RED,
        @SerializedName("orange") ORANGE,
        @SerializedName("yellow") YELLOW,
        @SerializedName("green") GREEN,
        @SerializedName("blue") BLUE,
        @SerializedName("purple") PURPLE,
        @SerializedName("pink") PINK,
        @SerializedName("brown") BROWN,
        @SerializedName("grey") GREY,
        @SerializedName("black") BLACK
    }

    /**
     * The Java field is called name, but its JSON key is text.
     */
    @SerializedName("text")
    @NonNull
    private final String name;

    @SerializedName("color")
    @NonNull
    private final Color color;

    /**
     * @param name  Event name
     * @param color Event colour
     */
    public SessionEvent(@NonNull String name, @NonNull Color color) {
        // Neither argument is checked here; the @NonNull marks are the caller's contract.
        this.name = name;
        this.color = color;
    }
}
