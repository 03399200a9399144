/*
 * Holds a GIF's URL and MIME type, either filled by Gson from JSON or built directly. The URL may
 * be null, so callers check getUrl before loading the animation.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;

/**
 * An animation (GIF): the content of an animation message and a search result.
 * <p>
 * JSON: {@code {"url":"http://127.0.0.1:8080/gifs/cat.gif","type":"image/gif"}}
 */
public final class AnimationContent implements Serializable {

    @SerializedName("url")
    @Nullable
    private URL url;

    /**
     * MIME type
     */
    @SerializedName("type")
    private String type;

    /**
     * Used by Gson.
     */
    private AnimationContent() {
    }

    public AnimationContent(@Nullable URL url, String type) {
        this.url = url;
        this.type = type;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
