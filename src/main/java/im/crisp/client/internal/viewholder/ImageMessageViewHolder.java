package im.crisp.client.internal.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.utils.AvatarImageView;
import im.crisp.client.internal.utils.DensityUtils;

import java.net.URL;

/**
 * Adds an AvatarImageView that fills the message content frame.
 */
final class ImageMessageViewHolder extends MessageViewHolder {
    public static final int MAX_WIDTH = (int) DensityUtils.dpToPx(180);
    public static final int MIN_HEIGHT = (int) DensityUtils.dpToPx(100);
    public static final int MARGIN_SMALL = (int) DensityUtils.dpToPx(6);
    public static final int MARGIN_LARGE = (int) DensityUtils.dpToPx(7);
    private AvatarImageView imageView;

    ImageMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        FrameLayout messageContent = itemView.findViewById(R.id.crisp_message_content);
        imageView = new AvatarImageView(context);
        messageContent.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Set the top margin of the element
     *
     * @param newGroup true to apply the large top margin, false for no top margin
     */
    @Override
    void setTopSpacing(boolean newGroup) {
        // Setting the margins of the content
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        // true gives a 7dp top margin, false gives 0. The base class uses 0 and -8dp instead. The
        // side and bottom margins are kept.
        params.setMargins(params.leftMargin, newGroup ? MARGIN_LARGE : 0,
                params.rightMargin, params.bottomMargin);
        content.setLayoutParams(params);
    }

    /*
     * Set image URL
     * @param url Image URL
     */
    void setImageUrl(@NonNull URL url) {
        // The image view handles loading the URL; this holder does nothing else with it.
        imageView.setImageURL(url);
    }
}
