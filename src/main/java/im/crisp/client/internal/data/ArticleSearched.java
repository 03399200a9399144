/*
 * Incoming event holding a query and its matching articles; Gson builds each Article from the
 * results array. getArticles hands out the list itself, so a change a caller makes to it is seen
 * by every later reader.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpdesk articles matching a search.
 * <p>
 * JSON: {@code {"query":"setup","results":[{"title":"Setting up","locale":"en","slug":"setting-up"}]}}
 */
public final class ArticleSearched extends IncomingEvent {

    @SerializedName("query")
    private String query;

    /**
     * Initialised empty, so a payload without results still yields an empty list.
     */
    @SerializedName("results")
    private List<Article> results = new ArrayList<>();

    public ArticleSearched() {
        super("helpdesk:article:searched");
    }

    public String getQuery() {
        return query;
    }

    @NonNull
    public List<Article> getArticles() {
        return results;
    }

    /**
     * Read-only search hit that only Gson can create, through the private constructor.
     */
    public static final class Article implements Serializable {

        @SerializedName("title")
        private String title;

        @SerializedName("locale")
        private String locale;

        @SerializedName("slug")
        private String slug;

        /**
         * Used by Gson.
         */
        private Article() {
        }

        public String getTitle() {
            return title;
        }

        public String getLocale() {
            return locale;
        }

        public String getSlug() {
            return slug;
        }
    }
}
