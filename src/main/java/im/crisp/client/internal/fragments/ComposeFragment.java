/*
 * Implements the chat compose bar: a text field with send buttons, a smiley toggle and an
 * attachment picker with an upload spinner. While started, it listens to ChatController events,
 * which re-theme and re-bind the views, enable or disable input, and clear the field once the
 * controller reports the pending text message as sent. Attachments go from the attach button to a
 * bottom sheet, then a system picker, then handleAttachment and ChatController.requestUpload. The
 * server's onActionEvent reply then starts an UploadTask, whose callbacks send a file message or
 * show an error. The session and the in-flight upload are read from DataCache, and every upload
 * outcome clears the cached upload.
 */
package im.crisp.client.internal.fragments;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import im.crisp.client.R;
import im.crisp.client.internal.upload.Attachment;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.helpdesk2.AttachmentSheets;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.model.ChatStatus;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.upload.UploadTask;
import im.crisp.client.internal.utils.MainThread;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.Theme;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComposeFragment extends Fragment implements UploadTask.UploadCallback {

    /**
     * Error kinds passed to showErrorSnackbar, whose switch maps each to a string resource; any
     * other value falls back to the access message.
     */
    private static final int CANCELLED_ERROR = 0;
    private static final int ACCESS_ERROR = 1;
    private static final int QUOTA_ERROR = 2;
    private static final int SIZE_ERROR = 3;
    private static final int UPLOAD_ERROR = 4;
    private static final int RETRY_ERROR = 5;

    private LinearLayout rootLayout;
    private View separator;
    private EditText inputField;
    private AppCompatCheckBox smileyCheckBox;
    private FrameLayout attachmentContainer;
    private AppCompatImageButton attachButton;
    private ProgressBar progressBar;
    private AppCompatImageButton sendButton;
    private AppCompatImageButton sendAttachmentButton;
    private ObjectAnimator progressAnimator;
    /**
     * Set just before a programmatic setChecked so the checkbox listener treats that one change as
     * local and does not ask the controller to toggle the smiley picker.
     */
    private boolean ignoreCheckChange;
    /**
     * The last text message handed to the controller; onMessageSent clears the input only when the
     * sent message equals this one.
     */
    private Message pendingMessage;
    /**
     * Non-null only from the start of an upload in onActionEvent until onUploadSuccess,
     * onUploadFailure or onStop resets it.
     */
    private UploadTask uploadTask;

    /**
     * Registered as a field initializer, so it is in place before the fragment is created; the
     * picked Uri, Uri.EMPTY or null from AttachmentContract.parseResult goes to handleAttachment.
     */
    private final ActivityResultLauncher<Integer> attachmentLauncher = registerForActivityResult(new AttachmentContract(),
            this::handleAttachment);
    /**
     * Receives the attachment sheet's choice through the parent FragmentManager: the positive
     * button opens an image-only picker, the negative button opens an any-file picker, and any
     * other value does nothing.
     */
    private final FragmentResultListener attachmentResultListener = (requestKey, bundle) -> {
        final int result = bundle.getInt("im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA");
        switch (result) {
            case DialogInterface.BUTTON_POSITIVE:
                attachmentLauncher.launch(AttachmentContract.PHOTO_REQUEST);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                attachmentLauncher.launch(AttachmentContract.FILE_REQUEST);
                break;
            default:
                break;
        }
    };

    /**
     * Sends a typing preview to the controller, but only at word boundaries and only when the
     * normalized text changed; bindListeners attaches it only when the session allows compose
     * preview.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        private final String leadingRegex = "^\\s+";
        private final String spacesRegex = "\\s+";
        // Used with matches(), so it succeeds only when the whole string is exactly one whitespace
        // character.
        private final Pattern whitespacePattern = Pattern.compile("\\s");
        private final Pattern trailingWhitespacePattern = Pattern.compile("\\s+$");
        private String beforeText;
        private String changedText;
        private String lastText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The text about to be replaced, i.e. the count characters from start; a single
            // deleted space shows up here.
            beforeText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text just inserted, e.g. " " when the user types a space.
            changedText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String currentText = s.toString();
            final int currentTextLength = currentText.length();

            // The send button is shown only while the field holds at least one character.
            updateSendButtons(currentTextLength != 0);

            // Clearing the field sends one stop-composing signal; resetting lastText keeps
            // repeated empty states from sending it again.
            if (currentTextLength == 0 && lastText != null) {
                lastText = null;
                ChatController.getInstance().sendComposing(null, false);
            } else if (whitespacePattern.matcher(beforeText).matches() || whitespacePattern.matcher(changedText).matches()) {
                // Normalization example: "  hello   world  " loses its leading run to give "hello
                // world  ".
                final String trimmedText = currentText.replaceFirst(leadingRegex, "");
                final int trimmedTextLength = trimmedText.length();

                if (trimmedTextLength > 0) {
                    int endTextOffset = trimmedTextLength;
                    Matcher m = trailingWhitespacePattern.matcher(trimmedText);
                    if (m.find()) {
                        // The trailing run starts at index 13 in that example, so the substring
                        // becomes "hello   world".
                        endTextOffset = m.start();
                    }
                    // Inner whitespace runs collapse to one space, giving "hello world".
                    final String actualText = trimmedText.substring(0, endTextOffset).replaceAll(spacesRegex, " ");
                    // Extra spaces that normalize to the same text do not resend the preview.
                    if (!actualText.equals(lastText)) {
                        lastText = actualText;
                        ChatController.getInstance().sendComposing(lastText, true);
                    }
                }
            }
        }
    };

    /**
     * Added in onStart and removed in onStop; the callbacks that touch views post their work with
     * runOnUiThread and skip it when the fragment has no activity.
     */
    private final ChatController.ChatListener chatListener = new ChatController.ChatListener() {
        @Override
        public void onSettingsUpdated(@NonNull ChatSession settings) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Apply current theme
                    applyTheme();
                    // Re-binding adds or removes the preview watcher to match the new
                    // allowComposePreview setting.
                    bindListeners();
                });
            }
        }

        @Override
        public void onSessionLoaded(@NonNull ConnectionEvent event) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Update compose state
                    setComposeEnabled(isComposeEnabled());
                });
            }
        }

        @Override
        public void onSmileySelected(Smiley smiley) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Insert smiley, then close smiley picker
                    inputField.getText().append(smiley.toText()).append(' ');
                    // Flag first, then uncheck, so closing the picker after an insert is not
                    // echoed back to the controller as a user toggle.
                    ignoreCheckChange = true;
                    smileyCheckBox.setChecked(false);
                });
            }
        }

        @Override
        public void onAnimationSelected(AnimationContent animation) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Close smiley picker
                    ignoreCheckChange = true;
                    smileyCheckBox.setChecked(false);
                });
            }
        }

        @Override
        public void onMessageError() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Show error
                    showErrorSnackbar(RETRY_ERROR);
                });
            }
        }

        @Override
        public void onMediaSelectionToggled(boolean opened) {
            final Activity activity = getActivity();
            // Only a close of the media picker is mirrored, by flipping the checkbox locally
            // without calling the controller.
            if (!opened && activity != null) {
                activity.runOnUiThread(() -> {
                    // Toggle smiley checkbox without notifying the controller
                    ignoreCheckChange = true;
                    smileyCheckBox.setChecked(!smileyCheckBox.isChecked());
                });
            }
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
            // Messages sent from elsewhere, such as attachment messages, leave the input
            // untouched.
            if (message.equals(pendingMessage)) {
                pendingMessage = null;
                inputField.setText(null);
            }
        }

        @Override
        public void onActionEvent(@NonNull ActionEvent event) {
            // Reply to requestUpload. Without a context the upload cannot start, so the cached
            // upload is dropped; otherwise the event applies only if its id matches the cached
            // attachment.
            final DataCache dataCache = DataCache.peekInstance();
            final Context context = getContext();
            if (context == null) {
                showAccessError();
                dataCache.clearUpload();
            } else {
                final Attachment attachment = dataCache.getUpload();
                if (attachment != null && attachment.getId().equals(event.getId())) {
                    final int limit = event.getLimit();
                    final int size = attachment.getSize();
                    // Integer division, so a limit of 25500000 bytes is logged as 25MB.
                    Log.d("UPLOAD", "(limit: " + limit / 1000 / 1000 + "MB, resource: " + event.getResource() + ", signed: " + (event.getSigned() != null ? "yes" : "no") + ')');

                    // Checks run in order of quota, then size, then updateUpload with the server
                    // resource; any failure shows its own error and clears the cached upload.
                    if (!event.isAllowed()) {
                        // Quota error
                        showErrorSnackbar(QUOTA_ERROR);
                        dataCache.clearUpload();
                    } else if (size > limit) {
                        // Size error
                        showErrorSnackbar(SIZE_ERROR);
                        dataCache.clearUpload();
                    } else if (dataCache.updateUpload(attachment, event.getResource())) {
                        // Show loading
                        MainThread.post(() -> showUploadProgress(true));
                        // The task uploads the attachment's content Uri using the signed value
                        // from the event and reports back through onUploadSuccess or
                        // onUploadFailure on this fragment.
                        uploadTask = new UploadTask(
                                context,
                                attachment.getUri(),
                                event.getSigned(),
                                attachment.getType(),
                                size,
                                ComposeFragment.this);
                        uploadTask.execute();
                    } else {
                        // Attachment rejected
                        showAccessError();
                        dataCache.clearUpload();
                    }
                }
            }
        }

        // This and the callbacks below are no-ops; the compose bar reacts only to the events
        // handled above.
        @Override
        public void onSocketConnected() {
            //Nothing
        }

        @Override
        public void onChatStatusChanged(ChatStatus.ChatStatusType statusType) {
            //Nothing
        }

        @Override
        public void onMessageDelivered(@NonNull Message message) {
            //Nothing
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
            //Nothing
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            //Nothing
        }

        @Override
        public void onMessageRemoved(@NonNull Message message) {
            //Nothing
        }

        @Override
        public void onMessageAcknowledged(@NonNull Message message) {
            //Nothing
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
            //Nothing
        }

        @Override
        public void onError(@NonNull Throwable e) {
            //Nothing
        }

        @Override
        public void onSocketDisconnected() {
            //Nothing
        }

        @Override
        public void onHelpdeskRequested() {
            //Nothing
        }

        @Override
        public void onSessionReset() {
            //Nothing
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationsListed event) {
            //Nothing
        }

        @Override
        public void onArticlesSearched(@NonNull ArticleSearched event) {
            //Nothing
        }

        @Override
        public void onArticleDetail(@NonNull ArticleDetailEvent event) {
            //Nothing
        }

        @Override
        public void onGalleryRequested(@NonNull FileContent content) {
            //Nothing
        }

        @Override
        public void onGalleryDismissed() {
            //Nothing
        }
    };

    /**
     * Builds an endless rotation of the progress bar from 0 through 180 to 360 degrees every 1000
     * ms; showUploadProgress starts and ends this animator, so it must be created first.
     */
    private void startProgressAnimation() {
        final String PROPERTY_ROTATION = "rotation";
        final Keyframe startKeyframe = Keyframe.ofFloat(0.0f, 0);
        // The midpoint keyframe sits at half the duration, keeping the speed even across both
        // halves.
        final Keyframe middleKeyframe = Keyframe.ofFloat(0.5f, 180);
        final Keyframe endKeyframe = Keyframe.ofFloat(1.0f, 360);

        // Add keyframes
        final PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(
                PROPERTY_ROTATION,
                startKeyframe, middleKeyframe, endKeyframe
        );

        progressAnimator = ObjectAnimator.ofPropertyValuesHolder(progressBar, pvh);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(null); // Linear motion
        progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        progressAnimator.start();
    }

    /**
     * Runs again when the settings are updated so the listeners reflect the new settings.
     */
    private void bindListeners() {
        // Distinguishes programmatic from user check changes using ignoreCheckChange, which is
        // consumed once.
        smileyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreCheckChange) {
                // Check was changed programmatically
                ignoreCheckChange = false;
            } else {
                // Check change was initiated by user
                ChatController.getInstance().toggleSmileyPicker(true);
            }
        });
        // The isAdded check guards getParentFragmentManager, which throws when the fragment is not
        // attached. The result listener is registered on each click under a fixed key, with this
        // fragment as lifecycle owner, before showing the sheet.
        attachButton.setOnClickListener(v -> {
            if (isAdded()) {
                FragmentManager fm = getParentFragmentManager();
                fm.setFragmentResultListener(
                        "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE",
                        this,
                        attachmentResultListener
                );
                BottomSheetDialogFragment attachmentDialogFragment = AttachmentSheets.newInstance();
                attachmentDialogFragment.show(fm, null);
            }
        });
        sendAttachmentButton.setOnClickListener(v -> sendMessage());
        sendButton.setOnClickListener(v -> sendMessage());

        // Only the IME send action is consumed; other actions return false and keep their default
        // handling.
        inputField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                handled = true;
            }
            return handled;
        });

        // Compose preview is on only when a session exists and its settings allow it; otherwise
        // the watcher is removed.
        final ConnectionEvent session = DataCache.peekInstance().getSession();
        if (session != null && session.settings.allowComposePreview) {
            inputField.addTextChangedListener(inputWatcher);
        } else {
            inputField.removeTextChangedListener(inputWatcher);
        }
    }

    /**
     * Sends the raw field text as-is; the field is cleared later by onMessageSent rather than
     * here, so a failed send keeps the text. A null message from fromContent shows the retry
     * error.
     */
    private void sendMessage() {
        final String text = inputField.getText().toString();
        final Message message = Message.fromContent(new TextContent(text));
        if (message != null) {
            pendingMessage = message;
            ChatController.getInstance().sendMessage(pendingMessage);
        } else {
            showErrorSnackbar(RETRY_ERROR);
        }
    }

    /**
     * Colors every control with the theme's regular color, then sets the hint, attachment
     * visibility and enabled state from the current session; it runs on view creation and after
     * each settings update.
     */
    private void applyTheme() {
        final Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        final int colorRegular = themeColor.getRegular();

        // Style separator
        separator.setBackgroundColor(Theme.ThemeColor.addAlpha(themeColor.getShade600(), 0.18f));

        // Style input field
        inputField.setHintTextColor(colorRegular);

        // Style smiley checkbox
        final int[][] smileyStates = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        final int[] smileyColors = new int[]{
                colorRegular,
                colorRegular
        };
        final ColorStateList smileyList = new ColorStateList(smileyStates, smileyColors);
        CompoundButtonCompat.setButtonTintList(smileyCheckBox, smileyList);

        // Style attachment button
        ColorStateList buttonList = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{colorRegular}
        );
        ImageViewCompat.setImageTintList(attachButton, buttonList);

        // Style send buttons
        ViewCompat.setBackgroundTintList(sendAttachmentButton, buttonList);
        ViewCompat.setBackgroundTintList(sendButton, buttonList);

        // Style progress indicator
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(buttonList);
            progressBar.setBackgroundTintList(buttonList);
        } else {
            final Drawable progressDrawable = progressBar.getProgressDrawable();
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(colorRegular, PorterDuff.Mode.SRC_IN);
            }
            final Drawable backgroundDrawable = progressBar.getBackground();
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(colorRegular, PorterDuff.Mode.SRC_IN);
            }
        }

        // Initiate input field
        inputField.setHint(isInputDisabled() ? R.string.crisp_chat_chat_form_field_disabled : R.string.crisp_chat_chat_form_field_message);

        // Hide / show attachment button container
        attachmentContainer.setVisibility(isAttachmentAllowed() ? View.VISIBLE : View.GONE);

        setComposeEnabled(isComposeEnabled());
    }

    /**
     * These predicates read the session from DataCache on every call; a null session means no
     * attachments, input disabled and no operator typing.
     */
    private boolean isAttachmentAllowed() {
        final ConnectionEvent session = DataCache.peekInstance().getSession();
        return session != null && session.settings.allowFileUpload;
    }

    private boolean isInputDisabled() {
        final ConnectionEvent session = DataCache.peekInstance().getSession();
        return session == null || session.isBlocked() || session.isClosed();
    }

    private boolean isOperatorTyping() {
        ConnectionEvent connectionEvent = DataCache.peekInstance().getSession();
        return connectionEvent != null && connectionEvent.isTyping();
    }

    /**
     * For example, while the operator is typing the bar is disabled even if the session is open.
     */
    private boolean isComposeEnabled() {
        return !isInputDisabled() && !isOperatorTyping();
    }

    /**
     * Only the send button matching the attachment setting is shown or hidden; the other keeps its
     * current visibility.
     */
    private void updateSendButtons(final boolean hasText) {
        final View button = isAttachmentAllowed() ? sendAttachmentButton : sendButton;
        button.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

    /**
     * The send buttons are not disabled here; the whole bar fades to 25% opacity instead.
     */
    private void setComposeEnabled(final boolean enabled) {
        inputField.setEnabled(enabled);
        smileyCheckBox.setEnabled(enabled);
        attachButton.setEnabled(enabled);
        rootLayout.setAlpha(enabled ? 1.0f : 0.25f);
    }

    /**
     * Uri.EMPTY, meaning the picker returned a non-OK result, exits silently. A null Uri, a
     * missing context, an unreadable attachment or a refused requestUpload all end in the access
     * error. A true result from requestUpload means the flow continues in onActionEvent.
     */
    private void handleAttachment(@Nullable final Uri data) {
        if (data != null) {
            if (Uri.EMPTY.equals(data)) {
                // Attachment gesture was cancelled by the client
                return;
            } else {
                final Context context = getContext();
                if (context != null) {
                    final Attachment attachment = Attachment.fromUri(context, data);
                    if (attachment != null) {
                        if (ChatController.getInstance().requestUpload(attachment)) {
                            return;
                        }
                    }
                }
            }
        }
        showAccessError();
    }

    private void showAccessError() {
        showErrorSnackbar(ACCESS_ERROR);
    }

    /**
     * Does nothing unless the fragment is added, since getResources needs an attached context. The
     * snackbar is anchored on the attach button, with the theme color as background and white
     * text.
     */
    private void showErrorSnackbar(int type) {
        if (isAdded()) {
            final Resources resources = getResources();
            final int colorAccent = Theme.ThemeColor.getThemeColor().getRegular();
            final int colorWhite = resources.getColor(R.color.crisp_white_regular);
            final String text;

            switch (type) {
                case CANCELLED_ERROR:
                    text = resources.getString(R.string.crisp_attachment_snackbar_error_cancelled);
                    break;
                case ACCESS_ERROR:
                    text = resources.getString(R.string.crisp_attachment_snackbar_error_access);
                    break;
                case QUOTA_ERROR:
                    text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_quota);
                    break;
                case SIZE_ERROR:
                    text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_size);
                    break;
                case UPLOAD_ERROR:
                    text = resources.getString(R.string.crisp_chat_chat_form_attach_alert_error);
                    break;
                case RETRY_ERROR:
                    text = resources.getString(R.string.crisp_chat_chat_message_error_retry);
                    break;
                default:
                    text = resources.getString(R.string.crisp_attachment_snackbar_error_access);
                    break;
            }
            Snackbar.make(attachButton, text, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(colorAccent)
                    .setTextColor(colorWhite)
                    .show();
        }
    }

    /**
     * Swaps the attach button for the spinning progress bar and back; it relies on
     * progressAnimator already existing.
     */
    private void showUploadProgress(final boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
            progressAnimator.start();
        } else {
            attachButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressAnimator.end();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the container does not attach it here.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_fragment_compose, container, false);

        separator = rootLayout.findViewById(R.id.crisp_separator_compose);
        inputField = rootLayout.findViewById(R.id.crisp_edittext_compose);
        // Sets the keyboard action to send, which the editor action listener in bindListeners
        // handles.
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        smileyCheckBox = rootLayout.findViewById(R.id.crisp_button_smiley_add);
        attachmentContainer = rootLayout.findViewById(R.id.crisp_attachment_container);
        attachButton = rootLayout.findViewById(R.id.crisp_button_attachment_add);
        progressBar = rootLayout.findViewById(R.id.crisp_progress_attachment);
        sendButton = rootLayout.findViewById(R.id.crisp_button_send_noattachment);
        sendAttachmentButton = rootLayout.findViewById(R.id.crisp_button_send_attachment);

        // Views are looked up first because applyTheme and bindListeners use them, and the
        // animator is created before showUploadProgress below can start it.
        applyTheme();
        bindListeners();
        startProgressAnimation();

        // A recreated view resumes the spinner when the cached upload already has a URL.
        final Attachment attachment = DataCache.peekInstance().getUpload();
        if (attachment != null && attachment.getUrl() != null) {
            showUploadProgress(true);
        }

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events arriving while the fragment is stopped are not received.
        ChatController.getInstance().addListener(chatListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel upload task
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            final DataCache dataCache = DataCache.peekInstance();
            dataCache.clearUpload();
            MainThread.post(() -> showUploadProgress(false));
        }

        ChatController.getInstance().removeListener(chatListener);
    }

    //
    // UPLOAD CALLBACK
    //

    @Override
    public void onUploadSuccess() {
        // Upload completed: send attachment message
        final DataCache dataCache = DataCache.peekInstance();
        // The file message is built from the cached attachment's name, type and URL; if the cache
        // no longer holds it, the upload error is shown instead.
        final Attachment attachment = dataCache.getUpload();
        if (attachment != null) {
            final FileContent content = new FileContent(attachment.getName(), attachment.getType(), attachment.getUrl());
            final Message message = Message.fromContent(content);
            if (message != null) {
                ChatController.getInstance().sendMessage(message);
            } else {
                showErrorSnackbar(RETRY_ERROR);
            }
        } else {
            showErrorSnackbar(UPLOAD_ERROR);
        }
        // Every outcome resets the task, clears the cached upload and hides the spinner, so a new
        // attachment can be requested.
        uploadTask = null;
        dataCache.clearUpload();
        MainThread.post(() -> showUploadProgress(false));
    }

    @Override
    public void onUploadFailure(int responseCode) {
        switch (responseCode) {
            // Response code 499 maps to the cancelled message, HTTP 404 to the access message, and
            // any other code to the generic upload error.
            case 499:
                showErrorSnackbar(CANCELLED_ERROR);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                showErrorSnackbar(ACCESS_ERROR);
                break;
            default:
                showErrorSnackbar(UPLOAD_ERROR);
                break;
        }
        Log.d("UPLOAD", "FAILURE: " + responseCode);
        // Same cleanup as the success path.
        uploadTask = null;
        DataCache.peekInstance().clearUpload();
        MainThread.post(() -> showUploadProgress(false));
    }

    //
    // ATTACHMENT CONTRACT
    //

    private static final class AttachmentContract extends ActivityResultContract<Integer, Uri> {
        /**
         * Request codes are only matched inside createIntent's switch.
         */
        private static final int PHOTO_REQUEST = 30105;
        private static final int FILE_REQUEST = 29155;

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Integer input) {
            final Resources resources = context.getResources();
            String title = resources.getString(R.string.crisp_attachment_sheet_file);
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Limits the picker to a single item, matching handleAttachment's single Uri.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            switch (input) {
                case PHOTO_REQUEST:
                    intent.setType("image/*");
                    title = resources.getString(R.string.crisp_attachment_sheet_photo);
                    break;
                case FILE_REQUEST:
                    intent.setType("*/*");
                    break;
                default:
                    break;
            }
            return Intent.createChooser(intent, title);
        }

        @Nullable
        @Override
        public Uri parseResult(int resultCode, @Nullable Intent intent) {
            // A non-OK result maps to Uri.EMPTY, which handleAttachment treats as a silent cancel;
            // an OK result with no intent yields null, which it reports as an access error.
            if (Activity.RESULT_OK == resultCode) {
                return intent != null ? intent.getData() : null;
            } else {
                return Uri.EMPTY;
            }
        }
    }
}
