package im.crisp.client.internal.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.StringUtils;

/**
 * Base holder for a message row: side alignment, avatar, and the read/error status area.
 */
class MessageViewHolder extends RecyclerView.ViewHolder {

    protected final Context context;
    protected final AppCompatImageView avatar;
    private final LinearLayout messageLine;
    protected final View content;
    private final FrameLayout status;
    private final LinearLayout statusError;
    private final LinearLayout statusRead;
    /**
     * Kept so updateAvatar can keep the avatar hidden on own messages.
     */
    private boolean mine;

    MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        context = itemView.getContext();
        messageLine = itemView.findViewById(R.id.crisp_message_line);
        avatar = itemView.findViewById(R.id.crisp_message_avatar);
        content = itemView.findViewById(R.id.crisp_message_content);
        status = itemView.findViewById(R.id.crisp_message_status);
        statusError = itemView.findViewById(R.id.crisp_message_status_error);
        AppCompatTextView statusErrorText = itemView.findViewById(R.id.crisp_message_status_error_retry);
        statusErrorText.setText(StringUtils.format(statusErrorText.getText().toString()));
        statusRead = itemView.findViewById(R.id.crisp_message_status_read);
    }

    /**
     * Set the top margin of the element
     *
     * @param newGroup true for no top offset, false to pull the content up over the previous
     *                 message.
     */
    void setTopSpacing(boolean newGroup) {
        // Setting the margins of the content
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        // A message continuing a group gets a -8dp top margin, pulling the content up over the
        // previous message; a new group gets 0. The line is invalidated so the overlap redraws.
        params.setMargins(params.leftMargin, newGroup ? 0 : (int) DensityUtils.dpToPx(-8), params.rightMargin, params.bottomMargin);
        content.setLayoutParams(params);
        messageLine.invalidate();
    }

    /**
     * Whether the message is mine or theirs
     */
    void setMine(boolean mine) {
        this.mine = mine;
        // Setting position
        messageLine.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
        // Setting avatar visibility
        avatar.setVisibility(mine ? View.INVISIBLE : View.VISIBLE);
    }

    final void loadAvatar(Operator operator) {
        // Avatar is requested at 32dp in pixels.
        MediaController.getInstance().loadAvatar(context, avatar, (int) DensityUtils.dpToPx(32),
                operator
        );
    }

    final void setStatus(boolean error, boolean sending) {
        // With read receipts off, only the error branch or the all-hidden branch can apply.
        applyStatus(false, false, error, sending);
    }

    /**
     * Read receipts take priority over errors. With them on, the error view is hidden and the
     * container shows only when showRead is true. An error shows only while not sending, so a
     * resend hides it.
     */
    final void applyStatus(boolean readReceipts, boolean showRead, boolean error, boolean sending) {
        if (readReceipts) {
            // Always show read state if enabled
            statusRead.setVisibility(View.VISIBLE);
            statusError.setVisibility(View.GONE);
            status.setVisibility(showRead ? View.VISIBLE : View.GONE);
        } else if (error && !sending) {
            // Show error state if error has occurred
            statusError.setVisibility(View.VISIBLE);
            statusRead.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
        } else {
            statusRead.setVisibility(View.GONE);
            statusError.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
    }

    void updateAvatar(boolean shouldDisplay) {
        // Own messages never show an avatar, whatever shouldDisplay says.
        avatar.setVisibility((shouldDisplay && !mine) ? View.VISIBLE : View.INVISIBLE);
    }
}
