/*
 * Carries one smiley's ImageSpan with the [start, end) range it covers, ready for a Spannable's
 * setSpan with getSpan, getStart, getEnd and getFlags.
 */
package im.crisp.client.internal.smiley;

import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * An image span drawing a smiley over the range of its text code.
 */
public final class SmileySpan {

    private final ImageSpan span;
    private final int start;
    private final int end;

    /**
     * Package-private, so instances are created from within the smiley package, as SmileyParser
     * does.
     */
    SmileySpan(@NonNull ImageSpan span, int start, int end) {
        this.span = span;
        this.start = start;
        this.end = end;
    }

    @NonNull
    public ImageSpan getSpan() {
        return span;
    }

    /**
     * @return Start of the code in the parsed text (inclusive)
     */
    public int getStart() {
        return start;
    }

    /**
     * @return End of the code in the parsed text (exclusive)
     */
    public int getEnd() {
        return end;
    }

    public int getFlags() {
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the code out of the span.
        return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
    }

}
