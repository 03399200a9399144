/*
 * Draws a solid rounded rectangle in the drawable bounds. The radius is limited on every draw to
 * half the shorter side. The tint list and tint mode produce a PorterDuff filter, which is rebuilt
 * when the state or the tint changes. A colour filter set directly takes priority over the tint.
 */
package im.crisp.client.internal.utils;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A filled rectangle with rounded corners. The radius is capped at half the shorter side, so a
 * large radius gives a pill or a circle. Supports view background tints (state lists included).
 */
public final class RoundedBackgroundDrawable extends Drawable {

    /**
     * A radius large enough to round the shorter sides fully (pill shape).
     */
    public static final float STYLE_DEFAULT = Float.MAX_VALUE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float cornerRadius;

    @Nullable
    private ColorStateList tint;
    @NonNull
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    @Nullable
    private ColorFilter colorFilter;
    @Nullable
    private PorterDuffColorFilter tintFilter;
    @ColorInt
    private int tintColor;

    /**
     * @param color        fill colour
     * @param cornerRadius corner radius in pixels
     */
    public RoundedBackgroundDrawable(@ColorInt int color, float cornerRadius) {
        this.paint.setColor(color);
        // A negative radius is clamped to 0 and gives square corners.
        this.cornerRadius = Math.max(0f, cornerRadius);
    }

    private float getRadius() {
        Rect bounds = getBounds();
        // For bounds of 100×40 with STYLE_DEFAULT, the radius is min(MAX_VALUE, 40/2) = 20, so the
        // short ends become full semicircles.
        return Math.min(cornerRadius, Math.min(bounds.width(), bounds.height()) / 2f);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        rect.set(getBounds());
        // The filter is chosen on every draw, so setColorFilter(null) brings the tint back without
        // rebuilding it.
        paint.setColorFilter(colorFilter != null ? colorFilter : tintFilter);
        float radius = getRadius();
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        this.tint = tint;
        // The filter is rebuilt at once for the current state, so the new tint shows before any
        // state change.
        updateTintFilter(getState());
        invalidateSelf();
    }

    @Override
    public void setTintMode(@Nullable PorterDuff.Mode tintMode) {
        this.tintMode = tintMode != null ? tintMode : PorterDuff.Mode.SRC_IN;
        // The filter is cleared first, because updateTintFilter keeps the old filter when the
        // colour is unchanged, and that filter would still carry the old mode.
        tintFilter = null;
        updateTintFilter(getState());
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // A tint with a single colour reports not stateful, so state changes never reach
        // onStateChange.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        // Returning true tells the Drawable framework that the look changed and a redraw is
        // needed.
        return updateTintFilter(state);
    }

    /**
     * @return whether the tint colour changed.
     */
    private boolean updateTintFilter(@NonNull int[] state) {
        if (tint == null) {
            boolean changed = tintFilter != null;
            tintFilter = null;
            return changed;
        }
        int color = tint.getColorForState(state, tint.getDefaultColor());
        // A new filter object is only made when the colour for the new state differs from the one
        // last used.
        if (tintFilter != null && color == tintColor) {
            return false;
        }
        tintColor = color;
        tintFilter = new PorterDuffColorFilter(color, tintMode);
        return true;
    }

    @Override
    public int getOpacity() {
        // The result is always translucent, because the rounded corners leave transparent pixels
        // even when the fill is opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
