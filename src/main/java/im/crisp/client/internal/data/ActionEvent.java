/*
 * Gson fills this incoming event with the upload slot the server generated. It carries an id, the
 * signed URL to send the file to, the resource URL the file will have afterwards, a size limit and
 * whether uploading is allowed. Both URLs may be null, so callers check them before use.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

import java.net.URL;

/**
 * The server answered an upload request: where to PUT the file and where it will be served.
 * <p>
 * JSON: {@code {"id":"k3x9a","resource":"http://127.0.0.1:8080/files/k3x9a/photo.png","signed":"http://127.0.0.1:8080/upload/k3x9a?sig=abc","limit":10000000,"allowed":true}}
 */
public final class ActionEvent extends IncomingEvent {

    /**
     * The attachment id of the request
     */
    @SerializedName("id")
    private String id;

    @SerializedName("resource")
    @Nullable
    private URL resource;

    @SerializedName("signed")
    @Nullable
    private URL signed;

    /**
     * Maximum file size in bytes
     */
    @SerializedName("limit")
    private int limit;

    /**
     * False when the upload quota is exceeded
     */
    @SerializedName("allowed")
    private boolean allowed;

    public ActionEvent() {
        // Passes this event's name to IncomingEvent.
        super("bucket:url:upload:generated");
    }

    public String getId() {
        return id;
    }

    @Nullable
    public URL getResource() {
        return resource;
    }

    @Nullable
    public URL getSigned() {
        return signed;
    }

    /**
     * Zero when the JSON omits the field, since Gson leaves the int at its default.
     */
    public int getLimit() {
        return limit;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
