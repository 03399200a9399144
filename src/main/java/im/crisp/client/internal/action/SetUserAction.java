/*
 * Outgoing session:set_user action that carries exactly one visitor attribute. The private
 * constructor forces callers to use the static factories. Each factory creates a fresh action and
 * sets a single field, leaving the other four null. To set several attributes, send one action per
 * factory call.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.event.OutgoingAction;

import java.net.URL;

/**
 * Sets one visitor attribute; only the attribute set is in the payload, e.g.
 * {@code {"email":"jane@example.com"}}, {@code {"avatar":"https://example.com/me.png"}} or
 * {@code {"company":{"name":"Acme","url":"https://acme.example","description":"Tools",
 * "employment":{"title":"CTO","role":"Engineering"},"geolocation":{"country":"FR","city":"Nantes"}}}}
 */
public final class SetUserAction extends OutgoingAction {

    /**
     * These fields are not final because the factories assign them after construction.
     */
    @SerializedName("email")
    @Nullable
    private String email;

    @SerializedName("phone")
    @Nullable
    private String phone;

    @SerializedName("nickname")
    @Nullable
    private String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("company")
    @Nullable
    private Company company;

    /**
     * Private, so every instance comes from a factory and has exactly one attribute set.
     */
    private SetUserAction() {
        super("session:set_user");
    }

    @NonNull
    public static SetUserAction email(@NonNull String email) {
        // Each factory returns a new action; none of them reuses or merges with an earlier one.
        SetUserAction action = new SetUserAction();
        action.email = email;
        return action;
    }

    @NonNull
    public static SetUserAction phone(@NonNull String phone) {
        SetUserAction action = new SetUserAction();
        action.phone = phone;
        return action;
    }

    @NonNull
    public static SetUserAction nickname(@NonNull String nickname) {
        SetUserAction action = new SetUserAction();
        action.nickname = nickname;
        return action;
    }

    @NonNull
    public static SetUserAction avatar(@NonNull URL avatar) {
        SetUserAction action = new SetUserAction();
        action.avatar = avatar;
        return action;
    }

    @NonNull
    public static SetUserAction company(@NonNull Company company) {
        SetUserAction action = new SetUserAction();
        // The Company is stored by reference, so its nested employment and geolocation are sent
        // along with it.
        action.company = company;
        return action;
    }
}
