/*
 * Incoming event holding the website settings: website id, socket URL, theme colour and operators,
 * plus three nested groups for options, the website's own contact and its channels. The nested
 * groups are final fields created up front, so they are never null even when the JSON leaves them
 * out. Gson fills their contents when the keys are present. isValid rejects a payload that lacks
 * the website id or the socket URL.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.model.channel.ChannelType;

import java.io.Serializable;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * The website settings, loaded from the settings endpoint.
 * <p>
 * JSON: {@code {"website":"w-123","socket_url":"http://127.0.0.1:8080/socket.io","color":"#1972F5","operators":[{"user_id":"op1","nickname":"Jane","avatar":"http://127.0.0.1:8080/a.png"}],"options":{"contact_types":["email","phone"],"force_identify":false,"dead_banner":true},"contact":{"type":"email","value":"support@example.com"},"channels":{"helpdesk":"http://127.0.0.1:8080/helpdesk","email":"support@example.com","phone":null}}}
 */
public final class ChatSession extends IncomingEvent {

    @SerializedName("website")
    private String website;

    @SerializedName("socket_url")
    private URL socketUrl;

    /**
     * Theme colour, e.g. "#1972F5"
     */
    @SerializedName("color")
    @Nullable
    private String color;

    /**
     * Starts empty, so getOperators gives an empty list when the key is absent.
     */
    @SerializedName("operators")
    private List<Operator> operators = new ArrayList<>();

    @SerializedName("options")
    public final Options options = new Options();

    @SerializedName("contact")
    public final Contact contact = new Contact();

    @SerializedName("channels")
    public final Channels channels = new Channels();

    public ChatSession() {
        super("website:settings");
    }

    public String getWebsite() {
        return website;
    }

    public URL getSocketUrl() {
        return socketUrl;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    @NonNull
    public List<Operator> getOperators() {
        return operators;
    }

    @Override
    protected boolean isValid() {
        // Both values must be present; colour, operators and the nested groups are optional.
        return website != null && socketUrl != null;
    }

    public static final class Options implements Serializable {

        /**
         * Gson turns a string that matches no ChatStatusType into a null entry here, and
         * getContactTypes filters those entries out.
         */
        @SerializedName("contact_types")
        private ArrayList<ChatStatusType> contactTypes = new ArrayList<>();

        @SerializedName("force_identify")
        private boolean forceIdentify;

        /**
         * Whether the dead banner shows when no operator answers for a while
         */
        @SerializedName("dead_banner")
        public boolean deadBannerEnabled;

        /**
         * @return The contact types the visitor may leave; unknown JSON values are left out.
         */
        @NonNull
        public AbstractCollection<ChatStatusType> getContactTypes() {
            // Builds a fresh list, so callers may change the result without touching the settings.
            // For example, two known types and one unrecognised string give a list of two.
            ArrayList<ChatStatusType> types = new ArrayList<>(contactTypes.size());
            for (ChatStatusType type : contactTypes) {
                if (type != null) {
                    types.add(type);
                }
            }
            return types;
        }

        /**
         * @return Whether the visitor must leave a contact.
         */
        public boolean isForced() {
            // False when the JSON omits force_identify.
            return forceIdentify;
        }
    }

    public static final class Contact implements Serializable {

        @SerializedName("type")
        @Nullable
        private ChatStatusType type;

        @SerializedName("value")
        @Nullable
        private String value;

        /**
         * @return The website's own contact as a channel (mailto or tel), or null when unset.
         */
        @Nullable
        public ChannelItem getChannel() {
            // A null type, a null value or a blank value such as " " all mean there is no contact.
            if (type == null || value == null || value.trim().isEmpty()) {
                return null;
            }
            // Only PHONE maps to a phone channel; every other contact type becomes an email
            // channel, and both are always external.
            return new ChannelItem(type == ChatStatusType.PHONE ? ChannelType.PHONE : ChannelType.EMAIL, value, true);
        }
    }
}
