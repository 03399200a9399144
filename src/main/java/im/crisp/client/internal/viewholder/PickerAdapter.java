/*
 * Shows the choices of a picker as a list of pill buttons and keeps one selected row index for the
 * whole list. A tap on a row goes through its PickerListener into select, which moves the index,
 * redraws the rows that changed and reports the chosen option to the callback. onBindViewHolder
 * reads that index to choose each pill's colours, so every change to it must be followed by
 * notifyItemChanged on the affected rows.
 */
package im.crisp.client.internal.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.FieldData;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.StringUtils;
import im.crisp.client.internal.utils.Theme;

import java.util.List;

/**
 * The identity prompt's choices: one button per option showing its label. A tap selects the option
 * and tells the callback. The default option (or the only one) starts selected.
 */
final class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.OptionViewHolder> {

    private final List<FieldData.Option> options;
    private final PickerListener.Callback callback;
    /**
     * Index into options, or NO_POSITION when nothing is selected; it starts empty and stays empty
     * for an empty list.
     */
    private int selected = RecyclerView.NO_POSITION;

    PickerAdapter(@NonNull List<FieldData.Option> options, @NonNull PickerListener.Callback callback) {
        this.options = options;
        this.callback = callback;
        // The first default option wins, and a list of one is always selected. For example, [A,
        // B(default), C(default)] gives 1. This initial choice is never sent to the callback.
        for (int i = 0; i < options.size(); i++) {
            if (options.size() == 1 || options.get(i).isDefault()) {
                this.selected = i;
                break;
            }
        }
    }

    /**
     * Unselects every option.
     */
    void clearSelection() {
        int previous = this.selected;
        this.selected = RecyclerView.NO_POSITION;
        // Only the row that was selected needs a redraw, because no other row shows the selected
        // colours.
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
    }

    /**
     * Position must be a valid index, otherwise options.get throws after the rows were already
     * notified. Choosing the current row again redraws it once and still calls the callback.
     */
    void select(int position) {
        int previous = this.selected;
        this.selected = position;
        if (previous != RecyclerView.NO_POSITION && previous != position) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        this.callback.onOptionSelected(this.options.get(position));
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_picker, parent, false);
        OptionViewHolder holder = new OptionViewHolder(view);
        // One listener per holder, made once. It looks up the position when clicked, so it stays
        // correct after the holder is recycled for another row.
        holder.button.setOnClickListener(new PickerListener(this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        boolean isSelected = position == this.selected;
        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        int white = holder.itemView.getResources().getColor(R.color.crisp_white_regular);
        // Selected: a white pill with theme-coloured text; otherwise a dark theme pill with white text
        holder.button.setBackgroundDrawable(new RoundedBackgroundDrawable(
                isSelected ? white : themeColor.getShade700(), RoundedBackgroundDrawable.STYLE_DEFAULT));
        holder.button.setTextColor(isSelected ? themeColor.getShade900() : white);
        // The label is capitalised for display only; the callback gets the option unchanged.
        holder.button.setText(StringUtils.capitalize(this.options.get(position).getLabel()));
    }

    @Override
    public int getItemCount() {
        return this.options.size();
    }

    static final class OptionViewHolder extends RecyclerView.ViewHolder {
        final AppCompatButton button;

        OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            // The row layout's root view must be an AppCompatButton, or this cast throws.
            this.button = (AppCompatButton) itemView;
        }
    }
}
