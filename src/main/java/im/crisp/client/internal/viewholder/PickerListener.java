/*
 * Click handler shared by one recycled picker row: when tapped, it asks the adapter to select
 * whatever option that row is bound to at that moment.
 */
package im.crisp.client.internal.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.data.FieldData;

/**
 * Click listener of a {@link PickerAdapter} row: selects the row's option.
 */
final class PickerListener implements View.OnClickListener {

    /**
     * Told which option the visitor picked.
     */
    interface Callback {
        void onOptionSelected(FieldData.Option option);
    }

    private final PickerAdapter adapter;
    private final RecyclerView.ViewHolder holder;

    PickerListener(@NonNull PickerAdapter adapter, @NonNull RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION means the holder is not bound to an item, for example while it is being
        // removed, so the tap is dropped.
        int position = this.holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            this.adapter.select(position);
        }
    }
}
