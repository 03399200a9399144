package im.crisp.client.internal.markdown;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;

import im.crisp.client.internal.links.TextLinkPlugin;

/**
 * Renders message markdown (with smileys, colored text and math formulas) into a text view.
 * <p>
 * Links open through {@link im.crisp.client.internal.links.IntentLinkResolver}, and pressing the
 * text shows the theme's press feedback on the given view. A renderer holds that view, so it is
 * meant to be made per bind and not kept beyond the view's life.
 */
public final class MarkdownRenderer {

    private final Markwon markwon;
    @ColorInt
    private final int textColor;
    @ColorInt
    private final int linkColor;

    private MarkdownRenderer(@NonNull Markwon markwon, @ColorInt int textColor, @ColorInt int linkColor) {
        this.markwon = markwon;
        this.textColor = textColor;
        this.linkColor = linkColor;
    }

    /**
     * @param context   Context used to load the smiley images
     * @param view      View showing the press feedback of links (e.g. the message bubble)
     * @param textColor Color of the text, also the fallback of colored runs
     * @param linkColor Color of the links
     * @return A renderer for that view
     */
    @NonNull
    public static MarkdownRenderer create(@NonNull Context context, @NonNull View view, @ColorInt int textColor, @ColorInt int linkColor) {
        Markwon markwon = Markwon.builder(context)
                .usePlugin(CrispMarkdownPlugin.create(context, textColor, true))
                .usePlugin(TextLinkPlugin.create(view))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        builder.linkColor(linkColor);
                    }
                })
                .build();
        return new MarkdownRenderer(markwon, textColor, linkColor);
    }

    /**
     * Renders the markdown into the text view, in this renderer's colors.
     *
     * @param textView View to fill
     * @param markdown Markdown source; <code>null</code> is shown as empty text
     */
    public void setMarkdown(@NonNull TextView textView, @Nullable String markdown) {
        textView.setTextColor(textColor);
        textView.setLinkTextColor(linkColor);
        markwon.setMarkdown(textView, markdown != null ? markdown : "");
    }

}
