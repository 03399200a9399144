/*
 * Shows one picture that MediaController fetches from a URL and puts into this view. The
 * constructor fixes the sizing rules, and setImageURL hands the view and the URL to the shared
 * controller.
 */
package im.crisp.client.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.cache.MediaController;

import java.net.URL;

/**
 * Image view showing a picture loaded from a URL through {@link MediaController}. It fills its
 * width, takes the picture's height up to 240dp when its own height is not fixed, and crops what
 * overflows.
 */
public final class AvatarImageView extends AppCompatImageView {

    public AvatarImageView(@NonNull Context context) {
        super(context);
        setAdjustViewBounds(true);
        // The 240dp cap only takes effect because adjust-view-bounds was switched on just above.
        // Without it, the view would ignore the max height and a tall picture could take any
        // height.
        setMaxHeight((int) DensityUtils.dpToPx(240));
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Loads and shows the picture at the URL; null empties the view.
     */
    public void setImageURL(@Nullable URL url) {
        MediaController.getInstance().loadPicture(this, url);
    }
}
