package im.crisp.client.internal.message;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;

/**
 * The content of an audio message.
 * <p>
 * JSON: {@code {"url":"http://127.0.0.1:8080/files/voice.m4a","type":"audio/mp4","duration":12}}
 */
public final class AudioMessage implements Serializable {

    @SerializedName("url")
    @Nullable
    private URL url;

    /**
     * MIME type
     */
    @SerializedName("type")
    private String type;

    /**
     * Length in seconds
     */
    @SerializedName("duration")
    private int duration;

    /**
     * Used by Gson.
     */
    private AudioMessage() {
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
