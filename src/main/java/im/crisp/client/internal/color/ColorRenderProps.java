/*
 * Holder for a single constant; the prop is null in render props that were never given a colour,
 * and ColorSpanFactory handles that case.
 */
package im.crisp.client.internal.color;

import io.noties.markwon.Prop;

/**
 * Render props used to pass a {@link ColorNode}'s color to {@link ColorSpanFactory}.
 */
public final class ColorRenderProps {

    /**
     * Color of the node being rendered.
     */
    public static final Prop<Integer> COLOR = Prop.of("crisp-color");

    private ColorRenderProps() {
    }

}
