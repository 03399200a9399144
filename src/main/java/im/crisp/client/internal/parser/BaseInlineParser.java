/*
 * Wraps CommonMark's InlineParserImpl so subclasses can turn their own inline syntax into nodes
 * without changing the standard parser. parse() computes the special characters once, picks
 * placeholder characters absent from the input, rewrites the input, delegates, and then walks the
 * tree with PlaceholderVisitor. The nodes and sources maps, keyed by placeholder, are the state
 * shared between the rewriting pass and the visitor. input and position are shared with subclasses
 * through parseCharacter, peek and peekText. Each parse call resets and reuses these same fields.
 */
package im.crisp.client.internal.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;

/**
 * Inline parser that keeps the standard CommonMark inline syntax and lets subclasses parse their own
 * inline formats.
 * <p>
 * A first pass scans the input. At each character registered by {@link #addSpecialCharacters(BitSet)},
 * {@link #parseCharacter(Node)} is called; when it returns a node other than a {@link Text}, the
 * consumed span is replaced by a private-use placeholder character. Code spans, backslash escapes
 * and autolinks are copied untouched, so a special character inside them stays literal. The
 * rewritten input is then parsed by CommonMark's own inline parser, and each placeholder found in
 * the resulting text nodes is swapped for its node (a placeholder left anywhere else gets its
 * original text back).
 */
public class BaseInlineParser implements InlineParser {

    /**
     * Range of the Unicode private use area used for placeholders.
     */
    private static final char FIRST_PLACEHOLDER = '\uE000';
    /**
     * The private use area ends at F8FF, so at most 6400 placeholders exist per parse, fewer when
     * the input already uses some; nodes past that keep their text.
     */
    private static final char LAST_PLACEHOLDER = '\uF8FF';

    /**
     * Autolink such as <code>&lt;https://crisp.chat&gt;</code>, as CommonMark defines it.
     */
    private static final Pattern AUTOLINK = Pattern.compile("<[a-zA-Z][a-zA-Z0-9.+-]{1,31}:[^<>\\x00-\\x20]*>");

    /**
     * Does all the standard inline parsing; this class only rewrites what it is given and patches
     * the result.
     */
    private final InlineParser delegate;
    /**
     * Maps each placeholder to its node. The visitor removes an entry when it places the node, so
     * each node is inserted at most once.
     */
    private final Map<Character, Node> nodes = new HashMap<>();
    /**
     * Maps each placeholder to the exact source text it replaced, used to put the text back where
     * a placeholder lands outside a Text node, such as in a code span or a link destination.
     */
    private final Map<Character, String> sources = new HashMap<>();
    @Nullable
    private BitSet specialCharacters;
    /**
     * Empty until parse runs, so peek and peekText called before then see the end of the input.
     */
    private String input = "";

    /**
     * Current index in the input being parsed.
     */
    protected int position;

    /**
     * Initializes a new inline parser instance.
     *
     * @param context Parser context
     */
    public BaseInlineParser(@NonNull InlineParserContext context) {
        // The delegate gets the same context, so link references and delimiter processors behave
        // as in a plain CommonMark parse.
        delegate = new InlineParserImpl(context);
    }

    @Override
    public void parse(String input, Node block) {
        if (specialCharacters == null) {
            // Computed on first use rather than in the constructor, where a subclass is not ready yet.
            specialCharacters = addSpecialCharacters(new BitSet());
        }
        this.input = input;
        this.position = 0;
        nodes.clear();
        sources.clear();

        // Marks every character of the input, so no placeholder ever collides with a character
        // already present.
        BitSet used = new BitSet();
        for (int i = 0; i < input.length(); i++) {
            used.set(input.charAt(i));
        }

        StringBuilder rewritten = new StringBuilder(input.length());
        // nextClearBit skips any private-use character the input contains; for example, if the
        // input holds U+E000, the first placeholder is U+E001.
        int placeholder = used.nextClearBit(FIRST_PLACEHOLDER);
        while (position < input.length()) {
            int start = position;
            char c = input.charAt(position);
            // A backslash and the character after it are copied together, so an escaped special
            // character never reaches parseCharacter; min keeps a trailing lone backslash within
            // bounds.
            if (c == '\\') {
                position = Math.min(start + 2, input.length());
            } else if (c == '`') {
                // Copying the whole code span keeps special characters inside backticks literal,
                // as CommonMark treats them.
                position = skipCodeSpan(start);
            } else if (c == '<' && peekText(AUTOLINK) != null) {
                // Copied as is below: peekText already moved past the autolink.
            } else if (specialCharacters.get(c)) {
                // The subclass reads from position and is expected to move it past what it
                // consumed.
                Node node = parseCharacter(block);
                // Guarantees progress: a subclass that consumed nothing still moves one character
                // on, so the loop cannot spin forever.
                if (position <= start) {
                    position = start + 1;
                }
                // A Text or null result keeps the consumed span as plain text, copied by the
                // append below; once placeholders run out, further nodes fall back the same way.
                if (node != null && !(node instanceof Text) && placeholder <= LAST_PLACEHOLDER) {
                    char key = (char) placeholder;
                    nodes.put(key, node);
                    // Stores the whole consumed span, for example every character of a custom
                    // token, so restore can rebuild it exactly.
                    sources.put(key, input.substring(start, position));
                    rewritten.append(key);
                    // Finds the next free placeholder after this one, again skipping characters
                    // present in the input.
                    placeholder = used.nextClearBit(placeholder + 1);
                    continue;
                }
            } else {
                position++;
            }
            // Copies the span just scanned verbatim, whichever branch advanced position.
            rewritten.append(input, start, position);
        }

        // When no node was replaced, the original input is parsed and the visitor is skipped.
        if (nodes.isEmpty()) {
            delegate.parse(input, block);
        } else {
            delegate.parse(rewritten.toString(), block);
            block.accept(new PlaceholderVisitor());
            // Releases whatever the visitor did not place, so no node is held until the next
            // parse.
            nodes.clear();
            sources.clear();
        }
    }

    /**
     * Adds the characters that start a custom format.
     *
     * @param list Characters registered so far
     * @return The characters on which {@link #parseCharacter(Node)} is called
     */
    protected BitSet addSpecialCharacters(BitSet list) {
        // By default no character is special, so parse behaves exactly like the delegate.
        return list;
    }

    /**
     * Parses the input at {@link #position}, which holds a special character.
     *
     * @param block Block whose content is being parsed
     * @return The parsed node; a {@link Text} node (or <code>null</code>) keeps the consumed text
     * for normal inline parsing
     */
    @Nullable
    protected Node parseCharacter(@Nullable Node block) {
        if (position >= input.length()) {
            return null;
        }
        // Default behaviour: consumes one character and returns it as Text, so that character is
        // copied unchanged.
        return new Text(String.valueOf(input.charAt(position++)));
    }

    /**
     * @return The character at {@link #position}, or <code>'\0'</code> at the end of the input
     */
    protected char peek() {
        // An actual NUL in the input also returns '\0', so callers cannot tell it from the end.
        return position < input.length() ? input.charAt(position) : '\0';
    }

    /**
     * Matches a pattern at {@link #position}. On success, the position moves past the match.
     *
     * @param pattern Pattern to match
     * @return The matched text, or <code>null</code> if the pattern does not match at the position
     */
    @Nullable
    protected String peekText(@NonNull Pattern pattern) {
        // A position equal to the length is allowed, so a pattern that matches the empty string
        // still succeeds there.
        if (position > input.length()) {
            return null;
        }
        Matcher matcher = pattern.matcher(input);
        // The region makes the match start at position, and lookingAt anchors it there without
        // requiring it to reach the end.
        matcher.region(position, input.length());
        if (!matcher.lookingAt()) {
            return null;
        }
        // Moving position is what lets the autolink branch in parse copy the whole link with one
        // append.
        position = matcher.end();
        return matcher.group();
    }

    /**
     * @return The index after the code span opened by the backticks at <code>start</code>, or after
     * the backticks alone when no run of the same length closes it
     */
    private int skipCodeSpan(int start) {
        int end = start;
        // Counts the opening backtick run, for example 2 for ``a`b``.
        while (end < input.length() && input.charAt(end) == '`') {
            end++;
        }
        int ticks = end - start;
        int i = end;
        while (i < input.length()) {
            if (input.charAt(i) != '`') {
                i++;
                continue;
            }
            int run = i;
            while (i < input.length() && input.charAt(i) == '`') {
                i++;
            }
            // Only a closing run of exactly the same length ends the span: in ``a`b`` (length 7),
            // the single backtick at 3 has run 1 ≠ 2 and is skipped, and the final pair returns 7.
            if (i - run == ticks) {
                return i;
            }
        }
        // Unclosed span: only the opening backticks are copied, and scanning resumes right after
        // them, where special characters take effect again.
        return end;
    }

    /**
     * @return The text with every placeholder turned back into its source text
     */
    @Nullable
    private String restore(@Nullable String text) {
        if (text == null) {
            return null;
        }
        // The builder is created at the first placeholder, so text without any placeholder is
        // returned as the same string.
        StringBuilder builder = null;
        for (int i = 0; i < text.length(); i++) {
            // sources keeps every placeholder of this parse, because the visitor removes entries
            // only from nodes.
            String source = sources.get(text.charAt(i));
            if (source != null && builder == null) {
                builder = new StringBuilder(text.substring(0, i));
            }
            if (builder != null) {
                builder.append(source != null ? source : String.valueOf(text.charAt(i)));
            }
        }
        return builder != null ? builder.toString() : text;
    }

    // PlaceholderVisitor

    /**
     * Swaps the placeholders of the parsed tree for their nodes.
     */
    private final class PlaceholderVisitor extends AbstractVisitor {

        @Override
        public void visit(Text text) {
            String literal = text.getLiteral();
            int segmentStart = 0;
            for (int i = 0; i < literal.length(); i++) {
                // Removing the entry as it is read means the node cannot be inserted a second
                // time.
                Node node = nodes.remove(literal.charAt(i));
                if (node != null) {
                    if (i > segmentStart) {
                        // Text before the placeholder becomes its own node ahead of the inserted
                        // node, keeping document order.
                        text.insertBefore(new Text(literal.substring(segmentStart, i)));
                    }
                    text.insertBefore(node);
                    segmentStart = i + 1;
                }
            }
            // No placeholder was found in this literal, so the node is left untouched.
            if (segmentStart == 0) {
                return;
            }
            // The remainder after the last placeholder stays in the original node, and an empty
            // remainder unlinks it; for example "a", placeholder, "b" becomes Text a, the node,
            // Text b.
            if (segmentStart < literal.length()) {
                text.setLiteral(literal.substring(segmentStart));
            } else {
                text.unlink();
            }
        }

        @Override
        public void visit(Code code) {
            // A node cannot sit inside code text, so any placeholder found there gets its source
            // text back.
            code.setLiteral(restore(code.getLiteral()));
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            htmlInline.setLiteral(restore(htmlInline.getLiteral()));
        }

        @Override
        public void visit(Link link) {
            // Destinations and titles are plain strings, so placeholders in them are restored to
            // source text; the children are still visited so placeholders in the link text become
            // nodes.
            link.setDestination(restore(link.getDestination()));
            link.setTitle(restore(link.getTitle()));
            visitChildren(link);
        }

        @Override
        public void visit(Image image) {
            image.setDestination(restore(image.getDestination()));
            image.setTitle(restore(image.getTitle()));
            visitChildren(image);
        }

    }

}
