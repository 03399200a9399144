/*
 * Feeds a fixed list of channel items to a RecyclerView, one round button per item. Each row is
 * inflated from crisp_row_channel and bound with the activity, which the button hands to the
 * channel when it is tapped.
 */
package im.crisp.client.internal.selector;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.channel.ChannelItem;

import java.util.ArrayList;

public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final ArrayList<ChannelItem> channels;

    public ChannelAdapter(@NonNull Activity activity,
                          @NonNull ArrayList<ChannelItem> channels) {
        this.activity = activity;
        // The caller's list is kept, not copied, and the adapter never calls a notify method, so
        // later changes to that list are not announced to the view.
        this.channels = channels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChannelItem channel = channels.get(position);
        ((ChannelViewHolder) holder).bind(activity, channel);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
