/*
 * Lists the supported smileys, each pairing its text code with a drawable resource. getList
 * exposes them as a fixed list, and each constant answers its own code and drawable.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import im.crisp.client.R;

/**
 * Smileys offered by the picker and drawn in messages in place of their text code.
 */
public enum Smiley {

    SMILE(":)", R.drawable.crisp_smiley_smile),
    SAD(":(", R.drawable.crisp_smiley_sad),
    LAUGH(":D", R.drawable.crisp_smiley_laugh),
    WINK(";)", R.drawable.crisp_smiley_wink),
    TONGUE(":P", R.drawable.crisp_smiley_tongue),
    SURPRISED(":O", R.drawable.crisp_smiley_surprised),
    HEART("<3", R.drawable.crisp_smiley_heart),
    NEUTRAL(":|", R.drawable.crisp_smiley_neutral);

    /**
     * values() returns a new array on every call, so the list is built once. It is read-only, so
     * callers cannot reorder the picker.
     */
    private static final List<Smiley> LIST = Collections.unmodifiableList(Arrays.asList(values()));

    private final String text;
    @DrawableRes
    private final int drawableResId;

    Smiley(@NonNull String text, @DrawableRes int drawableResId) {
        this.text = text;
        this.drawableResId = drawableResId;
    }

    /**
     * @return Every smiley, in picker order
     */
    @NonNull
    public static List<Smiley> getList() {
        return LIST;
    }

    @DrawableRes
    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * @return The text code of the smiley, e.g. ":)"
     */
    @NonNull
    public String toText() {
        return text;
    }

}
