/*
 * Makes the CommonMark inline parser stop at '$' and try first a math formula, then a colored-text
 * construct, each matched with its own pattern. When neither yields a node, the parser position is
 * restored and the default handling of the character takes over.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Color;

import androidx.annotation.Nullable;

import java.util.BitSet;
import java.util.regex.Matcher;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.math.MathFormula;
import im.crisp.client.internal.parser.BaseInlineParser;

/**
 * Parses math formula and color inline formats.
 */
final class MathInlineParser extends BaseInlineParser {

    /**
     * Initializes a new inline parser instance.
     *
     * @param context Parser context
     */
    MathInlineParser(InlineParserContext context) {
        super(context);
    }

    @Nullable
    private Node parseMathOrColor() {
        int startPos = position;

        String mathFormulaText = peekText(MathFormula.PATTERN);
        if (mathFormulaText != null) {
            Matcher matcher = MathFormula.PATTERN.matcher(mathFormulaText);
            if (matcher.find()) {
                String type = matcher.group(1);
                String formula = matcher.group(2);
                String options = matcher.group(3);
                // A node is built only when type, formula and options all matched. Otherwise null
                // is returned and the color pattern is not tried, because it is reached only when
                // no math text was found.
                if (type != null && formula != null && options != null) {
                    MathFormula mathFormula = new MathFormula(type, formula, options);

                    return MathFormula.toNode(mathFormula);
                }
            }
        } else {
            String colorNodeText = peekText(ColorNode.COLOR_PATTERN);
            if (colorNodeText != null) {
                Matcher matcher = ColorNode.COLOR_PATTERN.matcher(colorNodeText);
                if (matcher.find()) {
                    String hexColor = matcher.group(1);
                    String content = matcher.group(2);
                    if (hexColor != null && content != null) {
                        try {
                            // parseColor throws IllegalArgumentException for an unrecognised
                            // color; the exception is caught so the whole construct falls back to
                            // default parsing.
                            int color = Color.parseColor(hexColor);
                            // The content becomes a single plain Text child, so markdown inside
                            // the colored part is not parsed further.
                            Node contentNode = new Text(content);

                            ColorNode node = new ColorNode(color);
                            node.appendChild(contentNode);

                            return node;
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }

        // Rewinding to the '$' means the fallback in parseCharacter starts from that same
        // character, however far the attempts advanced.
        position = startPos;

        return null;
    }

    // Patch methods

    @Override
    protected BitSet addSpecialCharacters(BitSet list) {
        list = super.addSpecialCharacters(list);
        // Marking '$' as special makes the parser stop there and call parseCharacter, instead of
        // folding '$' into a plain text run.
        list.set('$');

        return list;
    }

    @Nullable
    @Override
    protected Node parseCharacter(@Nullable Node block) {
        Node result = null;

        char c = peek();
        if (c == '$') {
            result = parseMathOrColor();
        }
        if (result == null) {
            result = super.parseCharacter(block);
        }

        return result;
    }

}
