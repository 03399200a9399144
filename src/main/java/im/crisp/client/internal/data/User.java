/*
 * Holds a message author's id, nickname and optional avatar link. Gson fills it from the
 * snake_case keys shown in the example. Getters only, so instances are read-only once decoded.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;

/**
 * The author of a message.
 * <p>
 * JSON: {@code {"user_id":"op1","nickname":"Jane","avatar":"http://127.0.0.1:8080/a.png"}}
 */
public final class User implements Serializable {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("nickname")
    private String nickname;

    /**
     * Null when the key is absent; when decoded with EventDecoder.GSON it is also null for an
     * empty, malformed or non-string value.
     */
    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    /**
     * Used by Gson.
     */
    private User() {
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }
}
