/*
 * Shows one smiley's drawable in a row; tapping it sends that smiley through the shared
 * ChatController instance.
 */
package im.crisp.client.internal.smiley;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.Smiley;

final class SmileyViewHolder extends RecyclerView.ViewHolder {

    /**
     * Icon view
     */
    private final AppCompatImageView icon;

    SmileyViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.crisp_image_smiley);
    }

    final void bind(@NonNull final Smiley smiley) {
        icon.setImageResource(smiley.getDrawableResId());
        // The listener is replaced on every bind, so a recycled row sends the smiley it currently
        // shows.
        icon.setOnClickListener(v -> ChatController.getInstance().sendSmiley(smiley));
    }
}
