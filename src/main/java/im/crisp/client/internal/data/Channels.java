/*
 * Holds the website's helpdesk, email and phone contacts as Gson reads them, and turns those that
 * are set into ChannelItem buttons. A value counts as set only when it has non-whitespace text, so
 * an empty or blank string hides its button just as null does. getChannels reuses fetchChannel for
 * the helpdesk, so both agree on when a helpdesk exists.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.model.channel.ChannelType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The website's contact channels, part of the settings.
 * <p>
 * JSON: {@code {"helpdesk":"http://127.0.0.1:8080/helpdesk","email":"support@example.com","phone":"+33123456789"}}
 */
public final class Channels implements Serializable {

    @SerializedName("helpdesk")
    @Nullable
    private String helpdesk;

    @SerializedName("email")
    @Nullable
    private String email;

    @SerializedName("phone")
    @Nullable
    private String phone;

    /**
     * @param external Whether opening the channel views the helpdesk in a browser rather than in
     *                 the in-app search
     *
     * @return The helpdesk channel, or null when the website has no helpdesk.
     */
    @Nullable
    public ChannelItem fetchChannel(boolean external) {
        return isSet(helpdesk) ? new ChannelItem(ChannelType.HELPDESK, helpdesk, external) : null;
    }

    /**
     * @return The header's channel buttons: the in-app helpdesk first, then email, then phone.
     */
    @NonNull
    public ArrayList<ChannelItem> getChannels() {
        // A capacity of three fits the most channels this method can add.
        ArrayList<ChannelItem> channels = new ArrayList<>(3);
        ChannelItem helpdeskChannel = fetchChannel(false);
        if (helpdeskChannel != null) {
            channels.add(helpdeskChannel);
        }
        if (isSet(email)) {
            channels.add(new ChannelItem(ChannelType.EMAIL, email, true));
        }
        if (isSet(phone)) {
            channels.add(new ChannelItem(ChannelType.PHONE, phone, true));
        }
        return channels;
    }

    private static boolean isSet(@Nullable String value) {
        // Trimming makes "  " count as unset, the same as null or "".
        return value != null && !value.trim().isEmpty();
    }
}
