/*
 * Markwon span factory that turns the colour in ColorRenderProps.COLOR, or a fixed fallback, into
 * a ForegroundColorSpan.
 */
package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * Builds the foreground color span of a {@link ColorNode}.
 */
public final class ColorSpanFactory implements SpanFactory {

    /**
     * Color used when the render props hold none, or -1 for no span at all.
     */
    private final int spanColor;

    /**
     * -1 is also the int for opaque white (0xFFFFFFFF), so white always means no fallback here.
     */
    public ColorSpanFactory(int spanColor) {
        this.spanColor = spanColor;
    }

    @Nullable
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        Integer color = ColorRenderProps.COLOR.get(props);
        // The props colour wins over the fallback. With spanColor 0xFF000000 and no prop set, the
        // span is black.
        if (color == null) {
            if (spanColor == -1) {
                return null;
            }
            color = spanColor;
        }
        return new ForegroundColorSpan(color);
    }

}
