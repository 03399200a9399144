/*
 * Scans a text left to right, trying the known smiley codes wherever one may start, and keeps a
 * match only when a boundary follows it. The sorted SMILEYS list feeds match(), and each accepted
 * code becomes an ImageSpan sized by createSpan, wrapped with its range in a SmileySpan.
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Smiley;

/**
 * Finds the smiley codes of a text and builds the image spans drawing them.
 * <p>
 * A code counts when it stands apart: after the start of the text, a whitespace or another smiley,
 * and before the end of the text, a whitespace, one of <code>.,!?</code> or another smiley. So
 * "Note:Done" keeps its ":D".
 */
public final class SmileyParser {

    /**
     * Smileys by decreasing code length, so the longest code wins.
     */
    private static final List<Smiley> SMILEYS = new ArrayList<>(Smiley.getList());

    static {
        // Longest first, so at a given index a three-character code is tried before any
        // two-character code that is its prefix.
        Collections.sort(SMILEYS, (a, b) -> b.toText().length() - a.toText().length());
    }

    private SmileyParser() {
    }

    /**
     * @param context Context to load the smiley images
     * @param text    Text to search
     * @param size    Length of the whole message: when it equals a code's length, the message is
     *                only that smiley, which is drawn larger
     * @return The spans of the smileys found, in text order
     */
    @NonNull
    public static Iterable<SmileySpan> getSmileySpans(@NonNull Context context, @NonNull String text, int size) {
        List<SmileySpan> spans = new ArrayList<>();
        int index = 0;
        boolean afterSmiley = false;
        while (index < text.length()) {
            // A code may start only at index 0, after whitespace, or directly after a previous
            // smiley, so codes written back to back are all found.
            Smiley smiley = afterSmiley || index == 0 || Character.isWhitespace(text.charAt(index - 1))
                    ? match(text, index)
                    : null;
            int end = smiley != null ? index + smiley.toText().length() : index;
            // Without a boundary after the match, the scan moves one character on with afterSmiley
            // false; for example, in ":Dx" the code at 0 is rejected because of 'x', and index 1
            // is not tried because ':' precedes it, so no span results.
            if (smiley != null && (end == text.length() || isSeparator(text.charAt(end)) || match(text, end) != null)) {
                // size equals the code's length only when the message is that code alone; for
                // example, a two-character code in a message of length 2 is drawn large.
                ImageSpan span = createSpan(context, smiley, size == smiley.toText().length());
                // A code whose drawable fails to load is still skipped over, just without a span.
                if (span != null) {
                    spans.add(new SmileySpan(span, index, end));
                }
                index = end;
                afterSmiley = true;
            } else {
                index++;
                afterSmiley = false;
            }
        }
        return spans;
    }

    @Nullable
    private static Smiley match(@NonNull String text, int index) {
        for (Smiley smiley : SMILEYS) {
            if (text.startsWith(smiley.toText(), index)) {
                return smiley;
            }
        }
        return null;
    }

    private static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == '.' || c == ',' || c == '!' || c == '?';
    }

    @Nullable
    private static ImageSpan createSpan(@NonNull Context context, @NonNull Smiley smiley, boolean large) {
        // ImageSpan sizes itself from the drawable's bounds, so they are set below to a square of
        // the chosen dimension.
        Drawable drawable = context.getDrawable(smiley.getDrawableResId());
        if (drawable == null) {
            return null;
        }
        int side = context.getResources().getDimensionPixelSize(large
                ? R.dimen.crisp_smiley_size_large
                : R.dimen.crisp_smiley_size);
        drawable.setBounds(0, 0, side, side);
        // ALIGN_BOTTOM places the image on the bottom of the line rather than on its baseline.
        return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

}
