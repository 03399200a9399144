package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.FieldData;
import im.crisp.client.internal.data.MessagePreview;
import im.crisp.client.internal.data.User;
import im.crisp.client.internal.event.EventDecoder;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A chat message, identified by its fingerprint.
 * <p>
 * JSON: {@code {"fingerprint":1700000000000001,"type":"text","from":"operator","content":"Hello!","timestamp":1700000000000,"user":{"user_id":"op1","nickname":"Jane","avatar":"http://127.0.0.1:8080/a.png"},"read":false,"preview":null}}
 * <p>
 * See {@link EventDecoder} for the content of each type. The local flags (pending, failed, sent,
 * unread, new group, show avatar) are only cached.
 */
public final class Message implements Serializable {

    /**
     * Fingerprint of the operator typing indicator; there is at most one.
     */
    public static final long TYPING_ID = -10003L;

    private static final String FROM_USER = "user";
    private static final String FROM_OPERATOR = "operator";

    /**
     * Last fingerprint handed out by {@link #nextFingerprint()}.
     */
    private static final AtomicLong lastFingerprint = new AtomicLong();

    public enum Type {
        @SerializedName("text") TEXT,
        @SerializedName("file") FILE,
        @SerializedName("animation") ANIMATION,
        @SerializedName("audio") AUDIO,
        @SerializedName("field") FIELD,
        @SerializedName("identity") IDENTITY,
        @SerializedName("typing") TYPING
    }

    @SerializedName("fingerprint")
    private long fingerprint;

    @SerializedName("type")
    private Type type;

    @SerializedName("from")
    private String from;

    /**
     * Written and read by {@link EventDecoder} according to {@link #type}.
     */
    @EventDecoder.Exclude
    @Nullable
    private Serializable content;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("user")
    @Nullable
    private User user;

    @SerializedName("read")
    private boolean read;

    @SerializedName("preview")
    @Nullable
    private MessagePreview preview;

    @EventDecoder.Exclude
    private boolean pending;

    @EventDecoder.Exclude
    private boolean failed;

    @EventDecoder.Exclude
    private boolean sent;

    @EventDecoder.Exclude
    private boolean unread;

    @EventDecoder.Exclude
    private boolean newGroup;

    @EventDecoder.Exclude
    private boolean showAvatar = true;

    /**
     * Used by Gson.
     */
    private Message() {
    }

    private Message(long fingerprint, @NonNull Type type, @NonNull String from, @Nullable Serializable content, @Nullable User user) {
        this.fingerprint = fingerprint;
        this.type = type;
        this.from = from;
        this.content = content;
        this.timestamp = System.currentTimeMillis();
        this.user = user;
    }

    // region Factories

    /**
     * @return A visitor text message, or null when the text is blank.
     */
    @Nullable
    public static Message fromContent(@NonNull TextContent content) {
        String text = content.getText() != null ? content.getText().trim() : "";
        if (text.isEmpty()) {
            return null;
        }
        return new Message(nextFingerprint(), Type.TEXT, FROM_USER, new TextContent(text), null);
    }

    /**
     * @return A visitor file message, or null when the file has no URL.
     */
    @Nullable
    public static Message fromContent(@NonNull FileContent content) {
        if (content.getUrl() == null) {
            return null;
        }
        return new Message(nextFingerprint(), Type.FILE, FROM_USER, content, null);
    }

    /**
     * @return A visitor animation message, or null when the animation has no URL.
     */
    @Nullable
    public static Message fromContent(@NonNull AnimationContent content) {
        if (content.getUrl() == null) {
            return null;
        }
        return new Message(nextFingerprint(), Type.ANIMATION, FROM_USER, content, null);
    }

    /**
     * @return The local "operator is typing" row.
     */
    @NonNull
    public static Message typing(@Nullable User operator) {
        Message message = new Message(TYPING_ID, Type.TYPING, FROM_OPERATOR, null, operator);
        message.pending = true;
        return message;
    }

    /**
     * @return The local identity prompt (email or phone), shown as an operator message.
     */
    @NonNull
    public static Message identity(long id, @NonNull FieldData data) {
        Message message = new Message(id, Type.IDENTITY, FROM_OPERATOR, data, null);
        message.pending = true;
        return message;
    }

    /**
     * Fingerprints derive from the clock (microsecond scale) and strictly increase within the
     * process, so quick successive messages never share one.
     */
    private static long nextFingerprint() {
        long now = System.currentTimeMillis() * 1000L;
        return lastFingerprint.updateAndGet(last -> Math.max(last + 1L, now));
    }
    // endregion

    public long getId() {
        return fingerprint;
    }

    public Type getType() {
        return type;
    }

    @NonNull
    public Date getDate() {
        return new Date(timestamp);
    }

    @Nullable
    public User getUser() {
        return user;
    }

    public boolean isFromOperator() {
        return FROM_OPERATOR.equals(from);
    }

    /**
     * @return {@link TextContent}, {@link FileContent}, {@link AnimationContent},
     * {@link im.crisp.client.internal.message.AudioMessage}, {@link im.crisp.client.internal.message.FieldMessage},
     * {@link FieldData} (identity prompt) or null (typing).
     */
    @Nullable
    public Serializable getContent() {
        return content;
    }

    public void setContent(@Nullable Serializable content) {
        this.content = content;
    }

    @Nullable
    public MessagePreview getPreview() {
        return preview;
    }

    /**
     * @return Whether the message is a local prompt that is never sent nor changes the operator.
     */
    public boolean isPending() {
        return pending;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * @return Whether the message was handed to the socket and awaits the server's confirmation.
     */
    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * @return For own messages, whether the operator read it; for operator messages, whether the
     * visitor read it.
     */
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * @return Whether this operator message has not been read by the visitor yet.
     */
    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isNewGroup() {
        return newGroup;
    }

    public void setNewGroup(boolean newGroup) {
        this.newGroup = newGroup;
    }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    /**
     * @return Whether the message is an image file, listed in the gallery.
     */
    public boolean isNotifiable() {
        return content instanceof FileContent && ((FileContent) content).isImage();
    }

    /**
     * @return The image {@link FileContent} of a notifiable message, otherwise null.
     */
    @Nullable
    public Serializable getNotification() {
        return isNotifiable() ? content : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Message && ((Message) o).fingerprint == fingerprint);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(fingerprint);
    }
}
