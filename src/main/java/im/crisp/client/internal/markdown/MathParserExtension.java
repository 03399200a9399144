package im.crisp.client.internal.markdown;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

import im.crisp.client.internal.processor.MathPostProcessor;

/**
 * <code>CommonMark</code> extension for parsing math formulas and colored text.
 */
final class MathParserExtension implements Parser.ParserExtension {

    private final boolean withPostProcessor;

    /**
     * Instances are only made through create().
     */
    private MathParserExtension(boolean withPostProcessor) {
        this.withPostProcessor = withPostProcessor;
    }

    /**
     * Creates a new <code>MathParserExtension</code> instance.
     *
     * @param withPostProcessor <code>true</code> to include {@link MathPostProcessor}, <code>false</code> otherwise
     * @return <code>MathParserExtension</code> instance
     */
    /* package */
    static Extension create(boolean withPostProcessor) {
        return new MathParserExtension(withPostProcessor);
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // The builder keeps a single inline parser factory, so this replaces any factory set
        // earlier.
        parserBuilder.inlineParserFactory(MathInlineParser::new);

        if (withPostProcessor) {
            // The post processor is added only in extended mode.
            parserBuilder.postProcessor(new MathPostProcessor());
        }
    }

}
