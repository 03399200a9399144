/*
 * Incoming event carrying a search query and the animations found for it, each an AnimationContent
 * that Gson builds from the results array.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.event.IncomingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations (GIFs) matching a search.
 * <p>
 * JSON: {@code {"query":"cat","results":[{"url":"http://127.0.0.1:8080/gifs/cat.gif","type":"image/gif"}]}}
 */
public final class AnimationsListed extends IncomingEvent {

    @SerializedName("query")
    private String query;

    /**
     * Starts empty, so getResults returns an empty list rather than null when the JSON has no
     * results key.
     */
    @SerializedName("results")
    private List<AnimationContent> results = new ArrayList<>();

    public AnimationsListed() {
        super("media:animation:listed");
    }

    public String getQuery() {
        return query;
    }

    @NonNull
    public List<AnimationContent> getResults() {
        return results;
    }
}
