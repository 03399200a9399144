/*
 * Shows one article title as a clickable text row and reports taps on the bound article to an
 * optional listener.
 */
package im.crisp.client.internal.helpdesk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.ArticleSearched;

public class HelpdeskArticleViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatTextView textView;
    private final ArticleClickListener listener;

    HelpdeskArticleViewHolder(@NonNull View itemView, @Nullable final ArticleClickListener listener) {
        super(itemView);
        // The inflated row itself must be the text view; any other root view fails this cast.
        this.textView = (AppCompatTextView) itemView;
        this.listener = listener;
    }

    final void bind(@NonNull final ArticleSearched.Article article) {
        textView.setText(article.getTitle());

        if (listener != null) {
            // Each bind replaces the click handler, so a recycled row reports the article bound
            // last; with a null listener the row gets no handler at all.
            textView.setOnClickListener(view -> listener.onArticleClick(article));
        }
    }

    public interface ArticleClickListener {
        void onArticleClick(ArticleSearched.Article article);
    }
}
