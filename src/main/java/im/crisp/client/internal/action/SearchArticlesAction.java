/*
 * Outgoing helpdesk:article:search action carrying the visitor's query, stored unchanged.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Searches the helpdesk articles. Payload: {@code {"query":"cat"}}
 */
public final class SearchArticlesAction extends OutgoingAction {

    @SerializedName("query")
    private final String query;

    /**
     * The query must be non-null; nothing here trims or checks it.
     */
    public SearchArticlesAction(@NonNull String query) {
        super("helpdesk:article:search");
        this.query = query;
    }
}
