/*
 * Fetches one website's settings over HTTP and decodes them into a ChatSession. The website and
 * base address are read on the calling thread. A new worker thread then requests the settings,
 * requires HTTP 200, reads the body as UTF-8 and decodes it as JSON. Each call ends in exactly one
 * of onLoaded or onError for the caught failure types, and both are called on that worker thread,
 * not the main thread.
 */
package im.crisp.client.internal.loader;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.error.SettingsError;
import im.crisp.client.internal.event.EventDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads the settings of the configured website from the settings endpoint, off the main thread.
 * <p>
 * The endpoint's base address is the system property {@link #BASE_URL_PROPERTY}; the settings of a website are
 * read from {@code <base>/settings/<website>}.
 */
public final class SettingsLoader {

    public static final String BASE_URL_PROPERTY = "im.crisp.client.settings_url";

    /**
     * Applies separately to opening the connection and to each read, so a slow body can take
     * longer than 15 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private SettingsLoader() {
    }

    public static void load(@NonNull Callback callback) {
        // Both values are read before the thread starts, so changes made afterwards don't affect
        // this load.
        final String website = DataCache.peekInstance().getWebsite();
        final String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        new Thread(() -> {
            ChatSession settings;
            try {
                // Missing configuration is thrown inside the try, so it reaches onError on the
                // worker thread like any network or parse failure.
                if (website == null || baseUrl == null) {
                    throw new SettingsError("No website or no " + BASE_URL_PROPERTY + " set");
                }
                // A malformed address throws MalformedURLException, an IOException, and a body
                // that isn't a JSON object throws JSONException. Both go to onError.
                settings = EventDecoder.decode(new JSONObject(fetch(new URL(baseUrl + "/settings/" + website))),
                        ChatSession.class);
                if (settings == null) {
                    throw new SettingsError("Settings could not be decoded");
                }
            } catch (IOException | JSONException | SettingsError e) {
                callback.onError(e);
                return;
            }
            // Called outside the try, so an exception thrown by onLoaded is not caught and
            // reported through onError.
            callback.onLoaded(settings);
        }, "CrispSettingsLoader").start();
    }

    @NonNull
    private static String fetch(@NonNull URL url) throws IOException, SettingsError {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // getResponseCode sends the request. Any status other than 200, including other 2xx
            // codes such as 204, fails the load.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new SettingsError("Settings request failed with HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The bytes are collected first and decoded only at the end, so a multi-byte UTF-8
                // character split across two 8192-byte reads still decodes correctly.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the non-200 and read failures.
            connection.disconnect();
        }
    }

    /**
     * Both methods are called on the loader's worker thread, so implementations must switch to the
     * main thread before touching views.
     */
    public interface Callback {

        void onLoaded(@NonNull ChatSession settings);

        void onError(@NonNull Throwable error);
    }
}
