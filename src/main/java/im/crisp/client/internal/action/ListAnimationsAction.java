/*
 * Outgoing media:animation:list action carrying one search string, stored unchanged.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Searches animations (GIFs); an empty query lists them all. Payload: {@code {"query":"cat"}}
 */
public final class ListAnimationsAction extends OutgoingAction {

    @SerializedName("query")
    private final String query;

    /**
     * Pass an empty string, not null, to get the unfiltered list.
     */
    public ListAnimationsAction(@NonNull String query) {
        super("media:animation:list");
        this.query = query;
    }
}
