/*
 * Custom commonmark node for an inline colour span. It keeps only the colour as an int, while its
 * children hold the text.
 */
package im.crisp.client.internal.color;

import androidx.annotation.ColorInt;

import java.util.regex.Pattern;

import org.commonmark.node.CustomNode;

/**
 * Inline node whose children are shown in a given color.
 * <p>
 * Markdown syntax: <code>$color[COLOR]{text}$</code>, where COLOR is anything
 * {@link android.graphics.Color#parseColor(String)} accepts (e.g. <code>#ff0000</code> or
 * <code>red</code>), for example <code>$color[#ff0000]{warning}$</code>. The text is shown as is
 * and cannot span lines.
 */
public final class ColorNode extends CustomNode {

    /**
     * Matches the color format at a '$'. Group 1 is the color, group 2 the text.
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("\\$color\\[([#a-zA-Z0-9]+)]\\{([^\\n]+?)}\\$");

    /**
     * Holds the resolved ARGB int, not group 1's text. Group 2 is lazy and ends at the first }$,
     * so $color[red]{a}b}$ gives the text a}b.
     */
    @ColorInt
    private final int color;

    public ColorNode(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

}
