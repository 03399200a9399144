package im.crisp.client.internal.viewholder;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.FieldData;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Identity;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.StringUtils;
import im.crisp.client.internal.utils.Theme;

import java.util.List;

/**
 * Two-step identity prompt: pick a contact type from the options, then enter an email or phone.
 * Every change is pushed to ChatController under the bound message id.
 */
final class IdentityMessageViewHolder extends MessageViewHolder implements PickerListener.Callback {

    /**
     * Computed once at class load: 8dp converted to pixels.
     */
    private static final int spacing = (int) DensityUtils.dpToPx(8);
    private final CardView messageCard;
    private final LinearLayout pickIdentityMessage;
    private final RecyclerView pickerList;
    private PickerAdapter adapter;
    private final LinearLayout askIdentityMessage;
    private final AppCompatImageButton backButton;
    private final AppCompatTextView titleView;
    private final LinearLayoutCompat fieldContainer;
    private final AppCompatEditText textField;
    private final AppCompatButton submitButton;
    /**
     * Null until bind; the text watcher and option callbacks dereference it, so bind must run
     * before any of them fire.
     */
    private FieldData identity;
    private long messageId;
    private Step step;

    IdentityMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        messageCard = itemView.findViewById(R.id.crisp_message_content);
        // Pick message views
        pickIdentityMessage = itemView.findViewById(R.id.crisp_pick_identity_message);
        pickerList = itemView.findViewById(R.id.crisp_picker_pick_identity_message);
        pickerList.addItemDecoration(new SpacingItemDecoration(spacing));
        // Ask message views
        askIdentityMessage = itemView.findViewById(R.id.crisp_ask_identity_message);
        backButton = itemView.findViewById(R.id.crisp_back_button_ask_identity_message);
        backButton.setOnClickListener(v -> reset());
        titleView = itemView.findViewById(R.id.crisp_title_ask_identity_message);
        // Field container views
        fieldContainer = itemView.findViewById(R.id.crisp_field_ask_identity_message);
        textField = itemView.findViewById(R.id.crisp_text_field_ask_identity_message);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires on programmatic setText in bind, reset and onFieldTypeChanged, so
                // those calls push an update too.
                identity.setValue(s.toString());
                ChatController.getInstance().updateIdentity(messageId, identity, false);
            }
        });
        textField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitField();
            }
            // Returning false leaves the action unconsumed, so the IME's default handling still
            // runs after the submit attempt.
            return false;
        });
        submitButton = itemView.findViewById(R.id.crisp_button_field_ask_identity_message);
        submitButton.setOnClickListener(v -> submitField());
        // Default state
        step = Step.PICK;
    }

    private void applyTheme() {
        // Get the theme color
        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        int mainColor = themeColor.getRegular();
        int strongColor = themeColor.getShade700();
        // Each of the back and submit buttons gets its own drawable, as a drawable keeps the bounds
        // of one view only.
        RoundedBackgroundDrawable buttonBackground = new RoundedBackgroundDrawable(
                strongColor, 2.0F
        );
        // Apply the style to the message
        messageCard.setCardBackgroundColor(mainColor);
        fieldContainer.setBackground(
                new RoundedBackgroundDrawable(
                        context.getResources().getColor(R.color.crisp_chat_messages_field_theirs_textfield_background),
                        2.0F)
        );
        backButton.setBackgroundDrawable(buttonBackground);
        textField.setHintTextColor(mainColor);
        submitButton.setBackgroundDrawable(new RoundedBackgroundDrawable(strongColor, 2.0F));
    }

    private void showAskField() {
        pickIdentityMessage.setVisibility(View.GONE);
        // Set field title and placeholder
        String title = null;
        String placeholder = null;
        // In the PICK step no case matches, so title and placeholder stay null, the input is plain
        // text and the field type is UNDECIDED.
        int inputType = InputType.TYPE_CLASS_TEXT;
        Resources resources = context.getResources();
        Identity.Field.Type fieldType = Identity.Field.Type.UNDECIDED;
        switch (step) {
            case ASK_EMAIL:
                title = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_email);
                placeholder = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_email);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                fieldType = Identity.Field.Type.EMAIL;
                break;
            case ASK_PHONE:
                title = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_phone);
                placeholder = resources.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_phone);
                inputType = InputType.TYPE_CLASS_PHONE;
                fieldType = Identity.Field.Type.PHONE;
                break;
        }
        titleView.setText(title);
        textField.setHint(placeholder);
        textField.setInputType(inputType);
        // Show the ask message
        askIdentityMessage.setVisibility(View.VISIBLE);
        // Focus on the text field
        textField.requestFocus();
        // Update the field type
        ChatController.getInstance().setFieldType(fieldType);
    }

    /**
     * Returns to PICK. The option is cleared and pushed before the text is emptied, and the
     * watcher then pushes the empty value as a second update.
     */
    private void reset() {
        // Reset current option and value
        identity.setOption(null);
        ChatController.getInstance().updateIdentity(messageId, identity, false);
        // Reset step
        step = Step.PICK;
        // Show the pick message
        askIdentityMessage.setVisibility(View.GONE);
        pickIdentityMessage.setVisibility(View.VISIBLE);
        // Reset picker selection
        adapter.clearSelection();
        // Reset the ask field
        textField.setText("");
        // Update the field type
        ChatController.getInstance().setFieldType(Identity.Field.Type.UNDECIDED);
    }

    /**
     * Invalid input is dropped without feedback, and nothing is submitted in the PICK step.
     */
    private void submitField() {
        Editable text = textField.getText();
        // Check if selection input is available
        if (text == null) {
            return;
        }
        // Validate the input field
        String input = text.toString();
        switch (step) {
            case ASK_EMAIL:
                if (StringUtils.isValidEmail(input)) {
                    ChatController.getInstance().submitEmail(input);
                }
                break;
            case ASK_PHONE:
                if (StringUtils.isValidPhone(input)) {
                    ChatController.getInstance().submitPhone(input);
                }
        }
    }

    /**
     * Identity and message id are assigned first, because setText and onOptionSelected below both
     * use them. The adapter is rebuilt and the step reset on every bind.
     */
    void bind(FieldData fieldData, long messageId) {
        this.identity = fieldData;
        this.messageId = messageId;
        // Apply theme
        applyTheme();
        // Initialize the picker
        List<FieldData.Option> options = fieldData.getOptions();
        adapter = new PickerAdapter(options, this);
        pickerList.setAdapter(adapter);
        // Initialize the text field
        textField.setText(fieldData.getValue());
        // Start from the pick step, which a recycled holder may have left
        step = Step.PICK;
        askIdentityMessage.setVisibility(View.GONE);
        pickIdentityMessage.setVisibility(View.VISIBLE);
        // Auto-select the current option, if needed
        if (options.size() == 1) {
            onOptionSelected(options.get(0));
        } else {
            for (FieldData.Option option : options) {
                if (option.isDefault()) {
                    onOptionSelected(option);
                    break;
                }
            }
        }
    }

    // PickerListener.Callback

    public void onFieldTypeChanged(ChatStatusType type) {
        identity.setType(type);
        ChatController.getInstance().updateIdentity(messageId, identity, false);
        // Compute next step
        Step previousStep = step;
        switch (type) {
            case EMAIL:
                step = Step.ASK_EMAIL;
                break;
            case PHONE:
                step = Step.ASK_PHONE;
                break;
        }
        // Empty the field value if step changed
        if (previousStep != step) {
            textField.setText("");
        }
        // Show the updated field
        showAskField();
    }

    @Override
    public void onOptionSelected(FieldData.Option option) {
        // Update value
        identity.setOption(option);
        ChatController.getInstance().updateIdentity(messageId, identity, false);
        // Determine the step from field label (label = type)
        if (ChatStatusType.EMAIL.getLabel().equals(option.getLabel())) {
            step = Step.ASK_EMAIL;
        } else if (ChatStatusType.PHONE.getLabel().equals(option.getLabel())) {
            step = Step.ASK_PHONE;
        }
        // Show the corresponding ask field
        showAskField();
    }

    enum Step {
        PICK, ASK_EMAIL, ASK_PHONE
    }

    private static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect, @NonNull View view,
                @NonNull RecyclerView parent, @NonNull RecyclerView.State state
        ) {
            // The first child gets no top gap and every later child gets 8dp, so space appears
            // only between items.
            outRect.bottom = 0;
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }

    }
}
