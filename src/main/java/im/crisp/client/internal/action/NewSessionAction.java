/*
 * Outgoing session:create action carrying an optional token for the new session.
 */
package im.crisp.client.internal.action;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;

/**
 * Asks the server for a new session. Payload: {@code {"token":"t-1"}} ({@code {}} without a token)
 */
public final class NewSessionAction extends OutgoingAction {

    @SerializedName("token")
    @Nullable
    private final String token;

    /**
     * The token may be null; nothing here checks or trims it.
     */
    public NewSessionAction(@Nullable String token) {
        super("session:create");
        this.token = token;
    }
}
