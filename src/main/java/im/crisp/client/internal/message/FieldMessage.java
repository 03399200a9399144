package im.crisp.client.internal.message;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The content of a field message: an inline form field the operator asks the visitor to fill.
 * <p>
 * JSON: {@code {"id":"order","text":"Your order number?","explain":"e.g. 1234","value":""}}
 * ({@code saved_value} once submitted)
 */
public final class FieldMessage implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("text")
    private String text;

    @SerializedName("explain")
    private String explain;

    /**
     * The field's current value: the operator's initial value, then what the visitor types
     */
    @SerializedName("value")
    private String value;

    /**
     * The submitted value; once set, the field is locked.
     */
    @SerializedName("saved_value")
    @Nullable
    private String savedValue;

    /**
     * Used by Gson.
     */
    private FieldMessage() {
    }

    public String getId() {
        return id;
    }

    /**
     * @return The field's question (markdown).
     */
    public String getContent() {
        return text;
    }

    public String getHint() {
        return explain;
    }

    /**
     * @return The value the field shows while it is not submitted: what the visitor typed last, else the
     * operator's initial value.
     */
    public String getDefaultValue() {
        return value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Keeps what the visitor is typing, so the field shows it again when its row is rebound.
     */
    public void setValue(@Nullable String value) {
        this.value = value;
    }

    @Nullable
    public String getSavedValue() {
        return savedValue;
    }

    public void setSubmittedValue(@Nullable String value) {
        this.savedValue = value;
    }
}
