/*
 * Styles one channel button in the selector row and opens the channel when it is tapped. bind sets
 * the icon, sizes the button through applyLayoutParams, and builds pressed and default tint lists
 * from the theme so the helpdesk button is drawn with inverted colors compared with the other
 * channels.
 */
package im.crisp.client.internal.selector;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.model.channel.ChannelType;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme;

final class ChannelViewHolder extends RecyclerView.ViewHolder {
    /**
     * In dp, like the two sizes below; applyLayoutParams converts all three to pixels.
     */
    private static final int SPACING = 4;
    private static final int ICON_SIZE = 30;
    private static final int MARGIN = 6;

    private final Context context;
    private final AppCompatImageButton channelButton;

    ChannelViewHolder(@NonNull View itemView) {
        super(itemView);

        context = itemView.getContext();
        channelButton = itemView.findViewById(R.id.crisp_image_channel);
    }

    /**
     * Makes the button a 30dp square with 6dp on its leading side; helpdesk buttons also get 4dp
     * on the trailing side, all others none.
     */
    private void applyLayoutParams(boolean isHelpdesk) {
        int size = (int) DensityUtils.dpToPx(ICON_SIZE);
        int margin = (int) DensityUtils.dpToPx(MARGIN);
        int spacing = (int) DensityUtils.dpToPx(isHelpdesk ? SPACING : 0);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(size, size);

        // In right-to-left layouts the leading side is the right one, so the two margins swap
        // places.
        if (DensityUtils.isRtl()) {
            layoutParams.setMargins(spacing, 0, margin, 0);
        } else {
            layoutParams.setMargins(margin, 0, spacing, 0);
        }

        channelButton.setLayoutParams(layoutParams);
    }

    void bind(@NonNull final Activity activity, @NonNull final ChannelItem channel) {
        int icon = channel.getIcon();

        // An icon of 0 leaves whatever image the holder already shows.
        if (icon != 0) {
            channelButton.setImageResource(icon);
        }

        boolean isHelpdesk = channel.getType() == ChannelType.HELPDESK;
        applyLayoutParams(isHelpdesk);

        int white = context.getResources().getColor(R.color.crisp_white_regular);
        int shade600 = Theme.ThemeColor.getThemeColor().getShade600();
        int[][] states = new int[2][];

        // The pressed set must come first: a ColorStateList takes the first matching set, and the
        // empty set matches every state.
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};

        channelButton.setBackgroundDrawable(new RoundedBackgroundDrawable(white, 30));

        int[] iconColors;
        int[] backgroundColors;

        if (channel.getType() == ChannelType.HELPDESK) {
            // Helpdesk: white icon on a shade600 fill at rest, shade600 icon on white while
            // pressed; every other channel gets the reverse.
            iconColors = new int[]{shade600, white};
            backgroundColors = new int[]{white, shade600};
        } else {
            iconColors = new int[]{white, shade600};
            backgroundColors = new int[]{shade600, white};
        }

        ColorStateList iconColorState = new ColorStateList(states, iconColors);
        ImageViewCompat.setImageTintList(channelButton, iconColorState);

        ColorStateList backgroundColorState = new ColorStateList(states, backgroundColors);
        ViewCompat.setBackgroundTintList(channelButton, backgroundColorState);

        channelButton.setOnClickListener(view -> channel.open(activity));
    }
}
