/*
 * Shows either one operator avatar or a count cell in the same row layout, switching which child
 * is visible. The avatar is loaded through MediaController, and the count cell is drawn on a
 * rounded theme-colored background.
 */
package im.crisp.client.internal.selector;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme;

final class OperatorViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final AppCompatImageView avatarView;
    private final AppCompatTextView moreText;

    OperatorViewHolder(@NonNull View itemView) {
        super(itemView);

        context = itemView.getContext();
        avatarView = itemView.findViewById(R.id.crisp_image_operator);
        moreText = itemView.findViewById(R.id.crisp_text_more);
    }

    void bindOperator(final Operator operator) {
        // Both visibilities are set every time because a recycled holder may last have shown the
        // other child.
        moreText.setVisibility(View.GONE);
        avatarView.setVisibility(View.VISIBLE);

        // The avatar is requested at its 32dp display size, in pixels.
        int size = (int) DensityUtils.dpToPx(32);
        MediaController.getInstance().loadAvatar(context, avatarView, size, operator);
    }

    void bindMore(int totalOperators) {
        avatarView.setVisibility(View.GONE);
        moreText.setVisibility(View.VISIBLE);

        // Example: 9 operators show "9+".
        String text = totalOperators + "+";
        moreText.setText(text);

        int color = Theme.ThemeColor.getThemeColor().getShade600();
        // The background is rebuilt from the current theme color on each bind.
        moreText.setBackgroundDrawable(new RoundedBackgroundDrawable(color, 32));
    }
}
