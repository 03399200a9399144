/*
 * Renders a form-field message: markdown text above an input the user fills and submits. bind
 * takes a message and its id, shows the saved or default text, and treats a message with a saved
 * value as locked: read-only bold text, check icon shown, send button hidden. While unlocked, each
 * edit is saved through ChatController, and the keyboard's Done action or the send button submits
 * the value, which re-renders the holder before the controller is told.
 */
package im.crisp.client.internal.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.R;
import im.crisp.client.internal.message.FieldMessage;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.Theme;
import im.crisp.client.internal.markdown.MarkdownRenderer;

final class FieldViewHolder extends MessageViewHolder {

    private final CardView card;
    private final TextView messageText;
    private final LinearLayoutCompat fieldLayout;
    private final AppCompatEditText input;
    private final AppCompatImageView checkIcon;
    private final AppCompatButton sendButton;

    /**
     * Set by bind and read by the watcher and listeners when they fire, so they act on whichever
     * message was bound last.
     */
    private FieldMessage message;
    private long messageId;
    private TextWatcher watcher;

    FieldViewHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.crisp_message_content);
        messageText = itemView.findViewById(R.id.crisp_text_message);
        fieldLayout = itemView.findViewById(R.id.crisp_field_message);
        checkIcon = itemView.findViewById(R.id.crisp_check_field_message);
        input = itemView.findViewById(R.id.crisp_text_field_message);
        sendButton = itemView.findViewById(R.id.crisp_button_field_message);
    }

    /**
     * Recolors card, hint and send button from the current theme, then switches the field between
     * the editable look and the locked look with a bordered drawable.
     */
    private void applyStyle(boolean isEnabled) {
        Resources resources = context.getResources();

        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        int bgColor = themeColor.getRegular();

        card.setCardBackgroundColor(bgColor);

        input.setHintTextColor(bgColor);
        sendButton.setBackgroundDrawable(new RoundedBackgroundDrawable(themeColor.getShade700(), DensityUtils.dpToPx(2)));

        fieldLayout.setBackground(isEnabled
                ? new RoundedBackgroundDrawable(resources.getColor(R.color.crisp_chat_messages_field_theirs_textfield_background), DensityUtils.dpToPx(2))
                : ResourcesCompat.getDrawable(resources, R.drawable.crisp_field_border_disabled, null)
        );
        // The check icon marks a field whose value is already saved.
        checkIcon.setVisibility(isEnabled ? View.GONE : View.VISIBLE);

        input.setTextColor(isEnabled
                ? resources.getColor(R.color.crisp_primarytext_regular)
                : resources.getColor(R.color.crisp_chat_bubble_theirs_foreground)
        );
        // From the family's regular face, as a holder recycled from a locked field holds a bold one.
        input.setTypeface(Typeface.create(input.getTypeface(), Typeface.NORMAL), isEnabled ? Typeface.NORMAL : Typeface.BOLD);

        sendButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    private void setInputEnabled(boolean isEnabled) {
        input.setEnabled(isEnabled);
        // The watcher reads the message field when it fires, so it saves into whichever message
        // was bound last. The one added by an earlier bind goes first.
        input.removeTextChangedListener(watcher);
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                Editable text = input.getText();
                if (text != null) {
                    saveValue(text.toString());
                }
            }
        };
        input.addTextChangedListener(watcher);
        // Returning false leaves the action unconsumed, so the default editor-action handling
        // still runs.
        input.setOnEditorActionListener(
            isEnabled
                ? (textView, actionId, keyEvent) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Editable text = input.getText();
                        if (text != null) {
                            submitValue(text.toString());
                        }
                    }
                    return false;
                }
                : null
        );

        sendButton.setEnabled(isEnabled);
        // Clearing the listener when locked matters, as a recycled holder would otherwise keep the
        // submit action of an earlier enabled field.
        sendButton.setOnClickListener(
            isEnabled
                ? view -> {
                    Editable text = input.getText();
                    if (text != null) {
                        submitValue(text.toString());
                    }
                }
                : null
        );
    }

    private void saveValue(@NonNull String value) {
        message.setValue(value);
        // Runs after every text change, so the draft is saved on each keystroke.
        ChatController.getInstance().saveField(messageId, message, false);
    }

    private void submitValue(@NonNull String value) {
        message.setSubmittedValue(value);
        // The rebind runs first so the holder shows the submitted state before the controller
        // hears of it; it also replaces the watcher and listeners.
        bind(message, messageId); // Render state again
        ChatController.getInstance().submitField(messageId, message);
    }

    void bind(@NonNull FieldMessage message, long messageId) {
        this.message = message;
        this.messageId = messageId;

        Context context = itemView.getContext();
        int foreground = context.getResources().getColor(R.color.crisp_chat_bubble_theirs_foreground);

        // The renderer is built anew on each bind, with the theirs-side foreground for both color
        // arguments.
        MarkdownRenderer markdownRenderer = MarkdownRenderer.create(context, card, foreground, foreground);
        markdownRenderer.setMarkdown(messageText, message.getContent());

        input.setHint(message.getHint());

        String savedValue = message.getSavedValue();
        if (savedValue != null) {
            // This setText fires any watcher left from the previous bind; that watcher reads the
            // message field, already updated above, so it saves the shown text into the new
            // message.
            input.setText(savedValue);
        } else {
            input.setText(message.getDefaultValue());
        }

        // Any saved value, even an empty string, locks the field; only null leaves it editable, so
        // a savedValue of "" shows an empty locked input.
        boolean isEnabled = savedValue == null;
        applyStyle(isEnabled);
        setInputEnabled(isEnabled);
    }
}
