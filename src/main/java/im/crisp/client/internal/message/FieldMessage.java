package im.crisp.client.internal.message;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.EventDecoder;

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
     * The value the field starts with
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
     * What the visitor is typing; cached locally only.
     */
    @EventDecoder.Exclude
    @Nullable
    private String typedValue;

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

    public String getDefaultValue() {
        return value;
    }

    @Nullable
    public String getValue() {
        return typedValue;
    }

    public void setValue(@Nullable String value) {
        this.typedValue = value;
    }

    @Nullable
    public String getSavedValue() {
        return savedValue;
    }

    public void setSubmittedValue(@Nullable String value) {
        this.savedValue = value;
    }
}
