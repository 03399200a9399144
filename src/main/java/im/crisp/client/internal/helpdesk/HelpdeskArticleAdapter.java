/*
 * Lists searched helpdesk articles in a RecyclerView, one text row per article. Rows are inflated
 * from crisp_row_helpdesk_article and handed to HelpdeskArticleViewHolder together with the
 * adapter's click listener, and setArticles replaces the whole list and redraws every row.
 */
package im.crisp.client.internal.helpdesk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.ArticleSearched;

import java.util.ArrayList;
import java.util.List;

public class HelpdeskArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final HelpdeskArticleViewHolder.ArticleClickListener listener;
    /**
     * Starts empty, so no rows show until setArticles is called.
     */
    private List<ArticleSearched.Article> articles = new ArrayList<>();

    public HelpdeskArticleAdapter(HelpdeskArticleViewHolder.ArticleClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_helpdesk_article, parent, false);
        return new HelpdeskArticleViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ArticleSearched.Article article = articles.get(position);
        ((HelpdeskArticleViewHolder) holder).bind(article);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public final void setArticles(List<ArticleSearched.Article> articles) {
        // The given list is kept as is, not copied, and notifyDataSetChanged redraws all rows
        // because no per-item changes are tracked.
        this.articles = articles;
        notifyDataSetChanged();
    }
}
