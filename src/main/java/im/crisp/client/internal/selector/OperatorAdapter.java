/*
 * Shows up to three operator avatars followed by one count cell. The list is copied at
 * construction, at most four rows are reported, and the row at position 3 shows the total operator
 * count instead of an avatar.
 */
package im.crisp.client.internal.selector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int MAX_VISIBLE = 3;

    private final ArrayList<Operator> operators;

    public OperatorAdapter(@NonNull List<Operator> operators) {
        this.operators = new ArrayList<>(operators);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_operator, parent, false);
        return new OperatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < MAX_VISIBLE) {
            ((OperatorViewHolder) holder).bindOperator(operators.get(position));
        } else {
            ((OperatorViewHolder) holder).bindMore(operators.size());
        }
    }

    @Override
    public int getItemCount() {
        // Example: 7 operators give 4 rows, three avatars then "7+"; 2 operators give two avatar
        // rows and no count cell; 4 operators give three avatars then "4+".
        return Math.min(operators.size(), MAX_VISIBLE + 1);
    }
}
