package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme;

import java.util.List;

/**
 * Fragment that displays a media selection in Crisp interface.
 */
public final class MediaSelectionFragment extends Fragment {

    /**
     * Content tabs handled by the layout.
     */
    enum Tab {
        SMILEYS,
        GIFS
    }

    private FrameLayout backgroundLayout;

    private View separator;

    private AppCompatCheckBox smileysCheckBox, gifsCheckBox;

    private FrameLayout smileysPlaceholder, gifsPlaceholder;

    /**
     * Currently selected tab.
     */
    private Tab selectedTab = Tab.SMILEYS;

    /**
     * Attaches the children fragments.
     */
    private void addChildFragments() {
        // Both children go into one transaction, so they are attached together. Each stays in the
        // fragment manager for good; switching tabs only hides and shows the placeholders, never
        // the fragments.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Smileys fragment
        SmileysFragment smileysFragment = new SmileysFragment();
        // These container IDs must match the placeholders looked up in onCreateView, because
        // updateTabSelection toggles those placeholders to show one child at a time.
        transaction.add(R.id.crisp_fragment_smileys_placeholder, smileysFragment);

        // GIFs fragment
        GifsFragment gifsFragment = new GifsFragment();
        transaction.add(R.id.crisp_fragment_gifs_placeholder, gifsFragment);

        // Commit the transactions
        transaction.commit();
    }

    /**
     * Applies the current theme colors to the layout.
     */
    private void applyThemeColors() {
        // Guard against running after detach. onSettingsUpdated posts this to the UI thread, so it
        // can run once the fragment is gone, and getResources() throws while the fragment is not
        // attached.
        if (!isAdded()) {
            return;
        }

        // Initialize theme and color
        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        @ColorInt int primaryColor = themeColor.getRegular();
        @ColorInt int whiteColor = getResources().getColor(R.color.crisp_white_regular);

        // Theme separator
        separator.setBackgroundColor(themeColor.getShade600());

        // Theme checkboxes
        smileysCheckBox
                .setBackgroundDrawable(new RoundedBackgroundDrawable(whiteColor, DensityUtils.dpToPx(2)));
        gifsCheckBox
                .setBackgroundDrawable(new RoundedBackgroundDrawable(whiteColor, DensityUtils.dpToPx(2)));
        // A ColorStateList takes the first state set that matches. The empty set matches every
        // state, so it must stay last, or checked boxes would never get the primary color.
        final int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked }, // state_checked
                new int[] {} // default
        };
        // Each color index matches the states index: checked is primary, everything else is white.
        final int[] colors = new int[] { primaryColor, whiteColor };
        ColorStateList checkBoxColorStateList = new ColorStateList(states, colors);
        // One list is shared by both checkboxes, so they always tint alike.
        ViewCompat.setBackgroundTintList(smileysCheckBox, checkBoxColorStateList);
        ViewCompat.setBackgroundTintList(gifsCheckBox, checkBoxColorStateList);
    }

    /**
     * Defines the listeners for this layout.
     */
    private void setListeners() {
        // Hide the media selection when user taps the background
        backgroundLayout.setOnClickListener(view -> ChatController.getInstance().setMediaSelectionVisible(false));

        // Smileys tab
        smileysCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Unchecked events come from updateTabSelection clearing the other box; ignoring them
            // keeps the two listeners from bouncing. Setting an already checked box to checked
            // fires no event, so there is no loop.
            if (!isChecked) {
                return;
            }
            // Update currently selected tab
            selectedTab = Tab.SMILEYS;
            // Update UI
            updateTabSelection();
        });

        // GIFs tab
        gifsCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked) {
                return;
            }
            // Update currently selected tab
            selectedTab = Tab.GIFS;
            // Update UI
            updateTabSelection();
        });
    }

    /**
     * Displays the contents that matches the currently selected tab.
     */
    private void updateTabSelection() {
        // Keeps the rule that exactly one checkbox is checked and disabled and exactly one
        // placeholder is visible. The other box is cleared first, so its listener sees false and
        // returns.
        switch (selectedTab) {
            case SMILEYS:
                // Update checkboxes
                gifsCheckBox.setChecked(false);
                smileysCheckBox.setChecked(true);
                // Disable smileys selection
                gifsCheckBox.setEnabled(true);
                // Disabling the selected box stops the user from unchecking it, which would leave
                // no tab selected.
                smileysCheckBox.setEnabled(false);
                // Swap the content views
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                // Update checkboxes
                smileysCheckBox.setChecked(false);
                gifsCheckBox.setChecked(true);
                // Disable GIFs selection
                gifsCheckBox.setEnabled(false);
                smileysCheckBox.setEnabled(true);
                // Swap the content views
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.crisp_fragment_media_selection, container, false);

        // Get the views
        backgroundLayout = view.findViewById(R.id.crisp_background_media_selection);
        separator = view.findViewById(R.id.crisp_separator_media_selection);
        smileysCheckBox = view.findViewById(R.id.crisp_checkbox_smileys);
        gifsCheckBox = view.findViewById(R.id.crisp_checkbox_gifs);
        smileysPlaceholder = view.findViewById(R.id.crisp_fragment_smileys_placeholder);
        gifsPlaceholder = view.findViewById(R.id.crisp_fragment_gifs_placeholder);

        // Attach child fragments on first launch
        if (savedInstanceState == null) {
            // On re-creation the fragment manager restores the children itself; adding them again
            // would stack duplicates in the placeholders.
            addChildFragments();
        }

        // Initialize tab placeholder
        updateTabSelection();

        // Apply the current theme
        applyThemeColors();

        // Define listeners
        setListeners();

        return view;
    }

    @Override
    public void onStart() {
        // Events that arrive between onStop and onStart are missed. Settings updated then are
        // applied only when the view is next created.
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
     * Listens to {@link ChatController.ChatListener} events to update this layout.
     */
    private final ChatController.ChatListener listener = new ChatController.ChatListener() {
        @Override
        public void onSettingsUpdated(@NonNull ChatSession chatSession) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Views may only be touched on the UI thread. If the activity is already gone, the
                // refresh is dropped.
                activity.runOnUiThread(MediaSelectionFragment.this::applyThemeColors);
            }
        }

        // Resets to smileys so the next opening of the panel starts on the first tab.
        @Override
        public void onAnimationSelected(AnimationContent animation) {
            // Reset the selected tab
            selectedTab = Tab.SMILEYS;
            // Update UI
            updateTabSelection();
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

        @Override
        public void onMessageUpdated(@NonNull Message message) {}

        @Override
        public void onMessageSent(@NonNull Message message) {}
        @Override public void onMessageReceived(@NonNull Message message) {}
        @Override public void onMessageRemoved(@NonNull Message message) {}
        @Override public void onMessagesRead(@NonNull List<Long> list) {}
        @Override public void onActionEvent(@NonNull ActionEvent actionEvent) {}
        @Override public void onMessageAcknowledged(@NonNull Message message) {}
        @Override public void onSessionLoaded(@NonNull ConnectionEvent connectionEvent) {}
        @Override public void onArticlesSearched(@NonNull ArticleSearched event) {}
        @Override public void onArticleDetail(@NonNull ArticleDetailEvent event) {}
        @Override public void onAnimationsListed(@NonNull AnimationsListed event) {}
        @Override public void onError(@NonNull Throwable error) {}
    };
}
