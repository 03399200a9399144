/*
 * Immutable value describing the user's company, built once through the constructor and written
 * out under the @SerializedName keys: a required name plus an optional website, description,
 * employment and geolocation. Employment and Geolocation are nested value types that hold the
 * optional job and place fields. Every class here implements Serializable, so a whole Company can
 * be serialized together with its nested parts. A field the caller leaves out stays null.
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URL;

/**
 * The user's company, set with {@code Crisp.setUserCompany(Company)}.
 */
public final class Company implements Serializable {

    /**
     * Required; the constructor stores it exactly as given.
     */
    @SerializedName("name")
    @NonNull
    private final String name;

    @SerializedName("url")
    @Nullable
    private final URL url;

    /**
     * Filled from the constructor's companyDescription argument.
     */
    @SerializedName("description")
    @Nullable
    private final String description;

    @SerializedName("employment")
    @Nullable
    private final Employment employment;

    @SerializedName("geolocation")
    @Nullable
    private final Geolocation geolocation;

    /**
     * @param name               Company name
     * @param url                Company website
     * @param companyDescription Short description of the company
     * @param employment         The user's job in the company
     * @param geolocation        Where the company is
     */
    public Company(@NonNull String name, @Nullable URL url, @Nullable String companyDescription,
                   @Nullable Employment employment, @Nullable Geolocation geolocation) {
        // These assignments copy references only, so the URL and the nested objects stay shared
        // with the caller.
        this.name = name;
        this.url = url;
        this.description = companyDescription;
        this.employment = employment;
        this.geolocation = geolocation;
    }

    /**
     * The user's job in the company.
     */
    public static final class Employment implements Serializable {

        /**
         * Either Employment field may be null on its own; neither depends on the other.
         */
        @SerializedName("title")
        @Nullable
        private final String title;

        @SerializedName("role")
        @Nullable
        private final String role;

        /**
         * @param title Job title
         * @param role  Job role
         */
        public Employment(@Nullable String title, @Nullable String role) {
            this.title = title;
            this.role = role;
        }
    }

    /**
     * Where the company is.
     */
    public static final class Geolocation implements Serializable {

        /**
         * The country may be a code or a name; it is stored unchanged.
         */
        @SerializedName("country")
        @Nullable
        private final String country;

        @SerializedName("city")
        @Nullable
        private final String city;

        /**
         * @param country Country code or name
         * @param city    City name
         */
        public Geolocation(@Nullable String country, @Nullable String city) {
            this.country = country;
            this.city = city;
        }
    }
}
