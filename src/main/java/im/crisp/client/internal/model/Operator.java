/*
 * Holds an operator's id, nickname and optional avatar URL, filled either by Gson through the
 * private no-argument constructor or by fromUser copying a User's fields. Equality and hashing
 * both use the avatar's text form, so they stay consistent and two operators with the same id,
 * nickname and avatar string are equal.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.User;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

/**
 * An operator of the website, decoded from user JSON
 * ({@code {"user_id":"op1","nickname":"Jane","avatar":"http://127.0.0.1:8080/a.png"}}) or taken from
 * a message's user.
 */
public final class Operator implements Serializable {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    /**
     * Used by Gson.
     */
    private Operator() {
    }

    private Operator(String userId, String nickname, @Nullable URL avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    @Nullable
    public static Operator fromUser(@Nullable User user) {
        // A null user gives a null operator rather than an empty one, so callers must check the
        // result; the avatar is passed through as is and may be null.
        return user != null ? new Operator(user.getUserId(), user.getNickname(), user.getAvatar()) : null;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(o instanceof Operator)) {
            return false;
        }
        Operator operator = (Operator) o;
        // URLs are compared by their text: URL.equals may resolve host names.
        return Objects.equals(userId, operator.userId)
                && Objects.equals(nickname, operator.nickname)
                && Objects.equals(avatarText(), operator.avatarText());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, with the avatar as text, so equal
        // operators always share a hash code; Objects.hash accepts the null fields.
        return Objects.hash(userId, nickname, avatarText());
    }

    @Nullable
    private String avatarText() {
        // A null avatar maps to null, which Objects.equals treats as equal only to another null.
        return avatar != null ? avatar.toExternalForm() : null;
    }
}
