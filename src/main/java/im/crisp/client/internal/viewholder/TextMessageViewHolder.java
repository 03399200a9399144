/*
 * Binds a chat message bubble and its optional link preview. setMine colours the bubble, text and
 * preview title by who sent the message, and stores the text colour that renderMarkdown later
 * reuses, so setMine must come before renderMarkdown. bind shows or hides the title row, icon,
 * image and play badge for one preview, and resets all of them when there is none. Both preview
 * click targets open the same preview.
 */
package im.crisp.client.internal.viewholder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;

import im.crisp.client.R;
import im.crisp.client.internal.data.MessagePreview;
import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.utils.AvatarImageView;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme.ThemeColor;

/**
 * Chat message bubble that can carry a link preview: a title row with an optional icon, and an
 * optional image with a play badge.
 */
final class TextMessageViewHolder extends MessageViewHolder {

    /**
     * Text color based on mine status
     */
    private int textColor;

    /**
     * CardView for message bubble
     */
    private final CardView contentCard;

    /**
     * Message text view
     */
    private final TextView messageText;

    /**
     * Preview title layout
     */
    private final LinearLayout titleContainer;

    /**
     * Preview icon
     */
    private final AppCompatImageView titleIcon;

    /**
     * Preview title
     */
    private final AppCompatTextView titleText;

    /**
     * Layout to show preview image
     */
    private final FrameLayout imagePreviewContainer;

    /**
     * Preview image
     */
    private final AvatarImageView imagePreview;

    /**
     * Play icon on image preview.
     */
    private final AppCompatImageView playIcon;

    /**
     * context is not declared in this class and comes from MessageViewHolder. It must already be
     * set when super returns, because the preview image is built from it here.
     */
    TextMessageViewHolder(@NonNull final View itemView) {
        super(itemView);
        contentCard = itemView.findViewById(R.id.crisp_message_content);
        messageText = itemView.findViewById(R.id.crisp_text_message);
        imagePreviewContainer = itemView.findViewById(R.id.crisp_image_preview_message);
        final FrameLayout imagePreviewPlaceholder = itemView.findViewById(R.id.crisp_background_image_preview_message_placeholder);
        // The preview image is built in code and fills the placeholder frame, so the layout must
        // provide that placeholder but not the image view itself.
        imagePreview = new AvatarImageView(context);
        imagePreviewPlaceholder.addView(imagePreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playIcon = itemView.findViewById(R.id.crisp_play_image_preview_message);
        titleContainer = itemView.findViewById(R.id.crisp_title_preview_message);
        titleIcon = itemView.findViewById(R.id.crisp_icon_title_preview_message);
        titleText = itemView.findViewById(R.id.crisp_text_title_preview_message);
    }

    /**
     * Sets if the message is sent by the current user or not.
     *
     * @param mine True if mine.
     */
    @Override
    void setMine(final boolean mine) {
        // The superclass handles its own part of the mine state first. This method then overrides
        // only the bubble, text and preview colours.
        super.setMine(mine);

        // Only the user's own bubbles are raised. Other bubbles stay flat.
        contentCard.setCardElevation(mine ? 4f : 0f);

        final Resources resources = context.getResources();
        final ThemeColor themeColor = ThemeColor.getThemeColor();

        // The two preview colours swap roles by owner. For the user's messages the title row uses
        // the dark theme shade with light icon and text. For other messages it is the reverse.
        final int youBgColor = themeColor.getShade900();
        // A fixed resource colour, not a theme colour, so for other people's messages the title
        // row background does not follow the website theme.
        final int themBgColor = resources.getColor(R.color.crisp_preview_background);

        contentCard.setCardBackgroundColor(mine ? resources.getColor(R.color.crisp_chat_bubble_mine_background) : themeColor.getRegular());
        // Kept in a field for renderMarkdown. If setMine has not run first, this is still the int
        // default 0, which is transparent black.
        textColor = mine ? resources.getColor(R.color.crisp_chat_bubble_mine_foreground) : resources.getColor(R.color.crisp_chat_bubble_theirs_foreground);
        // Links use the same colour as the body text, so they do not stand out from it by colour.
        messageText.setTextColor(textColor);
        messageText.setLinkTextColor(textColor);

        titleContainer.setBackground(new RoundedBackgroundDrawable(mine ? youBgColor : themBgColor, RoundedBackgroundDrawable.STYLE_DEFAULT));
        // A single empty state set matches every view state, so the tint applies whether the icon
        // is pressed, focused or idle.
        ImageViewCompat.setImageTintList(titleIcon, new ColorStateList(new int[][]{new int[]{}}, new int[]{mine ? themBgColor : youBgColor}));
        // The title text uses the same colour as the icon tint, so both contrast with the row
        // background chosen above.
        titleText.setTextColor(mine ? themBgColor : youBgColor);
    }

    void renderMarkdown(@NonNull final String markdown) {
        // This local shadows the inherited context field for the renderer call only.
        final Context context = itemView.getContext();

        // The same colour is passed for both colour arguments, so rendered text matches the
        // bubble's foreground.
        MarkdownRenderer
                .create(context, contentCard, textColor, textColor)
                .setMarkdown(messageText, markdown);
    }

    /**
     * The lambdas below capture userPreview, which is why the parameter is final, and they use the
     * inherited context field.
     */
    void bind(@Nullable final MessagePreview userPreview) {
        // Holders are recycled, so every preview view, listener and image is reset. Otherwise a
        // row without a preview could show or open an earlier message's link.
        if (userPreview == null) {
            titleContainer.setOnClickListener(null);
            titleContainer.setVisibility(View.GONE);
            titleIcon.setImageDrawable(null);
            titleIcon.setVisibility(View.GONE);
            titleText.setText(null);
            imagePreviewContainer.setOnClickListener(null);
            imagePreviewContainer.setVisibility(View.GONE);
            imagePreview.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            messageText.setMinWidth(0);
        } else {
            // Without an icon, the old drawable is cleared as well as hidden, so a recycled row
            // cannot show a previous icon.
            if (userPreview.hasIcon()) {
                titleIcon.setImageResource(userPreview.getIconResId());
                titleIcon.setVisibility(View.VISIBLE);
            } else {
                titleIcon.setImageDrawable(null);
                titleIcon.setVisibility(View.GONE);
            }
            titleText.setText(userPreview.getTitle());
            // Both click targets open the same preview, captured per bind, so a rebind replaces
            // them.
            titleContainer.setOnClickListener(v -> userPreview.open(context));
            titleContainer.setVisibility(View.VISIBLE);

            if (userPreview.hasImage()) {
                // The image loads from its URL into the view built in the constructor. Without an
                // image, the next branch clears the drawable so it does not linger.
                imagePreview.setImageURL(userPreview.getImageUrl());
                // The play badge only appears together with an image, never on its own.
                playIcon.setVisibility(userPreview.isPlayable() ? View.VISIBLE : View.GONE);
                imagePreviewContainer.setOnClickListener(v -> userPreview.open(context));
                imagePreviewContainer.setVisibility(View.VISIBLE);
            } else {
                imagePreviewContainer.setOnClickListener(null);
                imagePreviewContainer.setVisibility(View.GONE);
                imagePreview.setImageDrawable(null);
                playIcon.setVisibility(View.GONE);
            }

            // A preview widens the bubble to at least 180dp. The null branch resets this to 0.
            messageText.setMinWidth((int) DensityUtils.dpToPx(180));
        }
    }
}
