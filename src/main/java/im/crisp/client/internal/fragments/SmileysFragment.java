package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.smiley.SmileyAdapter;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.DensityUtils;

import java.util.List;

/**
 * Fragment that displays smileys in Crisp interface.
 */
public final class SmileysFragment extends Fragment {

    /**
     * Logging tag.
     */
    private static final String TAG = "SmileysFragment";

    /**
     * Number of columns in the grid.
     */
    private static final int SPAN_COUNT = 8;

    /**
     * Space between items in the grid, in DIP.
     */
    private static final int SPACING_DP = 10;

    /**
     * The grid adapter.
     */
    private SmileyAdapter adapter;

    /**
     * The grid layout manager.
     */
    private GridLayoutManager layoutManager;

    /**
     * Hook for grid content updates; currently empty.
     */
    private void updateContent() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The adapter is built once per attach and reused by each view made in onCreateView.
        super.onAttach(context);

        // Initialize the smileys adapter
        adapter = new SmileyAdapter(Smiley.getList());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_fragment_smileys, container, false);

        // Get the recycler view
        RecyclerView grid = view.findViewById(R.id.crisp_recycler_smileys);

        // Add layout manager to the recycler view: a new one per view, as a layout manager belongs
        // to one grid only
        layoutManager = new GridLayoutManager(view.getContext(), SPAN_COUNT);
        grid.setLayoutManager(layoutManager);

        // Add spacing between items
        grid.addItemDecoration(new SpacingItemDecoration((int) DensityUtils.dpToPx(SPACING_DP)));

        // Bind the recycler view to the adapter
        grid.setAdapter(adapter);

        // Init display
        updateContent();

        return view;
    }

    /**
     * The listener is registered only between onStart and onStop; settings updates outside that
     * window do not call updateContent.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Start listening to Crisp events
        ChatController.getInstance().addListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop listening to Crisp events
        ChatController.getInstance().removeListener(listener);
    }

    /**
     * A {@link RecyclerView} item decoration used to define a spacing between items.
     */
    private static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Each item gets half the spacing on each side, so two neighbours sit a full spacing
         * apart. With 10dp at 3x density that is 30px, split as 15 and 15. An odd pixel count
         * loses one to integer division: 25 gives 12 and 12.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Apply horizontal spacing, no bottom spacing
            outRect.right = spacing / 2;
            outRect.bottom = 0;
            outRect.left = spacing / 2;

            // Apply top spacing on every line except the first one
            if (parent.getChildLayoutPosition(view) / SPAN_COUNT == 0) {
                // Row index is position / SPAN_COUNT. Positions 0 to 7 form row 0 and get no top
                // gap; position 8 starts row 1 and gets the full spacing.
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }

    /**
     * Listens to {@link ChatController.ChatListener} events to update this layout.
     */
    private final ChatController.ChatListener listener = new ChatController.ChatListener() {
        // Only settings updates count; the refresh is posted to the UI thread and skipped when
        // no activity is attached.
        @Override
        public void onSettingsUpdated(@NonNull ChatSession chatSession) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(SmileysFragment.this::updateContent);
            }
        }

        // Unsupported callbacks
        @Override public void onGalleryRequested(@NonNull FileContent event) {}

        @Override public void onChatStatusChanged(ChatStatusType status) {}

        @Override public void onMediaSelectionToggled(boolean value) {}

        @Override public void onSmileySelected(Smiley smiley) {}

        @Override public void onSocketConnected() {}

        @Override public void onSocketDisconnected() {}

        @Override public void onHelpdeskRequested() {}

        @Override public void onSessionReset() {}
        
        @Override public void onMessageError() {}

        @Override public void onGalleryDismissed() {}

        @Override public void onMessageDelivered(@NonNull Message message) {}

        @Override public void onMessageUpdated(@NonNull Message message) {}

        @Override public void onMessageSent(@NonNull Message message) {}

        @Override public void onMessageReceived(@NonNull Message message) {}

        @Override public void onMessageRemoved(@NonNull Message message) {}

        @Override public void onMessagesRead(@NonNull List<Long> list) {}

        @Override public void onActionEvent(@NonNull ActionEvent actionEvent) {}

        @Override public void onMessageAcknowledged(@NonNull Message message) {}

        @Override public void onSessionLoaded(@NonNull ConnectionEvent connectionEvent) {}

        @Override public void onArticlesSearched(@NonNull ArticleSearched event) {}

        @Override public void onArticleDetail(@NonNull ArticleDetailEvent event) {}

        @Override public void onAnimationsListed(@NonNull AnimationsListed event) {}

        @Override public void onAnimationSelected(AnimationContent animation) {}

        @Override public void onError(@NonNull Throwable error) {}
    };
}
