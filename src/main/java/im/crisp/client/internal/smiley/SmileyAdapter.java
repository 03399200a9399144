/*
 * Lists smileys in a RecyclerView, one row per item of the given list, in list order. Each row is
 * inflated from the smiley row layout and wrapped in a SmileyViewHolder, which draws the item and
 * handles its tap.
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Smiley;

import java.util.List;

public class SmileyAdapter extends RecyclerView.Adapter {

    private final List<Smiley> items;

    public SmileyAdapter(List<Smiley> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false applies the row's layout params, while
        // RecyclerView attaches the view itself.
        final View view = inflater.inflate(R.layout.crisp_row_smiley, parent, false);
        return new SmileyViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder returns a SmileyViewHolder for every viewType.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SmileyViewHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
