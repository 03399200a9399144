package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Holder of the contact types a visitor can leave.
 */
public final class ChatStatus {

    private ChatStatus() {
    }

    /**
     * A contact type; its label is also its JSON value.
     */
    public enum ChatStatusType {
        @SerializedName("email") EMAIL("email"),
        @SerializedName("phone") PHONE("phone");

        private final String label;

        ChatStatusType(@NonNull String label) {
            this.label = label;
        }

        @NonNull
        public String getLabel() {
            return label;
        }
    }
}
