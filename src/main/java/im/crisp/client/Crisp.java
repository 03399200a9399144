package im.crisp.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.data.ResetSessionRequest;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.AudioPlayer;
import im.crisp.client.internal.utils.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Static facade of the SDK. Values set before activate() are buffered in the static fields below
 * and sent once the session becomes active.
 */
public final class Crisp {

    public static final String TAG = "Crisp";

    public static final boolean LOG_ENABLED = false;
    public static final boolean TRACE_ENABLED = LOG_ENABLED;

    public static final boolean SANDBOX = false;

    private static Context appContext;
    private static boolean suspended;
    private static boolean sessionActive;

    // Stored user data
    private static String userAvatar;
    private static Company userCompany;
    private static String userEmail;
    private static String userNickname;
    private static String userPhone;

    // Stored session data
    private static final HashMap<String, Boolean> sessionBooleans = new HashMap<>();
    private static final HashMap<String, Integer> sessionIntegers = new HashMap<>();
    private static final HashMap<String, String> sessionStrings = new HashMap<>();
    private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();
    private static ArrayList<String> sessionSegments = new ArrayList<>();
    private static boolean segmentsReplace;

    /**
     * Initializes the Crisp ChatBox SDK instance for future use with the provided website identifier.
     *
     * @param context   An <code>Application</code> or <code>Activity</code> context
     * @param websiteID Website identifier
     */
    public static void configure(@NonNull Context context, @NonNull String websiteID) {
        configure(context, websiteID, null);
    }

    /**
     * Initializes the Crisp ChatBox SDK instance for future use with the provided website identifier
     * and Token ID.
     *
     * @param context   An <code>Application</code> or <code>Activity</code> context
     * @param websiteID Website identifier
     * @param tokenID   User identifier (may be <code>null</code>)
     */
    public static void configure(@NonNull Context context, @NonNull String websiteID, @Nullable String tokenID) {
        // While suspended, configuration is ignored entirely, including the token.
        if (suspended) return;

        DataCache cache = DataCache.getInstance(context.getApplicationContext());
        String cachedWebsiteID = cache.getWebsite();

        // A missing cached website counts as a change, so the first configure also discards
        // anything buffered so far.
        boolean isWebsiteChanged = cachedWebsiteID == null || !cachedWebsiteID.equals(websiteID);

        // The token is replaced on every call, even when the website is unchanged.
        cache.setWebsite(websiteID);
        cache.setToken(tokenID);

        if (isWebsiteChanged) {
            resetFields();
        }
    }

    /**
     * Sets the Token ID of the user.
     *
     * @param context   An <code>Application</code> or <code>Activity</code> context
     * @param tokenID   User identifier (may be <code>null</code>)
     */
    public static void setTokenID(@NonNull Context context, @Nullable String tokenID) {
        DataCache cache = DataCache.getInstance(context.getApplicationContext());
        // Ignored while suspended or before configure() has stored a website.
        if (suspended || cache.getWebsite() == null) return;

        cache.setToken(tokenID);
    }

    /**
     * Resets the current <b>chat session</b>.
     * <p>
     * If a session is active, a reset request is sent; otherwise the cached session data is cleared.
     *
     * @param context An <code>Application</code> or <code>Activity</code> context
     */
    public static void resetChatSession(@NonNull Context context) {
        // An active session is reset through the controller. Otherwise only local cached data is
        // wiped.
        if (sessionActive) {
            ChatController.getInstance().resetSession(new ResetSessionRequest());
        } else {
            clearSession(context);
        }
    }

    public static void clearSession(@NonNull Context context) {
        DataCache.getInstance(context.getApplicationContext()).clearSession();
        MediaController.getInstance(context.getApplicationContext()).clear();
        resetFields();
    }

    /**
     * Gets active chat session identifier if available.
     * <p>
     * <b>Note:</b>
     * Returns <code>null</code> while the session is not active or if there is no session in the cache.
     *
     * @param context An <code>Application</code> or <code>Activity</code> context
     * @return Active chat session identifier
     */
    @Nullable
    public static String getSessionIdentifier(@NonNull Context context) {
        // Returns null before activate(), even if the cache still holds a previous session.
        if (!sessionActive) return null;

        DataCache cache = DataCache.getInstance(context.getApplicationContext());
        ConnectionEvent event = cache.getSession();

        return event != null ? event.getId() : null;
    }

    /**
     * Sets custom boolean data in the session.
     * Stored until the session is active.
     *
     * @param key   Metadata key
     * @param value Boolean value associated with the metadata
     */
    public static void setSessionBool(@NonNull String key, boolean value) {
        if (!sessionActive) {
            // Buffered until activate(). Setting the same key again overwrites it, so the last
            // value wins.
            sessionBooleans.put(key, value);

            return;
        }

        ChatController.getInstance().setSessionBool(key, value);
    }

    /**
     * Sets custom number data in the session.
     * Stored until the session is active.
     *
     * @param key   Metadata key
     * @param value Number value associated with the metadata
     */
    public static void setSessionInt(@NonNull String key, int value) {
        if (!sessionActive) {
            sessionIntegers.put(key, value);

            return;
        }

        ChatController.getInstance().setSessionInt(key, value);
    }

    /**
     * Sets custom string data in the session.
     * Stored until the session is active.
     *
     * @param key   Metadata key
     * @param value String value associated with the metadata
     */
    public static void setSessionString(@NonNull String key, @NonNull String value) {
        if (!sessionActive) {
            sessionStrings.put(key, value);

            return;
        }

        ChatController.getInstance().setSessionString(key, value);
    }

    /**
     * Adds a segment to the session.
     *
     * @param segment Segment data associated with the session
     */
    public static void setSessionSegment(@NonNull String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * Sets a segment of the session.
     *
     * @param segment Segment data associated with the session
     * @param purge   Specifies to purge current session segments
     */
    public static void setSessionSegment(@NonNull String segment, boolean purge) {
        // The singleton is copied into an ArrayList so the callee gets a mutable list.
        setSessionSegments(new ArrayList<>(Collections.singleton(segment)), purge);
    }

    /**
     * Adds segments to the session.
     *
     * @param segments List of segments
     */
    public static void setSessionSegments(@NonNull List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * Sets segments of the session.
     *
     * @param segments List of segments
     * @param purge    Specifies to purge current session segments
     */
    public static void setSessionSegments(@NonNull List<String> segments, boolean purge) {
        if (!sessionActive) {
            // A purge while inactive replaces the buffer and marks the flush as a purge. Later
            // non-purge calls append to that buffer and keep the purge flag.
            if (purge) {
                sessionSegments = new ArrayList<>(segments);
                segmentsReplace = true;
            } else {
                sessionSegments.addAll(segments);
            }

            return;
        }

        // The buffer is dropped only when the controller accepts the segments. On false it is
        // kept.
        if (ChatController.getInstance().setSessionSegments(segments, purge)) {
            sessionSegments.clear();
            segmentsReplace = false;
        }
    }

    /**
     * Adds an event to the session.
     *
     * @param event A Crisp session event
     */
    public static void pushSessionEvent(@NonNull SessionEvent event) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Adds events to the session.
     *
     * @param events A list of Crisp session events
     */
    public static void pushSessionEvents(@NonNull List<SessionEvent> events) {
        if (!sessionActive) {
            sessionEvents.addAll(events);

            return;
        }

        ChatController.getInstance().pushSessionEvents(events);
    }

    /**
     * Sets the user's avatar.
     *
     * @param avatarURL A valid <code>URL</code> as <code>String</code>
     * @return <code>true</code> if the <code>URL</code> is valid
     */
    public static boolean setUserAvatar(@NonNull String avatarURL) {
        // An invalid URL is rejected before anything is buffered or sent.
        URL url = StringUtils.toUrl(avatarURL);
        if (url == null) {
            return false;
        }

        if (!sessionActive) {
            userAvatar = avatarURL;
        } else if (ChatController.getInstance().setUserAvatar(url)) {
            userAvatar = null;
        }

        return true;
    }

    /**
     * Sets the user's company data.
     *
     * @param company User's company data
     */
    public static void setUserCompany(@NonNull Company company) {
        if (!sessionActive) {
            userCompany = company;

            return;
        }

        if (ChatController.getInstance().setUserCompany(company)) {
            userCompany = null;
        }
    }

    /**
     * Sets the user's email.
     *
     * @param email A valid email <b>(e.g. alice@example.com)</b>
     * @return <code>true</code> if the email is valid
     */
    public static boolean setUserEmail(@NonNull String email) {
        if (!StringUtils.isValidEmail(email)) {
            return false;
        }

        if (!sessionActive) {
            userEmail = email;
        } else if (ChatController.getInstance().setUserEmail(email)) {
            userEmail = null;
        }

        return true;
    }

    /**
     * Sets the user's nickname.
     *
     * @param nickname Nickname to be attached to the session
     */
    public static void setUserNickname(@NonNull String nickname) {
        if (!sessionActive) {
            userNickname = nickname;

            return;
        }

        if (ChatController.getInstance().setUserNickname(nickname)) {
            userNickname = null;
        }
    }

    /**
     * Sets the user's phone number.
     *
     * @param number A valid phone number
     * @return <code>true</code> if the phone number is valid
     */
    public static boolean setUserPhone(@NonNull String number) {
        if (!StringUtils.isValidPhone(number)) {
            return false;
        }

        if (!sessionActive) {
            userPhone = number;
        } else if (ChatController.getInstance().setUserPhone(number)) {
            userPhone = null;
        }

        return true;
    }

    /* package */
    static void setAppContext(@NonNull Context context) {
        // Keeps the application context rather than the activity, so this static field does not
        // hold the activity.
        appContext = context.getApplicationContext();
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    // Data flush

    private static void flushSessionAttributes() {
        ChatController chatController = ChatController.getInstance();

        // The three maps are cleared only if the controller accepts them, so a failed send leaves
        // them buffered.
        if (chatController.setSessionAttributes(sessionBooleans, sessionIntegers, sessionStrings)) {
            sessionBooleans.clear();
            sessionIntegers.clear();
            sessionStrings.clear();
        }
    }

    private static void flushSessionEvents() {
        ChatController.getInstance().pushSessionEvents(sessionEvents);
        // Events are cleared whether or not the push succeeded.
        sessionEvents.clear();
    }

    /**
     * Clears only buffered user and session data. The suspended and sessionActive flags are left
     * unchanged.
     */
    private static void resetFields() {
        userAvatar = null;
        userCompany = null;
        userEmail = null;
        userNickname = null;
        userPhone = null;
        sessionBooleans.clear();
        sessionIntegers.clear();
        sessionStrings.clear();
        sessionEvents.clear();
        sessionSegments.clear();
        segmentsReplace = false;
    }

    // Suspended mode

    public static void suspend() {
        // Suspension blocks configure() and setTokenID() only.
        suspended = true;
    }

    public static void activate() {
        // Must be set first so the setter calls below send to the controller instead of buffering
        // again.
        sessionActive = true;

        // Flush any stored user data
        if (userAvatar != null) {
            setUserAvatar(userAvatar);
        }
        if (userCompany != null) {
            setUserCompany(userCompany);
        }
        if (userEmail != null) {
            setUserEmail(userEmail);
        }
        if (userNickname != null) {
            setUserNickname(userNickname);
        }
        if (userPhone != null) {
            setUserPhone(userPhone);
        }
        if (!sessionBooleans.isEmpty() || !sessionIntegers.isEmpty() || !sessionStrings.isEmpty()) {
            flushSessionAttributes();
        }
        if (!sessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        if (!sessionSegments.isEmpty()) {
            // Passes the buffer itself, which the setter clears when the controller accepts it.
            setSessionSegments(sessionSegments, segmentsReplace);
        }
    }

    public static void unsuspend() {
        suspended = false;
        // Also marks the session inactive, so later setters buffer again until the next
        // activate().
        sessionActive = false;
    }

    /* package */
    static void destroy() {
        AudioPlayer.release();
    }

}
