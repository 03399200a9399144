/*
 * Extends Markwon rendering with smiley images, colored text spans and math parsing. The parser
 * gets a custom inline parser for '$' constructs, and only in extended mode also a post processor
 * and an intent-based link resolver. Colored nodes are rendered by a visitor that records their
 * text range and by a span factory built from the configured color. Before each render,
 * processMarkdown stores the trimmed input length in the shared smiley listener, which then uses
 * it for every text chunk the core plugin adds.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.commonmark.parser.Parser;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ColorRenderProps;
import im.crisp.client.internal.color.ColorSpanFactory;
import im.crisp.client.internal.links.IntentLinkResolver;
import im.crisp.client.internal.smiley.SmileyParser;
import im.crisp.client.internal.smiley.SmileySpan;

/**
 * Markwon plugin adding smiley spans, colored text and math parsing.
 */
public final class CrispMarkdownPlugin extends AbstractMarkwonPlugin {

    /**
     * One listener instance serves every render of this plugin, so its smiley size is per-plugin
     * state that each processMarkdown call overwrites.
     */
    private final SmileyTextListener smileyListener;
    private final boolean extended;
    private int spanColor;

    // Private constructor

    private CrispMarkdownPlugin(@NonNull Context context, int color, boolean extended) {
        this.smileyListener = new SmileyTextListener(context);
        this.spanColor = color;
        this.extended = extended;
    }

    @NonNull
    public static CrispMarkdownPlugin create(@NonNull Context context) {
        // Overloads without a color pass -1 as the span color, and overloads without a flag use
        // non-extended mode.
        return new CrispMarkdownPlugin(context, -1, false);
    }

    @NonNull
    public static CrispMarkdownPlugin create(@NonNull Context context, int color) {
        return new CrispMarkdownPlugin(context, color, false);
    }

    @NonNull
    public static CrispMarkdownPlugin create(@NonNull Context context, boolean extended) {
        return new CrispMarkdownPlugin(context, -1, extended);
    }

    @NonNull
    public static CrispMarkdownPlugin create(@NonNull Context context, int color, boolean extended) {
        return new CrispMarkdownPlugin(context, color, extended);
    }

    // Plugin implementation

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        // Requiring CorePlugin attaches the smiley listener to it, so smileys are applied to each
        // text chunk it emits.
        registry.require(
                CorePlugin.class,
                corePlugin -> corePlugin.addOnTextAddedListener(smileyListener)
        );
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        builder.extensions(Collections.singleton(MathParserExtension.create(extended)));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        if (extended) {
            builder.linkResolver(new IntentLinkResolver());
        }
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        MarkwonVisitor.NodeVisitor colorVisitor = (visitor, node) -> {
            ColorNode colorNode = (ColorNode) node;

            // The builder length before visiting the children is the start of the colored range;
            // for example, a length of 5 before the children add "red" gives a span from 5 to 8.
            int length = visitor.length();
            visitor.visitChildren(colorNode);

            // The color goes into the render props before the spans are set, since
            // setSpansForNodeOptional calls the ColorNode factory with these props.
            ColorRenderProps.COLOR.set(visitor.renderProps(), colorNode.getColor());

            visitor.setSpansForNodeOptional(colorNode, length);
        };
        builder.on(ColorNode.class, colorVisitor);
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        ColorSpanFactory colorSpanFactory = new ColorSpanFactory(spanColor);
        builder.setFactory(ColorNode.class, colorSpanFactory);
    }

    @NonNull
    @Override
    public String processMarkdown(@NonNull String markdown) {
        // Leading and trailing whitespace is ignored, so "  :)  " yields 2; this value is what
        // SmileyParser receives for every chunk of this render.
        smileyListener.setSmileySize(markdown.trim().length());
        return super.processMarkdown(markdown);
    }

    // SmileyTextListener

    private static final class SmileyTextListener implements CorePlugin.OnTextAddedListener {

        private final WeakReference<Context> contextRef;
        private int smileySize;

        private SmileyTextListener(@NonNull Context context) {
            // A weak reference keeps the plugin from holding the context alive; once the context
            // is collected, no smiley spans are added.
            this.contextRef = new WeakReference<>(context);
        }

        private void setSmileySize(int size) {
            this.smileySize = size;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            SpannableBuilder builder = visitor.builder();
            Context context = contextRef.get();

            if (context != null) {
                for (SmileySpan smileySpan : SmileyParser.getSmileySpans(context, text, smileySize)) {
                    // Smiley offsets are relative to the added text, so adding start moves them
                    // into builder positions; for example, start 10 and a smiley at 2 to 4 give 12
                    // to 14.
                    builder.setSpan(
                            smileySpan.getSpan(),
                            start + smileySpan.getStart(),
                            start + smileySpan.getEnd(),
                            smileySpan.getFlags()
                    );
                }
            }
        }

    }

}
