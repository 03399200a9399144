/*
 * Keeps the identity prompt's state. choose is the way to switch the contact type, because it also
 * moves the default flag onto the matching option; setType alone leaves the defaults untouched.
 * The options are copied into a new list, but the Option objects themselves are shared with the
 * caller, so their default flags change for both.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.model.ChatStatus.ChatStatusType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the identity prompt (local only, cached with its message): the contact types to
 * pick from, the one picked and what is being typed.
 */
public final class FieldData implements Serializable {

    @NonNull
    private final ArrayList<Option> options;

    @NonNull
    private String value = "";

    @Nullable
    private Option option;

    @Nullable
    private ChatStatusType type;

    public FieldData(@NonNull List<Option> options) {
        // Copying the list means later additions to or removals from the caller's list do not
        // change the options shown.
        this.options = new ArrayList<>(options);
    }

    @NonNull
    public List<Option> getOptions() {
        return options;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        // Null becomes the empty string, which keeps getValue non-null.
        this.value = value != null ? value : "";
    }

    @Nullable
    public Option getOption() {
        return option;
    }

    public void setOption(@Nullable Option option) {
        this.option = option;
    }

    @Nullable
    public ChatStatusType getType() {
        return type;
    }

    public void setType(@Nullable ChatStatusType type) {
        this.type = type;
    }

    /**
     * Sets the contact type and makes the option with its label the only default (none for a null type), so the
     * prompt asks for that contact when it is shown again.
     */
    public void choose(@Nullable ChatStatusType type) {
        setType(type);
        for (Option option : options) {
            // Labels are compared exactly. For a type whose label is "phone", the "phone" option
            // becomes the default and "email" is cleared; a null type clears every option.
            option.setDefault(type != null && type.getLabel().equals(option.getLabel()));
        }
    }

    /**
     * A choice of the prompt; its label is a contact type label ("email", "phone").
     */
    public static final class Option implements Serializable {

        @NonNull
        private final String label;

        private boolean isDefault;

        public Option(@NonNull String label, boolean isDefault) {
            this.label = label;
            this.isDefault = isDefault;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }
    }
}
