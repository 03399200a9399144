/*
 * Gson-built status of the team for a session: a type, which is null for an unknown or absent
 * value, and a millisecond timestamp.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Availability of the website's team for a session, and since when.
 * <p>
 * JSON: {@code {"type":"dead","date":1700000000000}}
 */
public final class SessionStatus implements Serializable {

    public enum Type {
        @SerializedName("online") ONLINE,
        @SerializedName("away") AWAY,
        @SerializedName("dead") DEAD
    }

    @SerializedName("type")
    private Type type;

    /**
     * Milliseconds since the epoch
     */
    @SerializedName("date")
    private long date;

    /**
     * Used by Gson.
     */
    private SessionStatus() {
    }

    public Type getType() {
        return type;
    }

    @NonNull
    public Date getDate() {
        // Returns a new Date on each call, so changing it leaves the stored value intact; a
        // missing date gives the epoch.
        return new Date(date);
    }
}
