/*
 * Chooses the chat styles from the app context's night mode, and builds the website colour with
 * its shades from the cached settings. getStyle and getDialogStyle both rely on getMode.
 * ThemeColor reads DataCache afresh on each getThemeColor call, so a colour that changes in the
 * settings shows the next time it is asked for.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.data.ChatSession;

/**
 * Picks the chat styles from the app's night mode, and the chat colours from the website settings.
 */
public final class Theme {

    private Theme() {
    }

    /**
     * @return the activity theme matching the current night mode.
     */
    @StyleRes
    public static int getStyle() {
        // Without an app context, getMode returns UNDEFINED, which is not YES, so the light theme
        // is used.
        return getMode() == Configuration.UI_MODE_NIGHT_YES ? R.style.CrispTheme_Dark : R.style.CrispTheme_Light;
    }

    /**
     * @return the full-screen dialog theme matching the current night mode.
     */
    @StyleRes
    public static int getDialogStyle() {
        return getMode() == Configuration.UI_MODE_NIGHT_YES
                ? R.style.CrispTheme_Dialog_Dark
                : R.style.CrispTheme_Dialog_Light;
    }

    /**
     * Reads the night mode of the app context.
     *
     * @return {@link Configuration#UI_MODE_NIGHT_YES} or {@link Configuration#UI_MODE_NIGHT_NO}
     *         (an undefined mode counts as NO), or 0 while the SDK has no app context.
     */
    public static int getMode() {
        Context context = Crisp.getAppContext();
        if (context == null) {
            return Configuration.UI_MODE_NIGHT_UNDEFINED;
        }
        // Masking keeps only the night bits of uiMode and drops the device-type bits in the same
        // field.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Any value other than YES, including UNDEFINED, is reported as NO, so callers only see
        // two values once a context exists.
        return mode == Configuration.UI_MODE_NIGHT_YES
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO;
    }

    /**
     * The website colour (from the settings' {@code color}, else the default blue) and its darker
     * shades. Shades are the regular colour mixed with black: 600 by 12%, 700 by 24%, 900 by 48%.
     */
    public static final class ThemeColor {

        @ColorInt
        private static final int DEFAULT_COLOR = 0xFF1972F5;

        @ColorInt
        private final int regular;

        private ThemeColor(@ColorInt int regular) {
            this.regular = regular;
        }

        /**
         * @return the colour of the cached settings, or the default blue when there are no settings
         *         yet or their colour cannot be parsed.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            // A missing cache and missing settings both fall through to parse(null), which gives
            // the default colour.
            DataCache cache = DataCache.peekInstance();
            ChatSession settings = cache != null ? cache.getSettings() : null;
            return new ThemeColor(parse(settings != null ? settings.getColor() : null));
        }

        @ColorInt
        private static int parse(@Nullable String hex) {
            if (hex == null || hex.trim().isEmpty()) {
                return DEFAULT_COLOR;
            }
            String value = hex.trim();
            try {
                // A "#" is added when it is missing, so "1972F5" parses as "#1972F5". Anything
                // Color.parseColor rejects, such as "#12345", falls back to the default.
                return Color.parseColor(value.startsWith("#") ? value : "#" + value);
            } catch (IllegalArgumentException e) {
                return DEFAULT_COLOR;
            }
        }

        @ColorInt
        private int darken(float amount) {
            // For the default 0xFF1972F5, shade600 keeps 88% of each channel: red 25→22, green
            // 114→100 (100.32 rounded), blue 245→216 (215.6 rounded). Alpha is left as it was.
            float keep = 1f - amount;
            return Color.argb(Color.alpha(regular),
                    Math.round(Color.red(regular) * keep),
                    Math.round(Color.green(regular) * keep),
                    Math.round(Color.blue(regular) * keep));
        }

        @ColorInt
        public int getRegular() {
            return regular;
        }

        @ColorInt
        public int getShade600() {
            return darken(0.12f);
        }

        @ColorInt
        public int getShade700() {
            return darken(0.24f);
        }

        @ColorInt
        public int getShade900() {
            // Shades are worked out on every call and are not cached.
            return darken(0.48f);
        }

        /**
         * @param alpha opacity from 0 (transparent) to 1 (opaque), replacing the colour's own.
         * @return the colour with that opacity.
         */
        @ColorInt
        public static int addAlpha(@ColorInt int color, float alpha) {
            // Alpha is clamped to 0..1 before scaling, so 0.5 gives round(127.5) = 128 (0x80), and
            // 1.7 gives 255.
            int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
            return (color & 0x00FFFFFF) | (a << 24);
        }
    }
}
