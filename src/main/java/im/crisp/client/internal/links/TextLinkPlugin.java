/*
 * Markwon plugin that puts the feedback movement method on a TextView after its text is set.
 * configure tells CorePlugin that the movement method is set explicitly, so the core plugin does
 * not install its own. One movement method is built per plugin, around the view passed to create.
 */
package im.crisp.client.internal.links;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

public final class TextLinkPlugin extends AbstractMarkwonPlugin {
    @NonNull
    private final FeedbackLinkMovementMethod movementMethod;

    @NonNull
    public static TextLinkPlugin create(@NonNull View textView) {
        return new TextLinkPlugin(textView);
    }

    private TextLinkPlugin(@NonNull final View textView) {
        this.movementMethod = new FeedbackLinkMovementMethod(textView);
    }

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // A transparent highlight removes the default link-selection colour, leaving the
        // foreground as the only press feedback.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(movementMethod);
    }
}
