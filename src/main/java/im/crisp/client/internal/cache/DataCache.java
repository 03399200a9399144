package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.data.User;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.upload.Attachment;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Implements the methods to read / write the cached {@link Message}s
 * and {@link ConnectionEvent}.
 * <p>
 * Disk Cache of {@link Message}s
 * <p>
 * Data is serialized and saved in these keys : <i>x = website key, y = session ID, id = message / upload ID</i>:
 *
 * <ul>
 * <p>KEY_WEBSITE "website" - {@link String}: current website</p>
 * <p>KEY_SETTINGS "settings_x" - {@link ChatSession}: OPTIONAL, website settings</p>
 * <p>KEY_SESSION "session_x" - {@link ConnectionEvent}: OPTIONAL, active session data</p>
 * <p>KEY_TOKEN "token_x" - {@link String}: OPTIONAL, active session token</p>
 * <p>KEY_OPERATOR "operator_y" - {@link Operator}: OPTIONAL, current operator in session</p>
 * <p>KEY_MESSAGES "messages_y" - {@link ArrayList<Long>}: message IDs in session</p>
 * <p>KEY_MESSAGES_PENDING "messages_pending_y" - {@link ArrayList<Long>}: message IDs pending in session</p>
 * <p>KEY_MESSAGE "message_id" - {@link Message}: chat message object</p>
 * <p>KEY_UPLOAD "upload_id" - {@link Attachment}: OPTIONAL, attachment pending upload</p>
 * </ul>
 */
public final class DataCache {
    // region Constants
    /**
     * The application version. Update it will cause the current cache to be discarded.
     */
    private static final int APP_VERSION = 2;

    private static final String DIR_PATH = "/im.crisp.client/cache/data";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10 MB

    /**
     * Keys join a prefix and a suffix, for example "message" and 42 give "message_42".
     */
    private static final char KEY_SEPARATOR = '_';
    // endregion

    // region Keys
    private static final String KEY_WEBSITE = "website";

    private static final String KEY_SETTINGS = "settings";

    private static final String KEY_SESSION = "session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_OPERATOR = "operator";

    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_MESSAGES_PENDING = "messages_pending";

    private static final String KEY_MESSAGE = "message";

    private static final String KEY_UPLOAD = "upload";
    // endregion

    // region Variables
    private static DataCache instance;

    private DiskLruCache diskCache;

    private String website;
    private String websiteKey;
    private ChatSession settings;
    private String token;
    private ConnectionEvent session;
    private Operator operator;
    /**
     * messageIds and messages are parallel: same length, and entry i of one is the ID of entry i
     * of the other. Every indexOf lookup on the IDs relies on this.
     */
    private ArrayList<Long> messageIds;
    private ArrayList<Message> messages;
    /**
     * pendingMessageIds and pendingMessages are parallel in the same way, and removals take the
     * same index from both.
     */
    private ArrayList<Long> pendingMessageIds;
    private ArrayList<Message> pendingMessages;
    private String uploadId = null;
    // endregion

    // region Init
    // region Constructor
    /**
     * Initializes the DataCache
     *
     * @param context The application context
     */
    private DataCache(@NonNull Context context) {
        File cacheDir = context.getCacheDir();
        try {
            String basePath = cacheDir.getCanonicalPath();
            String cachePath = basePath + DIR_PATH;
            File dataCacheDir = new File(cachePath);

            // Each entry holds one value (value count 1), so every read and write uses stream
            // index 0. If APP_VERSION differs from the one stored on disk, the library drops the
            // whole cache. Above MAX_CACHE_SIZE, least recently used entries are evicted, so any
            // key can vanish between a write and a later read.
            diskCache = DiskLruCache.open(dataCacheDir, APP_VERSION, 1, MAX_CACHE_SIZE);
            String website = getWebsite();
            // Nothing stored under "website": fall back to the stored settings. Their website goes
            // through setWebsite, which already runs restoreState, so the early return avoids
            // restoring twice.
            if (website == null) {
                ChatSession settings = loadSettings();
                if (settings != null) {
                    applySettings(settings);

                    return;
                }
            }
            restoreState();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    // endregion

    /**
     * Gets a singleton instance of the DataCache
     *
     * @param context The application context
     *
     * @return DataCache instance
     */
    @NonNull
    public static DataCache getInstance(@NonNull Context context) {
        if (DataCache.instance == null) {
            DataCache.instance = new DataCache(context);
        }

        return DataCache.instance;
    }

    @NonNull
    public static DataCache peekInstance() {
        return DataCache.instance;
    }

    /**
     * Settings, token and session keys are built from websiteKey, so it must be set first.
     * Operator and message ID keys use the session ID, so they load only when a session exists.
     */
    private void restoreState() {
        fetchSettings(true);
        fetchToken(true);
        ConnectionEvent session = fetchSession(true);
        if (session != null) {
            fetchOperator(true);
            loadMessageIds(true);
        } else {
            // Without a session the lists become empty rather than null, so hasMessage, indexOf
            // and list copies keep working.
            operator = null;
            messageIds = new ArrayList<>(0);
            messages = new ArrayList<>(0);
            pendingMessageIds = new ArrayList<>(0);
            pendingMessages = new ArrayList<>(0);
        }
        // A pending upload never survives a restore; its entry is removed from disk.
        clearUpload();
    }

    private void applySettings(@NonNull ChatSession settings) {
        // setWebsite must run first, because saveSettings and the session key use websiteKey. It
        // returns false for an unchanged website, and then nothing is saved.
        if (setWebsite(settings.getWebsite()) && saveSettings(settings)) {
            ConnectionEvent session = loadSession();
            if (session != null) {
                setSession(session);
            }
        }
    }
    // endregion

    // region Website
    private boolean saveWebsite(@NonNull String website) {
        try {
            // edit returns null while another editor is open on the same key, and that counts as a
            // failed save.
            DiskLruCache.Editor editor = diskCache.edit(KEY_WEBSITE);
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(website);
            // Closing the object stream also closes the editor's stream. commit comes after it, so
            // the whole value is published at once.
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }
    // endregion

    // region Operator
    private boolean saveOperator(@NonNull Operator operator) {
        try {
            DiskLruCache.Editor editor =
                this.diskCache.edit(
                    DataCache.KEY_OPERATOR + DataCache.KEY_SEPARATOR + this.session.getId());
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(operator);
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private boolean isCurrentOperator(@NonNull Operator operator) {
        Operator currentOperator = getOperator();

        return currentOperator != null && currentOperator.equals(operator);
    }

    private boolean removeOperator() {
        // No operator in memory counts as removed, and the disk entry is not checked.
        if (this.operator == null) {
            return true;
        }

        try {
            if (!this.diskCache.remove(
                DataCache.KEY_OPERATOR + DataCache.KEY_SEPARATOR + this.session.getId()
            )) {
                return false;
            }

            this.operator = null;

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }
    // endregion

    // region Messages
    private boolean insertMessageId(long id, int index) {
        // Works on a copy, so the in-memory list changes only after the disk write succeeds. The
        // caller applies the same insert afterwards.
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        messageIds.add(index, id);

        return saveMessageIds(messageIds);
    }

    private boolean removeMessageId(long id) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);

        // id boxes to Long, so this is remove(Object), not removal by index. An absent ID returns
        // false without writing.
        return messageIds.remove(id) && saveMessageIds(messageIds);
    }

    private boolean saveMessageIds(@NonNull ArrayList<Long> ids) {
        try {
            DiskLruCache.Editor editor =
                this.diskCache.edit(
                    DataCache.KEY_MESSAGES + DataCache.KEY_SEPARATOR + this.session.getId());
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(ids);
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @NonNull
    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    @NonNull
    private ArrayList<Long> loadMessageIds(boolean fetch) {
        if (this.messageIds == null || fetch) {
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(
                        DataCache.KEY_MESSAGES + DataCache.KEY_SEPARATOR + this.session.getId()
                )) {
                if (snapshot != null) {
                    @SuppressWarnings("unchecked")
                    List<Long> ids = (List<Long>) new ObjectInputStream(
                        snapshot.getInputStream(0)).readObject();
                    this.messageIds = new ArrayList<>(ids);
                } else {
                    this.messageIds = new ArrayList<>(0);
                }
            } catch (IOException | ClassNotFoundException ex) {
                ex.printStackTrace();
                this.messageIds = new ArrayList<>(0);
            }
            // Messages and pending IDs load after the IDs because fetchMessages walks messageIds.
            // A forced fetch here also refreshes both.
            fetchMessages(fetch);
            loadPendingIds(fetch);
        }

        return this.messageIds;
    }

    private boolean clearMessageIds() {
        // DiskLruCache.remove returns false for an absent key, so an empty list skips the call and
        // keeps reporting success.
        if (!this.messageIds.isEmpty()) {
            try {
                if (!this.diskCache.remove(
                    DataCache.KEY_MESSAGES + DataCache.KEY_SEPARATOR + this.session.getId()
                )) {
                    return false;
                }

                this.messageIds = new ArrayList<>(0);
            } catch (IOException ex) {
                ex.printStackTrace();

                return false;
            }
        }

        return true;
    }

    private boolean addPendingId(long id) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingMessageIds);
        // A duplicate returns false without writing. updateMessage reads that as "already pending"
        // and falls back to replacing the message.
        if (pendingIds.contains(id)) {
            return false;
        } else {
            pendingIds.add(id);

            return savePendingIds(pendingIds);
        }
    }

    private boolean removePendingId(long id) {
        ArrayList<Long> pendingIds = new ArrayList<>(this.pendingMessageIds);

        return pendingIds.remove(id) && savePendingIds(pendingIds);
    }

    private boolean savePendingIds(@NonNull ArrayList<Long> ids) {
        try {
            DiskLruCache.Editor editor =
                this.diskCache.edit(
                    DataCache.KEY_MESSAGES_PENDING + DataCache.KEY_SEPARATOR + this.session.getId());
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(ids);
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @NonNull
    private ArrayList<Long> getPendingIds() {
        return loadPendingIds(false);
    }

    @NonNull
    private ArrayList<Long> loadPendingIds(boolean fetch) {
        if (this.pendingMessageIds == null || fetch) {
            try (DiskLruCache.Snapshot snapshot = this.diskCache.get(
                        DataCache.KEY_MESSAGES_PENDING + DataCache.KEY_SEPARATOR + this.session.getId()
                )) {
                if (snapshot != null) {
                    @SuppressWarnings("unchecked")
                    List<Long> ids = (List<Long>) new ObjectInputStream(
                        snapshot.getInputStream(0)).readObject();
                    this.pendingMessageIds = new ArrayList<>(ids);
                } else {
                    this.pendingMessageIds = new ArrayList<>(0);
                }
            } catch (IOException | ClassNotFoundException ex) {
                ex.printStackTrace();
                this.pendingMessageIds = new ArrayList<>(0);
            }
            fetchPendingMessages(fetch);
        }

        return this.pendingMessageIds;
    }

    private boolean clearPendingIds() {
        if (!this.pendingMessageIds.isEmpty()) {
            try {
                if (!this.diskCache.remove(
                    DataCache.KEY_MESSAGES_PENDING + DataCache.KEY_SEPARATOR + this.session.getId()
                )) {
                    return false;
                }

                this.pendingMessageIds = new ArrayList<>(0);
            } catch (IOException ex) {
                ex.printStackTrace();

                return false;
            }
        }

        return true;
    }

    private boolean saveMessage(@NonNull Message message) {
        DiskLruCache.Editor editor = null;
        try {
            editor =
                this.diskCache.edit(DataCache.KEY_MESSAGE + DataCache.KEY_SEPARATOR + message.getId());
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(message);
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            // An editor left open would keep the entry locked against every later edit.
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }

        return false;
    }

    private boolean removeMessage(long id) {
        try {
            return this.diskCache.remove(DataCache.KEY_MESSAGE + DataCache.KEY_SEPARATOR + id);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Nullable
    private Message findLoadedMessage(long id) {
        if (!hasMessage(id)) {
            return null;
        }

        // Find the message in the current messages buffer
        int index = this.messageIds.indexOf(id);

        return this.messages.get(index);
    }

    @Nullable
    private Message loadMessage(long id) {
        try (DiskLruCache.Snapshot snapshot = this.diskCache.get(DataCache.KEY_MESSAGE + DataCache.KEY_SEPARATOR + id)) {
            if (snapshot != null) {
                return (Message) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private boolean clearMessages() {
        if (!this.messages.isEmpty() || !this.pendingMessages.isEmpty()) {
            // Copies are taken first, because clearMessageIds and clearPendingIds replace the ID
            // lists.
            ArrayList<Long> backupIds = new ArrayList<>(this.messageIds);
            ArrayList<Long> backupPendingIds = new ArrayList<>(this.pendingMessageIds);

            if (clearMessageIds() && clearPendingIds()) {
                this.messages = new ArrayList<>(0);
                // Message entries are dropped only after both ID lists are gone. The result of
                // each single removal is ignored.
                for (long id : backupIds) {
                    removeMessage(id);
                }

                this.pendingMessages = new ArrayList<>(0);
                for (long id : backupPendingIds) {
                    removeMessage(id);
                }

                return true;
            }
        } else {
            return true;
        }

        return false;
    }
    // endregion

    // region Upload
    private boolean saveUpload(@NonNull Attachment attachment) {
        try {
            DiskLruCache.Editor editor =
                this.diskCache.edit(DataCache.KEY_UPLOAD + DataCache.KEY_SEPARATOR + attachment.getId());
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(attachment);
            os.close();

            editor.commit();

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }
    // endregion

    // region Data

    /**
     * Sets the website in the cache
     *
     * @param website The website to set
     *
     * @return {@code true} if the website was not set before and now was saved successfully;
     *         {@code false} if it was not saved or was already saved for the provided website.
     */
    public synchronized boolean setWebsite(@NonNull String website) {
        // An unchanged website returns false and skips restoreState, so in-memory state is kept.
        if (website.equals(this.website) || !saveWebsite(website)) {
            return false;
        }
        this.website = website;
        // Keys use the lowercase form, so "Example" and "example" share the same entries.
        this.websiteKey = website.toLowerCase();

        restoreState();

        return true;
    }

    /**
     * Gets the website saved in cache
     *
     * @return {@link String} : cached website,
     *         {@code null} if nothing is cached.
     */
    @Nullable
    public synchronized String getWebsite() {
        if (this.website == null) {
            try {
                DiskLruCache.Snapshot snapshot;
                if ((snapshot = this.diskCache.get(DataCache.KEY_WEBSITE)) != null) {
                    this.website = (String) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
                    this.websiteKey = this.website.toLowerCase();
                } else {
                    this.website = null;
                    this.websiteKey = null;
                }
            } catch (IOException | ClassNotFoundException ex) {
                ex.printStackTrace();
                this.website = null;
                this.websiteKey = null;
            }
        }

        return this.website;
    }

    /**
     * Saves the provided chat session settings in the cache.
     *
     * @param settings The chat session settings to save
     *
     * @return {@code true} if the settings were saved successfully;
     *         {@code false} otherwise.
     */
    public synchronized boolean saveSettings(ChatSession settings) {
        try {
            // Keyed by websiteKey, so setWebsite must have run for this website first.
            DiskLruCache.Editor editor = this.diskCache.edit(DataCache.KEY_SETTINGS + DataCache.KEY_SEPARATOR + this.websiteKey);
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(settings);
            os.close();

            editor.commit();

            this.settings = settings;

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the chat session settings from the cache.
     *
     * @return {@link ChatSession} loaded from the cache,
     *         {@code null} if nothing is cached.
     */
    @Nullable
    public synchronized ChatSession loadSettings() {
        try {
            DiskLruCache.Snapshot snapshot;
            if ((snapshot = this.diskCache.get(DataCache.KEY_SETTINGS)) != null) {
                return (ChatSession) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Gets the chat session settings from the cache.
     * <p>
     * If already loaded, it will be used to avoid reading the cache on disk.
     *
     * @return {@link ChatSession} cached in memory or loaded from disk,
     *         {@code null} if nothing is cached.
     */
    @Nullable
    public synchronized ChatSession getSettings() {
        return fetchSettings(false);
    }

    /**
     * Fetches the chat session settings from the cache.
     * <p>
     * It will read the cache on disk.
     * <p>
     * If already loaded and {@code refresh} is {@code false},
     * it will use the value currently in cache to avoid re-reading the cache on disk.
     *
     * @param refresh Whether to refresh the value in cache,
     *                or avoid re-reading the cache on disk if the value is already in cache
     *
     * @return {@link ChatSession} loaded from the cache,
     *         {@code null} if nothing is cached.
     */
    @Nullable
    public synchronized ChatSession fetchSettings(boolean refresh) {
        if (this.settings == null || refresh) {
            try {
                DiskLruCache.Snapshot snapshot;
                if ((snapshot = this.diskCache.get(
                        DataCache.KEY_SETTINGS + DataCache.KEY_SEPARATOR + this.websiteKey)) != null) {
                    this.settings = (ChatSession) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
                } else {
                    this.settings = null;
                }
            } catch (IOException | ClassNotFoundException | JsonParseException ex) {
                ex.printStackTrace();
                this.settings = null;
            }
        }

        return this.settings;
    }

    // region Token
    /**
     * Sets the provided token in the cache.
     *
     * @param token The session token to cache.
     *
     * @return {@code true} if the token was set and saved successfully;
     *         {@code false} otherwise.
     */
    public synchronized boolean setToken(@Nullable String token) {
        // A null token deletes the stored entry. If there is no entry, remove reports false and so
        // does this method.
        if (token == null) {
            try {
                if (this.diskCache.remove(DataCache.KEY_TOKEN + DataCache.KEY_SEPARATOR + this.websiteKey)) {
                    this.token = null;

                    return true;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                DiskLruCache.Editor editor = this.diskCache.edit(
                    DataCache.KEY_TOKEN + DataCache.KEY_SEPARATOR + this.websiteKey);
                if (editor == null) {
                    return false;
                }

                OutputStream out = editor.newOutputStream(0);
                ObjectOutputStream os = new ObjectOutputStream(out);
                os.writeObject(token);
                os.close();

                editor.commit();

                this.token = token;

                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Get token from cache
     * Fetches it if required
     *
     * @return {@link String}
     */
    @Nullable
    public synchronized String getToken() {
        return fetchToken(false);
    }

    @Nullable
    public synchronized String fetchToken(boolean fetch) {
        // fetch true forces a disk read. A missing or unreadable entry sets the token to null.
        if (this.token == null || fetch) {
            try {
                DiskLruCache.Snapshot snapshot;
                if ((snapshot = this.diskCache.get(
                        DataCache.KEY_TOKEN + DataCache.KEY_SEPARATOR + this.websiteKey)) != null) {
                    this.token = (String) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
                } else {
                    this.token = null;
                }
            } catch (IOException | ClassNotFoundException ex) {
                ex.printStackTrace();
                this.token = null;
            }
        }

        return this.token;
    }
    // endregion

    // region Session
    /**
     * Set session in cache
     *
     * @param session Session
     *
     * @return {@link boolean}: true || false
     */
    public synchronized boolean setSession(@NonNull ConnectionEvent session) {
        try {
            DiskLruCache.Editor editor = this.diskCache.edit(
                DataCache.KEY_SESSION + DataCache.KEY_SEPARATOR + this.websiteKey);
            if (editor == null) {
                return false;
            }

            OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(session);
            os.close();

            editor.commit();

            this.session = session;

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Load session from cache
     *
     * @return {@link ConnectionEvent}
     */
    @Nullable
    public synchronized ConnectionEvent loadSession() {
        try {
            DiskLruCache.Snapshot snapshot;
            if ((snapshot = this.diskCache.get(DataCache.KEY_SESSION)) != null) {
                return (ConnectionEvent) new ObjectInputStream(
                    snapshot.getInputStream(0)).readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Get session from cache
     * Will load it if necessary
     *
     * @return {@link ConnectionEvent}: session
     */
    @Nullable
    public synchronized ConnectionEvent getSession() {
        return fetchSession(false);
    }

    @Nullable
    public synchronized ConnectionEvent fetchSession(boolean fetch) {
        if (this.session == null || fetch) {
            try {
                DiskLruCache.Snapshot snapshot;
                if ((snapshot = this.diskCache.get(
                        DataCache.KEY_SESSION + DataCache.KEY_SEPARATOR + this.websiteKey)) != null) {
                    this.session = (ConnectionEvent) new ObjectInputStream(
                        snapshot.getInputStream(0)).readObject();
                } else {
                    this.session = null;
                }
            } catch (IOException | ClassNotFoundException | JsonParseException ex) {
                ex.printStackTrace();
                this.session = null;
            }
        }

        return this.session;
    }

    /**
     * Clears the current chat session.
     *
     * @return {@code true} if the session was cleared successfully;
     *         {@code false} otherwise.
     */
    public synchronized boolean clearSession() {
        // No session in memory is treated as already cleared.
        if (this.session == null) {
            return true;
        }

        try {
            // Message, operator and upload entries go first, because operator and message ID keys
            // include the session ID and the session must stay set until its own entry is removed.
            // The first failure stops here and leaves the session in place.
            if (!clearMessages()) {
                return false;
            }

            if (!removeOperator()) {
                return false;
            }

            if (!clearUpload()) {
                return false;
            }

            if (this.diskCache.remove(
                DataCache.KEY_SESSION + DataCache.KEY_SEPARATOR + this.websiteKey)) {
                this.session = null;

                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Nullable
    public synchronized Operator getOperator() {
        return fetchOperator(false);
    }

    @Nullable
    public synchronized Operator fetchOperator(boolean fetch) {
        if (this.operator == null || fetch) {
            try {
                DiskLruCache.Snapshot snapshot;
                if ((snapshot = this.diskCache.get(
                        DataCache.KEY_OPERATOR + DataCache.KEY_SEPARATOR + this.session.getId()
                )) != null) {
                    this.operator = (Operator) new ObjectInputStream(
                        snapshot.getInputStream(0)).readObject();
                } else {
                    this.operator = null;
                }
            } catch (IOException | ClassNotFoundException | JsonParseException ex) {
                ex.printStackTrace();
                this.operator = null;
            }
        }

        return this.operator;
    }
    // endregion

    // region Message
    /**
     * Add message in cache
     *
     * @return {@link boolean}: true || false
     */
    public synchronized boolean addMessage(@NonNull Message message) {
        long id = message.getId();
        if (hasMessage(id)) {
            return false;
        }

        ArrayList<Message> messages = new ArrayList<>(this.messages);
        messages.add(message);

        // Compares by the sign of the millisecond difference instead of casting it to int. A gap
        // of 5,000,000,000 ms (about 58 days) cast to int would wrap and could flip the order.
        // Collections.sort is stable, so a message whose timestamp equals an existing one lands
        // after it.
        Collections.sort(
            messages,
            (first, second) -> {
                long delta = first.getDate().getTime() - second.getDate().getTime();
                return delta > 0L ? 1 : (delta < 0L ? -1 : 0);
            }
        );
        // The sorted copy is this.messages plus the new message, so this index is also where the
        // ID goes in messageIds. That keeps both lists parallel.
        int index = messages.indexOf(message);

        User user = message.getUser();
        boolean fromOperator = message.isFromOperator();
        boolean pending = message.isPending();
        Operator operator = fromOperator ? Operator.fromUser(user) : null;

        Message partner = null;
        boolean partnerUpdated = false;
        // The message with ID -10003 skips grouping: it gets no predecessor lookup and no avatar
        // change.
        if (!(message.getId() == Message.TYPING_ID)) {
            String userId = user != null ? user.getUserId() : null;
            partner = index > 0 ? messages.get(index - 1) : null;
            User partnerUser = partner != null ? partner.getUser() : null;
            String partnerUserId = partnerUser != null ? partnerUser.getUserId() : null;

            // A new group starts when there is no earlier message, when exactly one of the two
            // user IDs is null, or when the IDs differ. Two null IDs count as the same sender.
            if (partner == null || ((userId == null || partnerUserId == null) && (userId != null || partnerUserId != null)) || (userId != null && !userId.equals(partnerUserId)) || (partnerUserId != null && !partnerUserId.equals(userId))) {
                message.setNewGroup(true);
            } else {
                // Same sender as the previous message: only the last message of a run keeps its
                // avatar. The previous one is hidden and rewritten on disk right away.
                partner.setShowAvatar(false);
                partnerUpdated = replaceMessage(partner, false);
            }
        }

        // Disk writes run in order, each only if the one before succeeded: the message entry; the
        // operator (skipped when pending, when not from an operator, or when already current); the
        // ID list; then the pending ID for a user message not already flagged pending. The
        // in-memory lists change only after all of them succeed.
        if (saveMessage(message)
            && (pending || !fromOperator || (operator != null && (isCurrentOperator(operator) || saveOperator(operator))))
            && insertMessageId(id, index)
            && (fromOperator || pending || addPendingId(id))) {
            this.messageIds.add(index, id);
            if (!fromOperator && !pending) {
                this.pendingMessageIds.add(id);
                this.pendingMessages.add(message);
            }

            this.messages.add(index, message);

            // The neighbour whose avatar was hidden is announced only after the new message is
            // committed.
            if (partnerUpdated) {
                ChatController.getInstance().updateMessage(partner);
            }

            if (operator != null) {
                this.operator = operator;
            }

            return true;
        }

        return false;
    }

    /**
     * Update message in cache
     *
     * @param message       Message
     * @param checkExists   Whether the message must already exist in cache
     * @param addToPendings Add message to pending list
     *
     * @return {@link boolean}: true || false
     */
    public synchronized boolean updateMessage(@NonNull Message message, boolean checkExists, boolean addToPendings) {
        long id = message.getId();

        if (checkExists && !hasMessage(id)) {
            return false;
        }

        if (saveMessage(message)) {
            // With addToPendings and a newly added pending ID, only the pending lists receive the
            // message. Otherwise the message replaces its entry in messages.
            if (!addToPendings || !addPendingId(id)) {
                int index = this.messageIds.indexOf(id);
                this.messages.set(index, message);
            } else {
                this.pendingMessageIds.add(id);
                this.pendingMessages.add(message);
            }

            return true;
        }

        return false;
    }

    /**
     * Replace message in cache
     *
     * @param message     Message
     * @param checkExists Whether the message must already exist in cache
     *
     * @return {@link boolean}: true || false
     */
    public synchronized boolean replaceMessage(@NonNull Message message, boolean checkExists) {
        long id = message.getId();

        if (checkExists && !hasMessage(id)) {
            return false;
        }

        if (saveMessage(message)) {
            // The message takes the same index in messages; the ID list is unchanged.
            int index = this.messageIds.indexOf(id);
            this.messages.set(index, message);

            return true;
        }

        return false;
    }

    @Nullable
    public synchronized Message consumePendingMessage(@NonNull Message partiallySentMessage, boolean disposePending) {
        long id = partiallySentMessage.getId();
        Message message = getMessage(id);
        if (message == null) {
            return null;
        }

        // The sent flag is set only when the message stays pending. Disposing removes it from the
        // pending lists instead.
        message.setFailed(false);
        message.setSent(!disposePending);

        // The message is rewritten before its pending ID is removed from disk. Either failure
        // returns null.
        if (!replaceMessage(message, false) || (disposePending && !removePendingId(id))) {
            return null;
        }

        if (disposePending) {
            // Pending lists are parallel, so the same index is removed from both.
            int index = this.pendingMessageIds.indexOf(id);
            if (index > -1) {
                this.pendingMessageIds.remove(index);
                this.pendingMessages.remove(index);
            }
        }

        return message;
    }

    public synchronized boolean markMessagesRead(@NonNull List<Long> ids) {
        boolean success = true;

        for (long id : ids) {
            // IDs missing from the loaded messages are skipped and do not affect the result.
            Message message = findLoadedMessage(id);
            if (message != null) {
                boolean wasUnread = message.isUnread();
                message.setRead(true);
                message.setUnread(wasUnread);

                if (replaceMessage(message, false)) {
                    if (wasUnread) {
                        // Walks back through earlier messages while they stay unread, clearing
                        // unread on failed ones. The first read message ends the walk.
                        int index = this.messageIds.indexOf(id);
                        List<Message> messages = new ArrayList<>(this.messages.subList(0, index));
                        Collections.reverse(messages);

                        ArrayList<Message> updatedMessages = new ArrayList<>(0);
                        for (Message partialMessage : messages) {
                            if (partialMessage.isUnread()) {
                                if (partialMessage.isFailed()) {
                                    partialMessage.setUnread(false);
                                    updatedMessages.add(partialMessage);
                                }
                            } else {
                                break;
                            }
                        }

                        for (Message updatedMessage : updatedMessages) {
                            if (replaceMessage(updatedMessage, false)) {
                                ChatController.getInstance().updateMessage(updatedMessage);
                            }
                        }
                    }
                } else {
                    success = false;
                }
            }
        }

        return success;
    }

    public synchronized boolean hasMessage(long id) {
        // Checks only the in-memory ID list; no disk read.
        return this.messageIds.contains(id);
    }

    @Nullable
    public synchronized Message getMessage(long id) {
        return findLoadedMessage(id);
    }

    /**
     * Get messages from cache
     *
     * @return {@link ArrayList<Message>}: list of messages
     */
    @NonNull
    public synchronized ArrayList<Message> getMessages() {
        return fetchMessages(false);
    }

    @NonNull
    public synchronized ArrayList<Message> fetchMessages(boolean fetch) {
        if (this.messages == null || fetch) {
            // IDs whose entry is missing (for example evicted at the size limit) or unreadable are
            // dropped, but only from the in-memory list. This keeps the two lists aligned.
            this.messages = new ArrayList<>(this.messageIds.size());
            ListIterator<Long> iterator = this.messageIds.listIterator();
            while (iterator.hasNext()) {
                Message message;
                if ((message = loadMessage(iterator.next())) != null) {
                    this.messages.add(message);
                } else {
                    iterator.remove();
                }
            }
        }

        return this.messages;
    }

    /**
     * Get messages by id from cache
     *
     * @param ids List of messages ids
     *
     * @return {@link List<Message>}: list of messages
     */
    @NonNull
    public synchronized List<Message> getMessagesById(@NonNull List<Long> ids) {
        List<Message> messages = new ArrayList<>(ids.size());
        Message message;
        for (long id : ids) {
            if ((message = findLoadedMessage(id)) != null) {
                messages.add(message);
            }
        }

        return messages;
    }

    /**
     * Get notifiable messages from cache
     *
     * @return {@link ArrayList<FileContent>}: list of notifiable messages
     */
    @NonNull
    public ArrayList<FileContent> getNotifiableMessages() {
        // This method is not synchronized; it iterates a copy of the list.
        List<Message> messages = new ArrayList<>(getMessages());
        ArrayList<FileContent> notifiableMessages = new ArrayList<>(messages.size());

        for (Message message : messages) {
            if (message.isNotifiable()) {
                // The cast requires every notifiable message's notification to be a
                // FileContent.
                notifiableMessages.add((FileContent) message.getNotification());
            }
        }

        return notifiableMessages;
    }

    /**
     * Get pending messages from cache
     *
     * @return {@link ArrayList}: list of pending messages
     */
    @NonNull
    public synchronized ArrayList<Message> getPendingMessages() {
        return fetchPendingMessages(false);
    }

    @NonNull
    public synchronized ArrayList<Message> fetchPendingMessages(boolean fetch) {
        if (this.pendingMessages == null || fetch) {
            // IDs whose entry cannot be loaded are removed from the in-memory pending list only,
            // keeping both pending lists aligned.
            this.pendingMessages = new ArrayList<>(this.pendingMessageIds.size());
            ListIterator<Long> iterator = this.pendingMessageIds.listIterator();
            while (iterator.hasNext()) {
                Message message;
                if ((message = loadMessage(iterator.next())) != null) {
                    this.pendingMessages.add(message);
                } else {
                    iterator.remove();
                }
            }
        }

        return this.pendingMessages;
    }

    /**
     * Get messages by date from cache
     *
     * @return {@link TreeMap}: list of messages by date
     */
    @NonNull
    public TreeMap<Date, ArrayList<Message>> getMessagesByDate() {
        TreeMap<Date, ArrayList<Message>> messagesMap = new TreeMap<>();

        // Messages are in date order, so each run of same-day messages forms one group keyed by
        // the date of its first message. Example: messages at 9:00 and 18:00 on one day and at
        // 8:00 the next give two keys, the 9:00 date and the 8:00 date.
        Date date = null;
        ArrayList<Message> list = null;
        for (Message message : new ArrayList<>(getMessages())) {
            Date partialDate = message.getDate();
            if (date == null) {
                date = partialDate;
                list = new ArrayList<>(Collections.singletonList(message));
            } else if (DateUtils.isSameDay(date, partialDate)) {
                list.add(message);
            } else {
                messagesMap.put(date, list);

                date = partialDate;
                list = new ArrayList<>(Collections.singletonList(message));
            }
        }
        // The last group is only added after the loop. An empty message list gives an empty map.
        if (date != null && !messagesMap.containsKey(date)) {
            messagesMap.put(date, list);
        }

        return messagesMap;
    }

    /**
     * Delete message from cache
     *
     * @param id ID of message to delete
     *
     * @return {@code true} if the message has been deleted successfully;
     *         {@code false} if it didn't exist or couldn't be deleted.
     */
    public synchronized boolean deleteMessage(long id) {
        if (!hasMessage(id)) {
            return false;
        }

        // The ID list is saved first. The result of removing the message entry is ignored.
        if (removeMessageId(id)) {
            removeMessage(id);

            int index = this.messageIds.indexOf(id);
            if (index > -1) {
                this.messageIds.remove(index);
                this.messages.remove(index);
            }

            return true;
        }

        return false;
    }

    /**
     * Check if messages are unread
     *
     * @return {@code true} if there's at least one unread message;
     *         {@code false} otherwise
     */
    public synchronized boolean hasUnreadMessages() {
        // Prevent concurrent thread/modification on the unread result
        List<Message> messages = new ArrayList<>(this.messages);
        for (Message message : messages) {
            if (message.isUnread()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether a message is pending.
     *
     * @param id The message ID to check for
     *
     * @return {@code true} if the message is pending;
     *         {@code false} if not pending or doesn't exist in local cache.
     */
    public synchronized boolean isPending(long id) {
        return this.pendingMessageIds.contains(id);
    }
    // endregion

    // region Upload
    public synchronized boolean startUpload(@NonNull Attachment attachment) {
        // Only one upload at a time: a second start fails until clearUpload or getUpload drops the
        // ID.
        if (this.uploadId != null) {
            return false;
        }

        if (saveUpload(attachment)) {
            this.uploadId = attachment.getId();

            return true;
        }

        return false;
    }

    public synchronized boolean updateUpload(@NonNull Attachment initialAttachment, @NonNull URL url) {
        Attachment attachment = getUpload();
        // Only the current upload can receive a URL; any other attachment ID returns false.
        if (attachment == null || !initialAttachment.getId().equals(attachment.getId())) {
            return false;
        }

        attachment.setUrl(url);

        return saveUpload(attachment);
    }

    /**
     * Gets the current attachment pending upload.
     * <p>
     * If an upload is in progress, the URL may be set.
     *
     * @return The current attachment pending upload (with its upload URL in progress),
     *         OR {@code null} if no attachment was left pending.
     */
    @Nullable
    public synchronized Attachment getUpload() {
        if (this.uploadId == null) {
            return null;
        }

        try {
            DiskLruCache.Snapshot snapshot;
            if ((snapshot = this.diskCache.get(DataCache.KEY_UPLOAD + DataCache.KEY_SEPARATOR + this.uploadId)) != null) {
                return (Attachment) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            ex.printStackTrace();
        }

        // A missing or unreadable entry drops the upload ID, so later calls see no upload.
        this.uploadId = null;

        return null;
    }

    /**
     * Clears the current upload pending.
     *
     * @return {@code true} if the upload was cleared successfully or there was no valid upload ID;
     *         {@code false} otherwise.
     */
    public synchronized boolean clearUpload() {
        if (this.uploadId == null) {
            // No upload ID counts as cleared without touching disk.
            return true;
        }

        try {
            if (this.diskCache.remove(
                DataCache.KEY_UPLOAD + DataCache.KEY_SEPARATOR + this.uploadId)) {
                this.uploadId = null;

                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }
    // endregion
    // endregion
}
