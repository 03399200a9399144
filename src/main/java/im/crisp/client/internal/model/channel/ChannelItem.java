/*
 * Pairs a channel type with its value and turns it into an icon, a URI and an Intent. open() picks
 * the route: an in-app helpdesk goes through ChatController, and everything else goes through
 * getUri() and an activity chosen by type.
 */
package im.crisp.client.internal.model.channel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.socket.ChatController;

import java.io.Serializable;

/**
 * A way to reach the website: its helpdesk, an email address or a phone number.
 */
public final class ChannelItem implements Serializable {

    @NonNull
    private final ChannelType type;

    @NonNull
    private final String value;

    /**
     * For the helpdesk: open it in a browser rather than in the in-app search.
     */
    private final boolean external;

    /**
     * @param type     Channel type
     * @param value    Helpdesk URL, email address or phone number
     * @param external Whether the helpdesk opens in a browser instead of the in-app search
     */
    public ChannelItem(@NonNull ChannelType type, @NonNull String value, boolean external) {
        this.type = type;
        this.value = value;
        this.external = external;
    }

    @DrawableRes
    public int getIcon() {
        // Any unlisted type returns 0, which is not a drawable resource id.
        switch (type) {
            case HELPDESK:
                return R.drawable.crisp_icon_channel_helpdesk;
            case EMAIL:
                return R.drawable.crisp_icon_channel_email;
            case PHONE:
                return R.drawable.crisp_icon_channel_phone;
            default:
                return 0;
        }
    }

    @NonNull
    public ChannelType getType() {
        return type;
    }

    /**
     * @return The helpdesk URL, a mailto: or a tel: URI.
     */
    @Nullable
    public Uri getUri() {
        switch (type) {
            case HELPDESK:
                // The helpdesk value is parsed as a full URL, while email and phone values are raw
                // text that fromParts encodes as the scheme-specific part, so the caller does not
                // escape them.
                return Uri.parse(value);
            case EMAIL:
                return Uri.fromParts("mailto", value, null);
            case PHONE:
                return Uri.fromParts("tel", value, null);
            default:
                return null;
        }
    }

    /**
     * Open the channel: the in-app helpdesk search, or the app that handles its URI.
     */
    public void open(@NonNull Context context) {
        // The external flag only matters for the helpdesk; email and phone always leave the app.
        if (type == ChannelType.HELPDESK && !external) {
            ChatController.getInstance().showHelpdesk();
            return;
        }
        Uri uri = getUri();
        if (uri == null) {
            return;
        }
        // SENDTO with a mailto: URI opens a mail composer, DIAL with tel: fills the dialer without
        // placing a call, and VIEW opens the helpdesk URL.
        String action = type == ChannelType.EMAIL ? Intent.ACTION_SENDTO
                : type == ChannelType.PHONE ? Intent.ACTION_DIAL
                : Intent.ACTION_VIEW;
        Intent intent = new Intent(action, uri);
        // Starting an activity from a non-Activity context, such as the application context, needs
        // NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no installed app handles the intent, the exception is swallowed and the tap does
        // nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles this channel
        }
    }
}
