/*
 * Drives an animation search screen. Text edits are debounced on the main thread and sent as a
 * trimmed query through ChatController, whose AnimationsListed replies arrive on a listener
 * registered between onStart and onStop. Replies are moved to the UI thread, then checked against
 * lastQuery, so answers for older queries are dropped. They are then copied into GifAdapter, whose
 * cells load their preview through MediaController and send their animation when tapped. onStart
 * also fires an immediate search, so the grid fills before any typing.
 */
package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.AnimatedImage;
import im.crisp.client.internal.utils.Smiley;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment of the media selection that searches the server's animations and sends the one tapped.
 */
public final class GifsFragment extends Fragment {

    /**
     * Number of columns in the grid.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * Typing waits this long after the last change before searching.
     */
    private static final int SEARCH_DELAY_MS = 300;

    /**
     * Bound to the main looper, so the debounced search runs on the UI thread, where the text
     * field may be read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance because removeCallbacks matches by identity; a fresh method reference
     * each time would never be cancelled.
     */
    private final Runnable searchRunnable = this::search;
    /**
     * Created with the fragment, so results survive a recreated view until the next search
     * replaces them.
     */
    private final GifAdapter adapter = new GifAdapter();

    private AppCompatEditText searchField;
    private AppCompatTextView emptyView;

    /**
     * The last query sent, trimmed; results for any other query are stale and dropped.
     */
    private String lastQuery = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_gifs, container, false);
        searchField = view.findViewById(R.id.crisp_gifs_search);
        emptyView = view.findViewById(R.id.crisp_gifs_empty);
        RecyclerView grid = view.findViewById(R.id.crisp_gifs_grid);
        grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), SPAN_COUNT));
        grid.setAdapter(adapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: only the last change within the delay is searched.
                handler.removeCallbacks(searchRunnable);
                // For example, typing c, ca and cat less than 300 ms apart leaves a single search
                // for cat, 300 ms after the last key.
                handler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key bypasses the delay; search cancels any pending debounced run, so
                // the same query is not sent twice.
                search();
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still happens.
            return false;
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added before searching, so a reply cannot arrive unheard; onStop removes
        // it in the same pairing.
        ChatController.getInstance().addListener(listener);
        // Lists the animations for the current field ("" at first) right away.
        search();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A pending debounced search is cancelled, so nothing is sent while stopped.
        handler.removeCallbacks(searchRunnable);
        ChatController.getInstance().removeListener(listener);
    }

    /**
     * Sends the search for the field's text now, replacing any pending debounced search.
     */
    private void search() {
        handler.removeCallbacks(searchRunnable);
        // Guards a call made before onCreateView has set the field.
        if (searchField == null) {
            return;
        }
        Editable text = searchField.getText();
        // lastQuery is set before the request goes out, so the reply can be matched against it in
        // showResults.
        lastQuery = text != null ? text.toString().trim() : "";
        ChatController.getInstance().searchAnimations(lastQuery);
    }

    private void showResults(@NonNull AnimationsListed event) {
        String query = event.getQuery();
        // Drops replies once the view is gone, and replies to other queries. For example, with
        // lastQuery cat, a reply for " Cat " is shown (trimmed, case ignored), one for ca is
        // dropped, and one with a null query is accepted.
        if (getView() == null || (query != null && !query.trim().equalsIgnoreCase(lastQuery))) {
            return;
        }
        adapter.setItems(event.getResults());
        // The empty message shows only when the accepted reply has no results.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The grid of animations: each cell shows the first frame and sends its animation when tapped.
     */
    private static final class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {
        private final List<AnimationContent> items = new ArrayList<>();

        void setItems(@NonNull List<AnimationContent> animations) {
            // The results are copied into the adapter's own list, so later changes to the event's
            // list do not reach the grid.
            items.clear();
            items.addAll(animations);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_gif, parent, false);
            return new GifViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One cell; it is its own {@link MediaController.MediaListener}, so a reused cell's new request
     * replaces its old one.
     */
    private static final class GifViewHolder extends RecyclerView.ViewHolder
            implements MediaController.MediaListener {
        private final AppCompatImageView imageView;

        GifViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.crisp_image_gif);
        }

        void bind(@NonNull final AnimationContent animation) {
            // The click listener is reset on every bind, so a reused cell always sends the
            // animation it currently shows.
            imageView.setOnClickListener(v -> ChatController.getInstance().sendAnimation(animation));
            MediaController.getInstance().loadImage(animation, this);
        }

        @Override
        public void onImageLoaded(@NonNull AnimatedImage image) {
            // A decoded image stands on its first frame, which is enough for a still preview.
            imageView.setImageBitmap(image.getBitmap());
        }

        @Override
        public void onRecycle() {
            // Empties the cell, so no previous frame remains shown in it.
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Listens to {@link ChatController.ChatListener} events to fill the grid.
     */
    private final ChatController.ChatListener listener = new ChatController.ChatListener() {
        @Override
        public void onAnimationsListed(@NonNull AnimationsListed event) {
            // The reply can arrive off the main thread, so the work is posted to the UI thread;
            // once detached, there is no activity and the reply is ignored.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showResults(event));
            }
        }

        // Unsupported callbacks
        @Override public void onSocketConnected() {}
        @Override public void onSocketDisconnected() {}
        @Override public void onSessionReset() {}
        @Override public void onHelpdeskRequested() {}
        @Override public void onGalleryDismissed() {}
        @Override public void onMessageError() {}
        @Override public void onSessionLoaded(@NonNull ConnectionEvent session) {}
        @Override public void onSettingsUpdated(@NonNull ChatSession settings) {}
        @Override public void onSmileySelected(Smiley smiley) {}
        @Override public void onAnimationSelected(AnimationContent animation) {}
        @Override public void onGalleryRequested(@NonNull FileContent file) {}
        @Override public void onMediaSelectionToggled(boolean visible) {}
        @Override public void onChatStatusChanged(ChatStatusType type) {}
        @Override public void onActionEvent(@NonNull ActionEvent event) {}
        @Override public void onArticlesSearched(@NonNull ArticleSearched event) {}
        @Override public void onArticleDetail(@NonNull ArticleDetailEvent event) {}
        @Override public void onError(@NonNull Throwable error) {}
        @Override public void onMessagesRead(@NonNull List<Long> fingerprints) {}
        @Override public void onMessageSent(@NonNull Message message) {}
        @Override public void onMessageReceived(@NonNull Message message) {}
        @Override public void onMessageUpdated(@NonNull Message message) {}
        @Override public void onMessageDelivered(@NonNull Message message) {}
        @Override public void onMessageRemoved(@NonNull Message message) {}
        @Override public void onMessageAcknowledged(@NonNull Message message) {}
    };
}
