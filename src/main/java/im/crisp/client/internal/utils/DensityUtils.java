/*
 * Two stateless static helpers. One converts dp to pixels with the system display metrics, and the
 * other reads the text direction of the default locale.
 */
package im.crisp.client.internal.utils;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Screen density and layout direction helpers, read from the system resources and the default
 * locale, so they work without a context.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * @return {@code dp} converted to pixels with the system display density (negative values
     *         stay negative).
     */
    public static float dpToPx(float dp) {
        // For example, on a screen with density 2.0, dpToPx(240) gives 480f. Callers cast the
        // result to int themselves, which truncates it.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * @return whether the default locale is written right to left.
     */
    public static boolean isRtl() {
        // This follows the default locale only, not a view's own layout direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
