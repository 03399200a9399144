/*
 * Gson-built description of a link found in a message: the target URL, a title, a thumbnail and
 * whether it is a plain link or a video. The view reads its flags to pick an icon, a thumbnail and
 * a play marker. open hands the URL to another app and does nothing when there is no URL or no
 * app.
 */
package im.crisp.client.internal.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;

import java.io.Serializable;
import java.net.URL;

/**
 * The preview of a link found in a message.
 * <p>
 * JSON: {@code {"url":"https://example.com/video","title":"A video","image":"http://127.0.0.1:8080/thumb.png","type":"video"}}
 */
public final class MessagePreview implements Serializable {

    /**
     * A type string other than link or video leaves the field null, which hides the icon.
     */
    private enum Type {
        @SerializedName("link") LINK,
        @SerializedName("video") VIDEO
    }

    @SerializedName("url")
    @Nullable
    private URL url;

    @SerializedName("title")
    @Nullable
    private String title;

    @SerializedName("image")
    @Nullable
    private URL image;

    @SerializedName("type")
    @Nullable
    private Type type;

    /**
     * Used by Gson.
     */
    private MessagePreview() {
    }

    public boolean hasIcon() {
        return type != null;
    }

    @DrawableRes
    public int getIconResId() {
        // Anything but VIDEO, including null, yields the link icon, so check hasIcon first when no
        // icon is wanted.
        return type == Type.VIDEO ? R.drawable.crisp_icon_preview_video : R.drawable.crisp_icon_preview_link;
    }

    /**
     * @return The page title, or its URL when it has none.
     */
    @Nullable
    public String getTitle() {
        // A preview with a URL but no title shows the URL's text form; with neither, the result is
        // null.
        return title != null ? title : (url != null ? url.toExternalForm() : null);
    }

    public boolean hasImage() {
        return image != null;
    }

    @Nullable
    public URL getImageUrl() {
        return image;
    }

    public boolean isPlayable() {
        return type == Type.VIDEO;
    }

    /**
     * View the previewed link.
     */
    public void open(@NonNull Context context) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toExternalForm()));
        // Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles this link
        }
    }
}
