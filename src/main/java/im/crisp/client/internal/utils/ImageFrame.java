/*
 * A Drawable that holds one decoded bitmap and how long to show it. Callers size it through the
 * bounds and read getDuration to schedule the next frame. The MAX and DEFAULT constants give
 * shared display limits for animated images.
 */
package im.crisp.client.internal.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One frame of an animated image: draws its bitmap scaled into the drawable bounds.
 */
public final class ImageFrame extends Drawable {
    /**
     * Largest width an animated image is shown at, in pixels (180dp).
     */
    public static final float MAX_WIDTH = DensityUtils.dpToPx(180);

    /**
     * Largest height an animated image is shown at, in pixels (180dp).
     */
    public static final float MAX_HEIGHT = DensityUtils.dpToPx(180);

    /**
     * Display time of a frame when the image gives none, in milliseconds.
     */
    public static final int DEFAULT_DURATION = 100;

    private final Bitmap bitmap;
    private final int duration;
    /**
     * Bitmap filtering smooths the bitmap when it is scaled to bounds that differ from its pixel
     * size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public ImageFrame(@NonNull Bitmap bitmap, int duration) {
        this.bitmap = bitmap;
        this.duration = duration;
    }

    /**
     * @return How long this frame is meant to stay on screen, in milliseconds.
     */
    public int getDuration() {
        return this.duration;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // A null source rectangle draws the whole bitmap stretched to the bounds, so the caller's
        // bounds decide the aspect ratio.
        canvas.drawBitmap(this.bitmap, null, getBounds(), this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        // The drawable invalidates itself so the host view redraws with the new alpha. The same
        // holds for the colour filter below.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The frame reports itself as opaque only when the bitmap has no alpha channel and the
        // paint alpha is still 255.
        return this.bitmap.hasAlpha() || this.paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's pixel size, not scaled to MAX_WIDTH or MAX_HEIGHT.
        return this.bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.bitmap.getHeight();
    }
}
