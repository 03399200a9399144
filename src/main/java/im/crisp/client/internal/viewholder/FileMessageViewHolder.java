/*
 * Shows a file message as a card holding the file name and a download control that opens the file.
 * The base constructor finds the shared views, and setMine first runs the base alignment and
 * avatar logic, then colors the card, name and control for the sender's side. Bind only sets the
 * name and click action, so setMine must be called for styling.
 */
package im.crisp.client.internal.viewholder;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme;

/**
 * Shows a file's name with a download control, styled for the mine or theirs side.
 */
final class FileMessageViewHolder extends MessageViewHolder {
    private final CardView messageCard;
    private final AppCompatTextView textMessage;
    private final AppCompatTextView downloadMessage;

    FileMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        // This is the same content view the base class holds as content and shifts with its top
        // margin.
        messageCard = itemView.findViewById(R.id.crisp_message_content);
        textMessage = itemView.findViewById(R.id.crisp_text_message);
        downloadMessage = itemView.findViewById(R.id.crisp_download_message);
    }

    @Override
    void setMine(boolean mine) {
        super.setMine(mine);
        // Apply elevation only to mine messages
        messageCard.setCardElevation(mine ? 4f : 0f);
        // Apply the custom style
        Resources resources = context.getResources();
        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        int mainTextColor = themeColor.getShade900();
        int black = resources.getColor(R.color.crisp_theme_black_regular);
        int lightGray = resources.getColor(R.color.crisp_preview_background);
        // Theirs cards take the theme's regular color, so they follow the current theme, while
        // mine uses a fixed resource color.
        messageCard.setCardBackgroundColor(mine ?
                resources.getColor(R.color.crisp_chat_bubble_mine_background) : themeColor.getRegular()
        );
        textMessage.setTextColor(
                mine ?
                        resources.getColor(R.color.crisp_chat_bubble_mine_foreground) :
                        resources.getColor(R.color.crisp_chat_bubble_theirs_foreground)
        );
        downloadMessage.setBackgroundDrawable(
                new RoundedBackgroundDrawable(mine ? black : lightGray, RoundedBackgroundDrawable.STYLE_DEFAULT)
        );
        // Text and fill swap between sides: mine is light gray on black, theirs is shade 900 on
        // light gray, so the label stays readable against its own fill.
        downloadMessage.setTextColor(mine ? lightGray : mainTextColor);
    }

    void bind(@NonNull FileContent file) {
        textMessage.setText(file.getName());
        // Each bind replaces the listener, so a recycled holder opens only the file bound last.
        downloadMessage.setOnClickListener(v -> file.open(context));
    }
}
