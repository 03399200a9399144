package im.crisp.client.internal.math;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

import org.commonmark.node.Code;
import org.commonmark.node.Node;

/**
 * A math formula written in a message.
 * <p>
 * Markdown syntax: <code>$math[TYPE]{FORMULA}(OPTIONS)$</code>, for example
 * <code>$math[latex]{x^2 + 1}(inline)$</code>. TYPE names the notation, OPTIONS may be empty
 * (<code>()</code>), and nothing may span lines. Formulas are shown as their source text in
 * monospace, whatever the type and options.
 */
public final class MathFormula {

    /**
     * Matches the math format at a '$'. Group 1 is the type, group 2 the formula, group 3 the
     * options.
     */
    public static final Pattern PATTERN = Pattern.compile("\\$math\\[([^\\]\\n]+)]\\{([^\\n]+?)}\\(([^)\\n]*)\\)\\$");

    private final String formula;

    /**
     * The type and options are required by the syntax but do not change how the formula is shown.
     *
     * @param type    Notation of the formula (group 1)
     * @param formula Formula text (group 2)
     * @param options Display options (group 3)
     */
    public MathFormula(@NonNull String type, @NonNull String formula, @NonNull String options) {
        this.formula = formula;
    }

    /**
     * @param mathFormula Formula to render
     * @return An inline code node holding the trimmed formula text
     */
    @NonNull
    public static Node toNode(@NonNull MathFormula mathFormula) {
        return new Code(mathFormula.formula.trim());
    }

}
