/*
 * Describes an attached file by name, MIME type and optional URL, and lets the UI hand it to
 * another app for viewing. open builds an ACTION_VIEW intent from the URL and type. It does
 * nothing when there is no URL or no app to handle the file. Equality and hashing go through the
 * URL's text form, so two instances read separately from the same JSON compare equal and can serve
 * as map or set keys.
 */
package im.crisp.client.internal.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

/**
 * The content of a file message.
 * <p>
 * JSON: {@code {"name":"photo.png","type":"image/png","url":"http://127.0.0.1:8080/files/photo.png"}}
 */
public final class FileContent implements Serializable {

    @SerializedName("name")
    private String name;

    /**
     * MIME type
     */
    @SerializedName("type")
    private String type;

    @SerializedName("url")
    @Nullable
    private URL url;

    /**
     * Used by Gson.
     */
    private FileContent() {
    }

    public FileContent(String name, String type, @Nullable URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public boolean isImage() {
        // True only for a non-null type with the image/ prefix: "image/png" passes, while
        // "application/pdf" and null do not.
        return type != null && type.startsWith("image/");
    }

    /**
     * View the file with the app that handles its type.
     */
    public void open(@NonNull Context context) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting data and type in one call keeps both, so the system picks an app for that MIME
        // type; calling setData and setType separately would clear the other value.
        intent.setDataAndType(Uri.parse(url.toExternalForm()), type);
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles this file
        }
    }

    /**
     * Files are equal when name, type and URL match, so a cached copy finds its gallery entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileContent)) {
            return false;
        }
        FileContent other = (FileContent) o;
        // URLs are compared by their text form because URL.equals can resolve host names over the
        // network.
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(urlText(), other.urlText());
    }

    @Override
    public int hashCode() {
        // Must hash the same three values that equals compares, using the URL text for the same
        // reason.
        return Objects.hash(name, type, urlText());
    }

    @Nullable
    private String urlText() {
        return url != null ? url.toExternalForm() : null;
    }
}
