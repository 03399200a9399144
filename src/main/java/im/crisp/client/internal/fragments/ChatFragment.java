/*
 * Hosts the chat screen: it inflates the layout, adds the header, messages and compose children on
 * a fresh creation, and shows banners for dead sessions, lost connectivity and reply alerts.
 * Between onStart and onStop it registers a chat listener with ChatController and a connectivity
 * listener with ForegroundTracker. Each callback that touches views, dialogs or fragment
 * transactions posts that work to the UI thread through the host activity. The chat, confirm and
 * helpdesk dialogs share one tag in the parent fragment manager, so showing one first removes
 * whichever is present. The media selection panel's visibility is saved in the instance state and
 * reapplied when the view is recreated.
 */
package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.connectivity.ForegroundTracker;
import im.crisp.client.internal.connectivity.ForegroundTracker.ConnectivityListener;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.dialogs.ChatDialog;
import im.crisp.client.internal.dialogs.ConfirmDialog;
import im.crisp.client.internal.dialogs.DebugDialog;
import im.crisp.client.internal.helpdesk2.HelpdeskSearchDialog;
import im.crisp.client.internal.error.RetryAction;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.socket.ChatController.ChatListener;
import im.crisp.client.internal.socket.ChatSocket;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.StringUtils;
import im.crisp.client.internal.utils.Theme;

import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;

/**
 * ChatFragment is the main chat fragment
 * that hosts various child fragments (e.g. {@link HeaderFragment},
 * {@link MessagesFragment} and {@link ComposeFragment}).
 */
public final class ChatFragment extends Fragment {
    /**
     * UI_MODE_NIGHT_UNDEFINED acts as a "not yet recorded" marker: the first applyTheme call
     * stores Theme.getMode() here, and later calls compare against it to detect a theme switch.
     */
    private int themeMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

    /**
     * The dead banner and its separator are shown only from onSessionLoaded; hideDeadBanner clears
     * both its click listener and its visibility.
     */
    private LinearLayout deadBanner;
    private View deadSeparator;

    private LinearLayout offlineBanner;
    private View offlineSeparator;

    private AppCompatTextView alertText;

    /**
     * The container's visibility is the only record of whether the media panel is open;
     * toggleMediaSelection and onSaveInstanceState both read it.
     */
    private FrameLayout mediaSelectionContainer;
    private FloatingActionButton debugButton;

    /**
     * A DEAD session status must be strictly older than this before the dead banner appears. For
     * example, a status dated 2 minutes ago gives a difference of 120000, which is below the
     * limit, so no banner is shown.
     */
    private static final int DEAD_TIMEOUT_MILLIS = 180000; // 3 minutes
    private static final String KEY_MEDIA_SELECTION_SHOWN = "mediaSelectionShown";
    /**
     * One shared tag lets removeDialogFragments and dismissDialog find whichever dialog is
     * currently showing, whatever its type.
     */
    private static final String DIALOG_TAG = "im.crisp.client.dialog";
    /**
     * The back stack entry name used when adding a gallery, so popGallery can pop back to it by
     * name.
     */
    private static final String GALLERY_TAG = "Gallery";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View contentView = inflater.inflate(R.layout.crisp_fragment_chat, container, false);
        deadBanner = contentView.findViewById(R.id.crisp_banner_status_dead);
        AppCompatTextView textDead = contentView.findViewById(R.id.crisp_link_banner_dead);
        textDead.setText(StringUtils.format(textDead.getText().toString()));
        deadSeparator = contentView.findViewById(R.id.crisp_separator_banner_dead);
        offlineBanner = contentView.findViewById(R.id.crisp_banner_offline);
        offlineSeparator = contentView.findViewById(R.id.crisp_separator_banner_offline);
        alertText = contentView.findViewById(R.id.crisp_alert);
        mediaSelectionContainer =
                contentView.findViewById(R.id.crisp_fragment_media_selection_placeholder);
        debugButton = contentView.findViewById(R.id.crisp_fab_debug);
        // The debug button starts hidden; its click handler opens the debug dialog in the parent
        // fragment manager.
        debugButton.setVisibility(View.GONE);
        debugButton.setOnClickListener(v -> {
            // getParentFragmentManager throws when the fragment is not attached, so a click
            // arriving after detachment is ignored.
            if (isAdded()) {
                DialogFragment debugDialog = DebugDialog.newInstance();
                debugDialog.show(getParentFragmentManager(), null);
            }
        });
        // On recreation the child fragment manager restores the header, messages and compose
        // fragments itself, so only the media panel state is reapplied; adding the children again
        // would duplicate them.
        if (savedInstanceState != null) {
            // Update fragments after a configuration change.
            boolean shouldShowMediaSelection =
                    savedInstanceState.getBoolean(KEY_MEDIA_SELECTION_SHOWN);
            if (shouldShowMediaSelection) {
                showMediaSelection();
            } else {
                hideMediaSelection();
            }
        } else {
            addChildFragments();
            hideMediaSelection();
        }
        // On the first call this only records the theme mode. On a recreated view it compares the
        // current mode against the stored one and may recreate the activity.
        applyTheme();
        // The chat dialog is shown on every view creation and stays until onSessionLoaded
        // dismisses it and makes the content view visible.
        showChatDialog();
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached only while the fragment is started, so no callbacks arrive while
        // it is stopped. onStop detaches both of them.
        ChatController.getInstance().addListener(chatListener);
        ForegroundTracker.addListener(connectivityListener);
    }

    @Override
    public void onStop() {
        ChatController.getInstance().removeListener(chatListener);
        ForegroundTracker.removeListener(connectivityListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is read back in onCreateView to decide between showMediaSelection and
        // hideMediaSelection.
        outState.putBoolean(
                KEY_MEDIA_SELECTION_SHOWN,
                mediaSelectionContainer.getVisibility() == View.VISIBLE
        );
    }

    private void addChildFragments() {
        // Header, messages and compose are added in a single transaction and committed together.
        // This runs only when there is no saved state.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        HeaderFragment headerFragment = new HeaderFragment();
        transaction.add(R.id.crisp_fragment_header_placeholder, headerFragment);
        MessagesFragment messagesFragment = new MessagesFragment();
        transaction.add(R.id.crisp_fragment_messages_placeholder, messagesFragment);
        ComposeFragment composeFragment = new ComposeFragment();
        transaction.add(R.id.crisp_fragment_compose_placeholder, composeFragment);
        transaction.commit();
    }

    /**
     * Applies theme.
     */
    private void applyTheme() {
        // Both separators and the debug button use the theme's shade 600 color at 18% opacity.
        final int colorWithAlpha =
                Theme.ThemeColor.addAlpha(Theme.ThemeColor.getThemeColor().getShade600(), 0.18f);
        deadSeparator.setBackgroundColor(colorWithAlpha);
        offlineSeparator.setBackgroundColor(colorWithAlpha);
        debugButton.setBackgroundColor(colorWithAlpha);
        // A recreated activity builds a new fragment, whose themeMode starts undefined again and
        // is recorded fresh. This keeps the recreate from repeating in a loop.
        if (themeMode == Configuration.UI_MODE_NIGHT_UNDEFINED) {
            // Store the theme mode on first run.
            themeMode = Theme.getMode();
        } else {
            Activity activity = getActivity();
            // Recreate the activity only if the theme mode changed.
            if (Theme.getMode() != themeMode && activity != null) {
                dismissDialog();
                activity.recreate();
            }
        }
    }

    /**
     * Hides the media selection from the compose bar.
     */
    private void hideMediaSelection() {
        if (isAdded()) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            // commit throws once the fragment manager has saved its state, so after
            // onSaveInstanceState the panel is left unchanged.
            if (!childFragmentManager.isStateSaved()) {
                // Visibility is changed immediately, while the removal only runs when the
                // asynchronous commit executes. A toggle in between therefore already sees the
                // panel as hidden.
                mediaSelectionContainer.setVisibility(View.GONE);
                Fragment fragment =
                        childFragmentManager.findFragmentById(R.id.crisp_fragment_media_selection_placeholder);
                // If no media fragment was ever added, only the container is hidden.
                if (fragment != null) {
                    FragmentTransaction transaction = childFragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Shows the media selection on the compose bar.
     */
    private void showMediaSelection() {
        if (isAdded()) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (!childFragmentManager.isStateSaved()) {
                Fragment fragment = new MediaSelectionFragment();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                // Replacing drops a copy the child fragment manager restored after a recreation.
                transaction.replace(R.id.crisp_fragment_media_selection_placeholder, fragment);
                transaction.commit();
                // The container is made visible right away, even though the fragment is attached
                // later when the commit executes.
                mediaSelectionContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The action is chosen from the container's current visibility: visible leads to a hide, and
     * anything else leads to a show.
     */
    private void toggleMediaSelection() {
        boolean isDisplayed = mediaSelectionContainer.getVisibility() == View.VISIBLE;
        if (isDisplayed) {
            hideMediaSelection();
        } else {
            showMediaSelection();
        }
    }

    /**
     * Removes existing dialogs from fragment transaction and add to back stack.
     *
     * @param fragmentManager The fragment manager in use.
     *
     * @return The transaction, which the new dialog is shown with.
     */
    @NonNull
    private FragmentTransaction removeDialogFragments(@NonNull FragmentManager fragmentManager) {
        // Removing the old tagged dialog and adding the new one happen in the same transaction, so
        // they swap together. The back stack entry lets a back press undo the swap.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment dialog = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (dialog != null) {
            transaction.remove(dialog);
        }
        transaction.addToBackStack(null);
        return transaction;
    }

    /**
     * Shows the chat dialog.
     */
    private void showChatDialog() {
        // This is called from onCreateView, while the fragment is attached.
        // DialogFragment.show(transaction, tag) adds the dialog to the transaction and commits it.
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = removeDialogFragments(fragmentManager);
        DialogFragment dialog = ChatDialog.newInstance();
        dialog.show(transaction, DIALOG_TAG);
    }

    /**
     * Dismisses the opened chat dialog.
     */
    private void dismissDialog() {
        // Both guards keep a dismissal from running on a detached fragment or after the parent
        // state is saved.
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
            // Only a ChatDialog is dismissed. A confirm or helpdesk dialog stored under the same
            // tag stays open.
            if (fragment instanceof ChatDialog) {
                ChatDialog dialog = (ChatDialog) fragment;
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows the confirm dialog for various user actions.
     *
     * @param action Action to perform if the user confirms; cancelling finishes the activity.
     */
    private void showConfirmDialog(final Runnable action) {
        // The action runs only if the user confirms. Cancelling finishes the host activity, which
        // closes the chat screen.
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            // Any chat or helpdesk dialog under the shared tag is replaced by the confirm dialog.
            FragmentTransaction transaction = removeDialogFragments(fragmentManager);
            DialogFragment dialog = ConfirmDialog.newInstance(new ConfirmDialog.Listener() {
                @Override
                public void onConfirm() {
                    action.run();
                }

                @Override
                public void onCancel() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            dialog.show(transaction, DIALOG_TAG);
        }
    }

    /**
     * This follows the same attach and state-saved guards as the confirm dialog and replaces any
     * dialog under the shared tag.
     */
    private void showHelpdeskSearchDialog() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            FragmentTransaction transaction = removeDialogFragments(fragmentManager);
            DialogFragment dialog = HelpdeskSearchDialog.newInstance();
            dialog.show(transaction, DIALOG_TAG);
        }
    }

    /**
     * Shows the {@link GalleryFragment}.
     *
     * @param file The file to show in the gallery.
     */
    private void showGallery(@NonNull FileContent file) {
        // The gallery is added in the parent fragment manager over the gallery container, not
        // replacing it. Each request pushes a new back stack entry named GALLERY_TAG.
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            GalleryFragment galleryFragment = GalleryFragment.newInstance(file);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_fragment_gallery, galleryFragment);
            transaction.addToBackStack(GALLERY_TAG);
            transaction.commit();
        }
    }

    /**
     * Pops the latest {@link GalleryFragment}.
     */
    private void popGallery() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            // The inclusive flag pops the named gallery entry as well as everything above it.
            // popBackStackImmediate runs the pop synchronously, before returning.
            fragmentManager.popBackStackImmediate(GALLERY_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The click listener captures the given context and channel, so tapping the banner opens that
     * contact channel.
     */
    private void showDeadBannerAction(
            @NonNull final Context context,
            @NonNull final ChannelItem channel
    ) {
        if (isAdded()) {
            deadBanner.setOnClickListener(v -> channel.open(context));
            deadBanner.setVisibility(View.VISIBLE);
        }
    }

    private void hideDeadBanner() {
        // Clearing the listener also releases the context and channel captured by
        // showDeadBannerAction.
        deadBanner.setOnClickListener(null);
        deadBanner.setVisibility(View.GONE);
    }

    private void setOfflineBannerVisible(boolean visible) {
        offlineBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Alerts are checked in priority order: an invalid email wins over a reply warning. If
     * settings or session is missing, or neither condition holds, the alert is hidden and its
     * click listener cleared.
     */
    private void updateAlertBanner() {
        if (!isAdded()) {
            return;
        }
        final DataCache cache = DataCache.peekInstance();
        final ConnectionEvent sessionEvent = cache.getSession();
        final ChatSession settings = cache.getSettings();
        if (settings != null && sessionEvent != null) {
            final Resources resources = getResources();
            // Alert reply via invalid email.
            if (sessionEvent.isEmailInvalid()) {
                alertText.setBackgroundColor(
                        resources.getColor(R.color.crisp_chat_alert_red_background));
                alertText.setText(resources.getText(R.string.crisp_chat_chat_alerts_email_invalid));
                // Tapping the red alert asks ChatController to show the email form.
                alertText.setOnClickListener(v -> ChatController.getInstance().showEmailForm());
                alertText.setVisibility(View.VISIBLE);
                return;
            }
            if (sessionEvent.shouldWarnReply()) {
                final AbstractCollection<ChatStatusType> channelTypes = settings.options.getContactTypes();
                // The phone variant applies only when the contact types are exactly PHONE. For
                // example, a set of PHONE and EMAIL has size 2, so it gets the email text and
                // opens the email form.
                final boolean isPhoneOnly =
                        channelTypes.contains(ChatStatusType.PHONE) && channelTypes.size() == 1;
                // Force mode only changes which string is shown; the form opened on tap is the
                // same in both modes.
                final boolean isForceMode = settings.options.isForced();
                alertText.setBackgroundColor(
                        resources.getColor(R.color.crisp_chat_alert_yellow_background));
                if (isPhoneOnly) {
                    alertText.setText(resources.getText(isForceMode
                            ? R.string.crisp_chat_chat_alerts_warn_reply_phone_force
                            : R.string.crisp_chat_chat_alerts_warn_reply_phone_default));
                    alertText.setOnClickListener(v ->
                            ChatController.getInstance().showContactForm(ChatStatusType.PHONE));
                } else {
                    alertText.setText(resources.getText(isForceMode
                            ? R.string.crisp_chat_chat_alerts_warn_reply_email_force
                            : R.string.crisp_chat_chat_alerts_warn_reply_email_default));
                    alertText.setOnClickListener(v ->
                            ChatController.getInstance().showContactForm(ChatStatusType.EMAIL));
                }
                alertText.setVisibility(View.VISIBLE);
                return;
            }
        }
        alertText.setOnClickListener(null);
        alertText.setVisibility(View.GONE);
    }

    /**
     * The offline banner hides only when the network is available and the socket is connected.
     * onAvailable checks the socket, and onSocketConnected checks network reachability, so
     * whichever happens second hides the banner.
     */
    private final ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onAvailable() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (ChatSocket.isConnected()) {
                        setOfflineBannerVisible(false);
                    }
                });
            }
        }

        @Override
        public void onLost() {
            final Activity activity = getActivity();
            if (activity != null) {
                // Losing the network always shows the banner, whatever the socket state.
                activity.runOnUiThread(() ->
                        setOfflineBannerVisible(true)
                );
            }
        }
    };

    /**
     * Only session, connectivity, theme, dialog, gallery and media panel events act here. Message
     * and article events are left to other listeners.
     */
    private final ChatListener chatListener = new ChatListener() {
        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            // NO-OP
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onMessageDelivered(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onMessageAcknowledged(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onMessageRemoved(@NonNull Message message) {
            // NO-OP
        }

        @Override
        public void onActionEvent(@NonNull ActionEvent actionEvent) {
            // NO-OP
        }

        @Override
        public void onSessionLoaded(@NonNull ConnectionEvent connectionEvent) {
            // Dismissing the chat dialog and revealing the content happen on the UI thread, and
            // only if the view still exists. The dead-status check runs on the calling thread and
            // posts only the banner update.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    View contentView = getView();
                    if (contentView != null) {
                        dismissDialog();
                        contentView.setVisibility(View.VISIBLE);
                    }
                });
                final SessionStatus status = connectionEvent.getStatus();
                final ChatSession settings = DataCache.peekInstance().getSettings();
                // The dead banner needs all of the following: settings loaded, the banner option
                // enabled, a status present, and a status type of DEAD.
                if (settings != null && settings.options.deadBannerEnabled && status != null &&
                        status.getType() == SessionStatus.Type.DEAD) {

                    // For example, a status dated 5 minutes ago gives 300000, which is above
                    // 180000, so the banner is shown. A difference of exactly 180000 is not
                    // enough.
                    final long timeDiff = new Date().getTime() - status.getDate().getTime();
                    if (timeDiff > DEAD_TIMEOUT_MILLIS) {
                        // The activity captured here is the context passed to the channel when the
                        // banner is tapped.
                        activity.runOnUiThread(() -> showDeadBannerAction(activity, settings.contact.getChannel()));
                    }
                }
                // The alert banner is refreshed after every session load, even if no dead banner
                // was shown.
                activity.runOnUiThread(ChatFragment.this::updateAlertBanner);
            }
        }

        @Override
        public void onSocketDisconnected() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> setOfflineBannerVisible(true));
            }
        }

        @Override
        public void onMessageError() {
            // NO-OP
        }

        @Override
        public void onSocketConnected() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // The banner stays up if the socket connects while the device still reports no
                    // connectivity.
                    if (ForegroundTracker.isOnline(activity.getApplicationContext())) {
                        setOfflineBannerVisible(false);
                    }
                });
            }
        }

        @Override
        public void onSessionReset() {
            final Activity activity = getActivity();
            if (activity != null) {
                // The session is cleared on the callback thread without posting to the UI thread.
                // Only a ChatActivity host is finished; any other host activity stays open.
                Crisp.clearSession(activity);
                if (activity instanceof ChatActivity) {
                    activity.finish();
                }
            }
        }

        @Override
        public void onHelpdeskRequested() {
            final Activity activity = getActivity();
            if (activity != null) {
                // The helpdesk search dialog replaces any dialog under the shared tag.
                activity.runOnUiThread(ChatFragment.this::showHelpdeskSearchDialog);
            }
        }

        @Override
        public void onSmileySelected(Smiley smiley) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Selecting a smiley closes media selection.
                activity.runOnUiThread(ChatFragment.this::hideMediaSelection);
            }
        }

        @Override
        public void onChatStatusChanged(ChatStatusType type) {
            // NO-OP
        }

        @Override
        public void onSettingsUpdated(@NonNull ChatSession settings) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Applying the theme after a settings update may recreate the activity if the
                // light or dark mode changed.
                activity.runOnUiThread(ChatFragment.this::applyTheme);
            }
        }

        @Override
        public void onArticlesSearched(@NonNull ArticleSearched articleSearched) {
            // NO-OP
        }

        @Override
        public void onArticleDetail(@NonNull ArticleDetailEvent event) {
            // NO-OP
        }

        @Override
        public void onAnimationSelected(AnimationContent animation) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Selecting an animation also closes media selection.
                activity.runOnUiThread(ChatFragment.this::hideMediaSelection);
            }
        }

        @Override
        public void onGalleryRequested(@NonNull FileContent file) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Every gallery request adds a new gallery entry on top of the parent back stack.
                activity.runOnUiThread(() -> ChatFragment.this.showGallery(file));
            }
        }

        @Override
        public void onGalleryDismissed() {
            final Activity activity = getActivity();
            if (activity != null) {
                // popGallery removes the top gallery entry together with anything pushed after it.
                activity.runOnUiThread(ChatFragment.this::popGallery);
            }
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationsListed animationsListed) {
            // NO-OP
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Only errors carrying a retry action produce a confirm dialog; all other errors are
            // ignored here.
            if (e instanceof RetryAction) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(
                            () -> ChatFragment.this.showConfirmDialog(((RetryAction) e).getAction())
                    );
                }
            }
        }

        @Override
        public void onMediaSelectionToggled(boolean isVisible) {
            final Activity activity = getActivity();
            if (activity != null) {
                // The toggle flips the panel from its current visibility; the isVisible argument
                // is not read.
                activity.runOnUiThread(ChatFragment.this::toggleMediaSelection);
            }
        }
    };
}
