/*
 * Incoming event that Gson fills with a single suggested article's title, locale and slug. Any
 * field missing from the JSON stays null, and no validity check is overridden.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

/**
 * A helpdesk article suggested for the current search.
 * <p>
 * JSON: {@code {"title":"Setting up","locale":"en","slug":"setting-up"}}
 */
public final class ArticleDetailEvent extends IncomingEvent {

    @SerializedName("title")
    private String title;

    @SerializedName("locale")
    private String locale;

    @SerializedName("slug")
    private String slug;

    public ArticleDetailEvent() {
        super("helpdesk:article:suggested");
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
