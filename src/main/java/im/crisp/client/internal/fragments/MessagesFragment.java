/*
 * Shows the chat history in a RecyclerView backed by a MessagesAdapter that is built in onAttach
 * from the cached messages, attached to the list in onCreateView and released in onDetach. Between
 * onStart and onStop a ChatController listener is registered. Each handled event is posted to the
 * UI thread through the host activity, checks that the adapter still exists and then passes the
 * change to it. New sent or received messages scroll the list to the end, and received ones are
 * also reported back as read.
 */
package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.viewholder.MessagesAdapter;
import im.crisp.client.internal.utils.Smiley;

import java.util.List;

/**
 * Fragment that displays the chat messages in Crisp interface.
 */
public final class MessagesFragment extends Fragment {

    /**
     * The messages recycler view adapter.
     */
    private MessagesAdapter adapter;

    /**
     * The messages recycler view.
     */
    private RecyclerView recyclerView;

    /**
     * Performs scrolling to message list bottom position.
     */
    private void scrollToBottom() {
        // The adapter is null before onAttach and after onDetach, so calls in those windows do
        // nothing. The target is the last index: with 5 items, position 4.
        if (adapter != null) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * The adapter is created once per attach and outlives views, so a recreated view in
     * onCreateView reuses it with its current contents instead of reloading the cache.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Initialize adapter
        adapter = new MessagesAdapter(DataCache.getInstance(context).getMessagesByDate());
    }

    /**
     * Runs on every view creation, so each new view opens at the latest message.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_fragment_messages, container, false);

        // Get the views
        recyclerView = view.findViewById(R.id.crisp_fragment_messages);

        // Attach adapter
        recyclerView.setAdapter(adapter);

        // Scroll to bottom by default when showing chat window up
        scrollToBottom();

        return view;
    }

    /**
     * Events that arrive while the fragment is stopped are not applied to the adapter, which is
     * only rebuilt from the cache on the next attach.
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
     * The adapter is unset on the list before the reference is dropped. The null checks in every
     * listener callback rely on this reset, because a posted block can run after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Detach adapter
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        // Free up reference
        adapter = null;
    }

    /**
     * Listens to {@link ChatController.ChatListener} events to update the view.
     */
    private final ChatController.ChatListener listener = new ChatController.ChatListener() {
        // Callbacks may arrive off the UI thread. The change is posted with runOnUiThread, and it
        // is dropped when no activity is attached. The adapter is checked again inside the block
        // because detach can happen between posting and running.
        @Override
        public void onMessageSent(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.addMessage(message);
                        // Scroll to last message
                        scrollToBottom();
                    }
                });
            }
        }

        // The fingerprint list is passed as is; the adapter decides which of its rows it matches.
        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.markMessagesRead(fingerprints);
                    }
                });
            }
        }

        // Updates an existing row in place without scrolling.
        @Override
        public void onMessageUpdated(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.updateMessage(message);
                    }
                });
            }
        }

        // Only changes the delivery mark of a row already shown; the list is not scrolled.
        @Override
        public void onMessageDelivered(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.markMessageDelivered(message);
                    }
                });
            }
        }

        // The old status row position is read before the status changes. When the adapter has no
        // status row (NO_POSITION), the new status is not applied at all. Otherwise the list
        // scrolls back to that row: if it was at position 7, setChatStatus runs and the view stays
        // at 7.
        @Override
        public void onChatStatusChanged(ChatStatusType chatStatusType) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    int oldStatusPosition;
                    if (adapter != null && (oldStatusPosition = adapter.getChatStatusPosition()) != RecyclerView.NO_POSITION) {
                        adapter.setChatStatus(chatStatusType);
                        recyclerView.scrollToPosition(oldStatusPosition);
                    }
                });
            }

        }

        // The read report happens only when the adapter exists, so a message received after detach
        // is neither shown nor marked as read here.
        @Override
        public void onMessageReceived(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.addMessage(message);
                        // Scroll to last message
                        scrollToBottom();
                        // Mark as read
                        ChatController.getInstance().markMessageAsRead(message);
                    }
                });
            }
        }

        // Removal leaves the scroll position to the RecyclerView.
        @Override
        public void onMessageRemoved(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.removeMessage(message);
                    }
                });
            }
        }

        // Acknowledgement is handled only by the adapter; the scroll position is unchanged.
        @Override
        public void onMessageAcknowledged(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.acknowledgeMessage(message);
                    }
                });
            }
        }

        // Unsupported callbacks
        @Override public void onSocketConnected() {}
        @Override public void onGalleryRequested(@NonNull FileContent event) {}
        @Override public void onSettingsUpdated(@NonNull ChatSession chatSession) {}
        @Override public void onSessionLoaded(@NonNull ConnectionEvent connectionEvent) {}
        @Override public void onSocketDisconnected() {}
        @Override public void onHelpdeskRequested() {}
        @Override public void onSessionReset() {}
        @Override public void onMessageError() {}
        @Override public void onGalleryDismissed() {}
        @Override public void onActionEvent(@NonNull ActionEvent actionEvent) {}
        @Override public void onAnimationSelected(AnimationContent animation) {}
        @Override public void onMediaSelectionToggled(boolean value) {}
        @Override public void onSmileySelected(Smiley smiley) {}
        @Override public void onArticlesSearched(@NonNull ArticleSearched event) {}
        @Override public void onArticleDetail(@NonNull ArticleDetailEvent event) {}
        @Override public void onAnimationsListed(@NonNull AnimationsListed event) {}
        @Override public void onError(@NonNull Throwable error) {}
    };
}
