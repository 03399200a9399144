/*
 * Incoming event describing the session the client has just joined: its id, the team status, flags
 * about the visitor and the conversation, and per-session settings. Every boolean defaults to
 * false when its key is missing, and status may be null. isValid accepts the event only when the
 * session id is present.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.IncomingEvent;

import java.io.Serializable;

/**
 * The chat session, as joined.
 * <p>
 * JSON: {@code {"session_id":"session_3f2a9c","status":{"type":"online","date":1700000000000},"email_invalid":false,"warn_reply":false,"blocked":false,"closed":false,"typing":false,"settings":{"allow_compose_preview":true,"allow_file_upload":true}}}
 */
public final class ConnectionEvent extends IncomingEvent {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("status")
    @Nullable
    private SessionStatus status;

    @SerializedName("email_invalid")
    private boolean emailInvalid;

    @SerializedName("warn_reply")
    private boolean warnReply;

    @SerializedName("blocked")
    private boolean blocked;

    @SerializedName("closed")
    private boolean closed;

    @SerializedName("typing")
    private boolean typing;

    /**
     * Session options; both off when the server sends none.
     */
    @SerializedName("settings")
    public final Settings settings = new Settings();

    public ConnectionEvent() {
        super("session:joined");
    }

    public String getId() {
        return sessionId;
    }

    /**
     * Null when the payload carries no status object.
     */
    @Nullable
    public SessionStatus getStatus() {
        return status;
    }

    /**
     * @return Whether the visitor's email was reported invalid.
     */
    public boolean isEmailInvalid() {
        return emailInvalid;
    }

    /**
     * @return Whether the visitor should be warned to leave a contact to get a reply.
     */
    public boolean shouldWarnReply() {
        return warnReply;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @return Whether an operator was typing when the session was joined.
     */
    public boolean isTyping() {
        return typing;
    }

    @Override
    protected boolean isValid() {
        // The id is the only required field; a payload without flags or status still passes.
        return sessionId != null;
    }

    /**
     * Plain holder for the two session permissions read from the settings object; its public
     * fields are written by Gson.
     */
    public static final class Settings implements Serializable {

        @SerializedName("allow_compose_preview")
        public boolean allowComposePreview;

        @SerializedName("allow_file_upload")
        public boolean allowFileUpload;
    }
}
