/*
 * Builds the chat header: two horizontal lists, operators and channels, filled from the cached
 * settings on the theme colour. The lists are rebuilt on every start and again whenever the chat
 * controller reports new settings. The listener is registered only between onStart and onStop, and
 * its updates are moved onto the UI thread. A window insets listener adds the status bar height to
 * the layout's own top padding.
 */
package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.DataCache;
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
import im.crisp.client.internal.selector.ChannelAdapter;
import im.crisp.client.internal.selector.OperatorAdapter;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.Theme;

import java.util.List;

/**
 * The chat header: the website's operators and its contact channels on the theme colour. It draws
 * under the status bar (the activity is edge-to-edge), so its top padding grows by that inset.
 */
public final class HeaderFragment extends Fragment {

    private View header;
    private RecyclerView operatorsView;
    private RecyclerView channelsView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        header = inflater.inflate(R.layout.crisp_fragment_header, container, false);
        operatorsView = header.findViewById(R.id.crisp_header_operators);
        channelsView = header.findViewById(R.id.crisp_header_channels);
        operatorsView.setLayoutManager(
                new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));
        channelsView.setLayoutManager(
                new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));

        // Captured once, before any insets arrive, so repeated inset passes don't stack: with 16px
        // of layout padding and a 24px status bar the top padding is 40px every time, never 64px
        // on a second pass.
        final int paddingTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            // Only the top system bar inset is used, so the header moves down by the status bar
            // height and the sides and bottom keep their layout padding.
            int statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(v.getPaddingLeft(), paddingTop + statusBar, v.getPaddingRight(), v.getPaddingBottom());
            // The insets are returned unconsumed so later views in the dispatch still receive
            // them.
            return insets;
        });
        return header;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Settings that changed while stopped were not heard, so the header is rebuilt here too.
        updateContent();
        // Registered after the first rebuild, and the same listener instance is removed in onStop,
        // so the controller never calls back into a stopped fragment.
        ChatController.getInstance().addListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatController.getInstance().removeListener(listener);
    }

    /**
     * Rebuilds both lists and the colour from the cached settings. Without settings (not loaded
     * yet) the header keeps the theme colour and shows no operators nor channels.
     */
    private void updateContent() {
        Activity activity = getActivity();
        // The activity is null once the fragment is detached, and the header is null before
        // onCreateView runs. Either case leaves nothing to update, and ChannelAdapter needs the
        // activity.
        if (activity == null || header == null) {
            return;
        }
        // The colour is applied whether or not settings exist, so the header shows the theme
        // colour even before settings are loaded.
        header.setBackgroundColor(Theme.ThemeColor.getThemeColor().getRegular());
        ChatSession settings = DataCache.peekInstance().getSettings();
        if (settings != null) {
            // Fresh adapters replace the previous ones on each call, so the lists always match the
            // latest settings object.
            operatorsView.setAdapter(new OperatorAdapter(settings.getOperators()));
            channelsView.setAdapter(new ChannelAdapter(activity, settings.channels.getChannels()));
        } else {
            // Clearing the adapters empties lists that an earlier settings load had filled.
            operatorsView.setAdapter(null);
            channelsView.setAdapter(null);
        }
    }

    /**
     * Listens to {@link ChatController.ChatListener} events to refresh the header.
     */
    private final ChatController.ChatListener listener = new ChatController.ChatListener() {
        @Override
        public void onSettingsUpdated(@NonNull ChatSession settings) {
            // The controller may call this off the main thread. When the fragment has no activity,
            // the update is dropped, and the next onStart rebuilds the header anyway.
            final Activity activity = getActivity();
            if (activity != null) {
                // runOnUiThread runs the update at once when already on the UI thread, and
                // otherwise posts it there. Views may only be touched on the UI thread.
                activity.runOnUiThread(HeaderFragment.this::updateContent);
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
        @Override public void onSmileySelected(Smiley smiley) {}
        @Override public void onAnimationSelected(AnimationContent animation) {}
        @Override public void onGalleryRequested(@NonNull FileContent file) {}
        @Override public void onMediaSelectionToggled(boolean visible) {}
        @Override public void onChatStatusChanged(ChatStatusType type) {}
        @Override public void onActionEvent(@NonNull ActionEvent event) {}
        @Override public void onArticlesSearched(@NonNull ArticleSearched event) {}
        @Override public void onArticleDetail(@NonNull ArticleDetailEvent event) {}
        @Override public void onAnimationsListed(@NonNull AnimationsListed event) {}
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
