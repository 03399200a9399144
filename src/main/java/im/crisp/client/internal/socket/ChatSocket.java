/*
 * Keeps one shared Socket.IO websocket for the chat, built from chatbox settings through the
 * static initialize path. That path queues each caller's callback and answers the whole queue once
 * creation succeeds or fails. Incoming server events are decoded, routed by name in dispatchAction
 * and passed to weakly held listeners. Outgoing actions are emitted at once while connected, or
 * queued until a session is joined and then flushed. The first listener starts the connection and
 * a 15-second initialization timeout; a joined session cancels that timeout and starts periodic
 * heartbeats, and removing the last listener disconnects.
 */
package im.crisp.client.internal.socket;

import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.internal.action.HeartbeatAction;
import im.crisp.client.internal.action.NewSessionAction;
import im.crisp.client.internal.action.ResumeSessionAction;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ComposeReceived;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.data.MessageRead;
import im.crisp.client.internal.data.MessageReceived;
import im.crisp.client.internal.data.MessageRemoved;
import im.crisp.client.internal.data.MessageSent;
import im.crisp.client.internal.data.MessageUpdated;
import im.crisp.client.internal.data.ResetSessionRequest;
import im.crisp.client.internal.data.SessionCreated;
import im.crisp.client.internal.data.SessionError;
import im.crisp.client.internal.data.StorageSync;
import im.crisp.client.internal.data.UsersAvailable;
import im.crisp.client.internal.error.ChatError;
import im.crisp.client.internal.error.RetryAction;
import im.crisp.client.internal.error.SettingsError;
import im.crisp.client.internal.event.EventDecoder;
import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.event.OutgoingAction;
import im.crisp.client.internal.loader.SettingsLoader;
import im.crisp.client.internal.utils.ListenerRef;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Chat socket
 */
public final class ChatSocket {

    private static final String TAG = "CrispSocket";

    /**
     * Reconnection delay, 10s
     */
    private static final long RECONNECT_DELAY = 10 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Maximum reconnection delay, 30s
     */
    private static final long RECONNECT_DELAY_MAX = 30 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Socket timeout, 15s
     */
    private static final long SOCKET_TIMEOUT = 15 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Interval between heartbeat pings (3m30s)
     */
    public static final int HEARTBEAT_INTERVAL = (3 * 60 + 30) * (int) DateUtils.SECOND_IN_MILLIS;

    /**
     * 5 minutes
     */
    public static final int MAX_IDLE_TIME = 5 * 60 * (int) DateUtils.SECOND_IN_MILLIS;

    /**
     * Initialization timeout 15s
     */
    private static final long INIT_TIMEOUT = 15 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Shared instance, set by createSocket and cleared when a forced re-creation replaces it or
     * when the constructor throws; isConnected reads it.
     */
    private static ChatSocket instance;

    /**
     * Callbacks from every initialize call made while a creation runs; the whole batch is answered
     * once, on success or failure, and then cleared.
     */
    private static final ArrayList<Callback> pendingCallbacks = new ArrayList<>();

    /**
     * True from the start of a creation until its settings load finishes, so overlapping
     * initialize calls only queue their callback and share one load.
     */
    private static boolean creating;

    /**
     * Built once in the constructor for the settings' socket URL, with every event handler
     * registered on it before any connect.
     */
    private final Socket socket;

    /**
     * Settings used to build the socket URL; addListener replays them to each new listener as an
     * action.
     */
    private final ChatSession settings;

    /**
     * Weakly held listeners; cleanupListeners drops entries whose referent was collected before
     * each notification loop.
     */
    private final ArrayList<ListenerRef<Listener>> listeners = new ArrayList<>();

    private final Timer timeoutTimer;

    /**
     * Non-null only while initialization is pending; handleError and handleEventError check it to
     * decide whether an error means retry.
     */
    private TimerTask timeoutTask;

    private final Timer heartbeatTimer;

    /**
     * Non-null while heartbeats are scheduled, which guards startHeartbeat against scheduling
     * twice.
     */
    private TimerTask heartbeatTask;

    /**
     * Session joined on this socket, or null when none is joined; cleared on disconnect and on an
     * invalid session, and replayed to new listeners.
     */
    @Nullable
    private ConnectionEvent session;

    /**
     * Actions sent while disconnected, held in order until the next session:joined flushes them.
     */
    private ArrayList<OutgoingAction> pendingActions;

    /**
     * Guards arming and cancelling timeoutTask, which run from the caller's thread, socket event
     * threads and the timer thread.
     */
    private final Lock lock;

    /**
     * Get or create shared instance of {@link ChatSocket}.
     */
    public static void initialize(@Nullable Callback callback) {
        // Passes forceCreate false, so an existing instance is reused.
        ChatSocket.initialize(false, callback);
    }

    /**
     * Create a new instance of chatSocket or get an existing one.
     */
    public static void reinitialize(boolean forceCreate) {
        // With forceCreate true the current instance is torn down and rebuilt; no callback is
        // queued.
        ChatSocket.initialize(forceCreate, null);
    }

    /**
     * Queues the callback, then either answers all queued callbacks with the existing instance, or
     * tears the old one down and loads settings asynchronously before building a new socket.
     * Example: with an instance present and forceCreate false, two queued callbacks each get
     * onSuccess(instance) and the queue empties; with forceCreate true the old instance is
     * disconnected and the callbacks wait for the load.
     */
    public static void initialize(boolean forceCreate, @Nullable Callback callback) {
        // Queued before the creating check, so a caller arriving during a running creation is
        // still answered when that load ends.
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        if (creating) {
            return;
        }
        creating = true;
        if (instance != null && !forceCreate) {
            // Iterates a snapshot so a callback that adds to pendingCallbacks does not raise
            // ConcurrentModificationException during the loop.
            for (Callback pending : new ArrayList<>(pendingCallbacks)) {
                pending.onSuccess(instance);
            }
            pendingCallbacks.clear();
            creating = false;
            return;
        }
        if (instance != null) {
            instance.disconnectSocket();
            // The replaced instance's timer threads end with it.
            instance.timeoutTimer.cancel();
            instance.heartbeatTimer.cancel();
            instance = null;
        }
        // Cached settings are captured before loading, as a fallback if the fresh settings cannot
        // be saved or loaded.
        DataCache cache = DataCache.peekInstance();
        final ChatSession settings = cache.getSettings();
        SettingsLoader.load(new SettingsLoader.Callback() {
            @Override
            public void onLoaded(ChatSession chatSettings) {
                // Fresh settings are used only when the cache accepts them; otherwise the earlier
                // cached settings are used; with neither, every queued callback gets a
                // SettingsError.
                if (cache.saveSettings(chatSettings)) {
                    ChatSocket.createSocket(chatSettings);
                } else if (settings != null) {
                    ChatSocket.createSocket(settings);
                } else {
                    SettingsError error = new SettingsError("Settings not saved");
                    for (Callback pending : new ArrayList<>(pendingCallbacks)) {
                        pending.onFailure(error);
                    }
                }
                // Clearing the queue and resetting creating on every branch lets the next
                // initialize start a fresh creation.
                pendingCallbacks.clear();
                creating = false;
            }

            @Override
            public void onError(Throwable e) {
                // A failed load still builds the socket from previously cached settings; without
                // them each queued callback receives the load error.
                if (settings != null) {
                    ChatSocket.createSocket(settings);
                } else {
                    for (Callback pending : new ArrayList<>(pendingCallbacks)) {
                        pending.onFailure(e);
                    }
                }
                pendingCallbacks.clear();
                creating = false;
            }
        });
    }

    /**
     * Builds the instance and answers the queued callbacks; it leaves clearing the queue and
     * resetting creating to its two callers in the load callback.
     */
    private static void createSocket(ChatSession settings) {
        try {
            instance = new ChatSocket(settings);
            for (Callback pending : new ArrayList<>(pendingCallbacks)) {
                pending.onSuccess(instance);
            }
        } catch (URISyntaxException e) {
            // Nulled so isConnected reports false and the next initialize tries to build again.
            instance = null;
            for (Callback pending : new ArrayList<>(pendingCallbacks)) {
                pending.onFailure(e);
            }
        }
    }

    /**
     * @param settings The chatbox settings.
     *
     * @throws URISyntaxException Syntax of server URL is invalid.
     */
    private ChatSocket(@NonNull ChatSession settings) throws URISyntaxException {
        // Setup shared instances
        lock = new ReentrantLock();
        // Each java.util.Timer runs its own background thread; initialize cancels both when this
        // instance is replaced.
        timeoutTimer = new Timer();
        heartbeatTimer = new Timer();
        // Created before the socket exists, so send can queue even before the first connect.
        pendingActions = new ArrayList<>();
        setup();
        // Setup connection options
        this.settings = settings;
        URL url = settings.getSocketUrl();
        String protocol = url.getProtocol();
        String host = url.getAuthority();
        String socketUri = (protocol + "://" + host);
        String socketPath = url.getPath();
        IO.Options options = new IO.Options();
        // Automatic reconnection waits from 10 s up to 30 s; connection attempts time out after 15
        // s.
        options.reconnectionDelay = RECONNECT_DELAY;
        options.reconnectionDelayMax = RECONNECT_DELAY_MAX;
        options.timeout = SOCKET_TIMEOUT;
        // Websocket is the only transport, so the client never falls back to HTTP polling.
        options.transports = new String[]{"websocket"};
        // The path has to be set as an option because Socket.IO takes only the host from the URI
        // and would otherwise use its default path.
        options.path = socketPath;
        // Setup socket
        socket = IO.socket(socketUri, options);
        // Handlers are attached here, but no connection is opened until the first listener is
        // added.
        registerEventHandlers();
    }

    /**
     * Returns whether the WebSocket is connected or not.
     *
     * @return Whether the WebSocket is connected or not.
     */
    public static boolean isConnected() {
        return instance != null && instance.isSocketConnected();
    }

    /**
     * Send the actions that were queued while the socket was not connected.
     */
    private void flushPendingActions() {
        // Clone and empty out the list of actions
        ArrayList<OutgoingAction> actions = new ArrayList<>(pendingActions);
        // Cleared before sending because send re-queues into pendingActions if the socket drops
        // mid-loop; iterating the copy keeps those re-queued actions out of this loop.
        pendingActions.clear();
        // Iterate over previous actions
        for (OutgoingAction action : actions) {
            send(action);
        }
    }

    /**
     * Connect socket.
     */
    private void connectSocket() {
        // Armed before connecting, so a connection that does not reach session:joined within 15 s
        // triggers the retry path.
        startInitTimeout();
        Log.d(TAG, "Connecting…");
        socket.connect();
    }

    /**
     * Disconnect socket.
     */
    private void disconnectSocket() {
        Log.d(TAG, "Disconnecting…");
        // Cancelled first, so a deliberate disconnect is never reported later as an initialization
        // timeout.
        cancelInitTimeout();
        socket.disconnect();
    }

    /**
     * Start the chat initialization timeout.
     */
    private synchronized void startInitTimeout() {
        lock.lock();
        try {
            // Only one task is armed at a time, so repeated connect attempts do not stack
            // timeouts.
            if (timeoutTask == null) {
                Log.d(TAG, "Starting chat initialization timeout of 15 seconds.");
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Chat initialization timeout has been exceeded.");
                        // disconnectChat cancels and nulls timeoutTask, so handleError then takes
                        // its else branch and hands listeners this RetryAction, which reconnects
                        // when run.
                        disconnectChat(ChatSocket.this);
                        handleError(new RetryAction(ChatSocket.this::connectSocket));
                    }
                };
                // One-shot run after 15000 ms unless cancelInitTimeout runs first.
                timeoutTimer.schedule(timeoutTask, INIT_TIMEOUT);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cancel waiting on initializing chat.
     */
    private synchronized void cancelInitTimeout() {
        lock.lock();
        try {
            if (timeoutTask != null) {
                Log.d(TAG, "Clearing chat initialization timeout.");
                timeoutTask.cancel();
                // Nulled because a cancelled TimerTask cannot be scheduled again; the next start
                // creates a new one.
                timeoutTask = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Create the heartbeat timer and start sending heartbeat pings.
     */
    private void startHeartbeat() {
        if (heartbeatTask == null) {
            Log.d(TAG, "Scheduling heartbeat timer…");
            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the heartbeat timer thread; while disconnected, send queues the ping
                    // instead of emitting it.
                    send(new HeartbeatAction());
                }
            };
            // First ping after 210000 ms, then every 210000 ms with fixed delay.
            heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
        }
    }

    /**
     * Invalidate the heartbeat timer and stop sending heartbeat pings.
     */
    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            Log.d(TAG, "Invalidating heartbeat timer…");
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /* Default WebSocket listeners */

    private void onConnect() {
        Log.d(TAG, "Connected to WebSocket.");
        // Listeners hear onConnected before any session request goes out.
        notifyConnected();
        String sessionId = null;
        Log.d(TAG, "SESSION CACHE - WEBSOCKET CONNECT");
        // A cached session id means resume; without one a new session is requested with the cached
        // token.
        ConnectionEvent session = DataCache.peekInstance().getSession();
        if (session != null) {
            sessionId = session.getId();
        }
        if (sessionId != null) {
            Log.d(TAG, "Found saved session.");
            send(new ResumeSessionAction(sessionId));
        } else {
            send(new NewSessionAction(DataCache.peekInstance().getToken()));
        }
    }

    private void onDisconnect() {
        Log.i(TAG, "Disconnected from WebSocket.");
        // Clearing session keeps new listeners from getting a stale session, and stopping
        // heartbeats stops pings from piling up in pendingActions while offline.
        session = null;
        stopHeartbeat();
        notifyDisconnected();
    }

    /**
     * The first argument is read as the error type. An invalid session resets and requests a new
     * one, a bad email format goes to listeners, and any other type acts only while initialization
     * is pending.
     */
    private void handleEventError(String name, Object... args) {
        logEventError(name, args);
        if (args.length > 0) {
            Object type = args[0];
            if ("invalid_session".equals(type)) {
                // A new session is requested only when the cache really cleared the old one; the
                // request reuses the current socket.
                if (DataCache.peekInstance().clearSession()) {
                    this.session = null;
                    send(new NewSessionAction(DataCache.peekInstance().getToken()));
                }
            } else if ("email:invalid_format".equals(type)) {
                notifyError(new ChatError("email:invalid_format"));
            } else {
                // After initialization these errors are only logged. During it, disconnectSocket
                // nulls timeoutTask, so handleError forwards the RetryAction itself to listeners.
                if (timeoutTask != null) {
                    disconnectSocket();
                    handleError(new RetryAction(this::connectSocket));
                }
            }
        }
    }

    private void handleError(Throwable e) {
        logError(e);
        // While initialization is pending, listeners get a RetryAction that reconnects in place of
        // the original error, and the socket is disconnected first.
        if (timeoutTask != null) {
            disconnectSocket();
            notifyError(new RetryAction(this::connectSocket));
        } else {
            notifyError(e);
        }
    }

    private void dispatchAction(IncomingEvent action) {
        String error = action.getError();
        // An event carrying an error never reaches its handler. Its error string becomes the type
        // for handleEventError; for example, an error of "invalid_session" resets the session.
        if (error != null) {
            String name = action.getName();
            handleEventError(name, error);
            return;
        }

        String name = action.getName();
        // Each cast relies on the handler registered for that name having decoded the matching
        // class. Names with no case fall through and are ignored.
        switch (name) {
            case "session:created":
                onSessionCreated((SessionCreated) action);
                break;
            case "session:joined":
                onSessionJoined((ConnectionEvent) action);
                break;
            case "session:request:purge":
                onSessionPurged((ResetSessionRequest) action);
                break;
            case "storage:sync:update":
                onStorageSync((StorageSync) action);
                break;
            case "website:users:available":
                onUsersAvailable((UsersAvailable) action);
                break;
            case "message:acknowledge:read:send":
                onMessageRead((MessageRead) action);
                break;
            case "message:received":
                onMessageReceived((MessageReceived) action);
                break;
            case "message:removed":
                onMessageRemoved((MessageRemoved) action);
                break;
            case "message:sent":
                onMessageSent((MessageSent) action);
                break;
            case "message:updated":
                onMessageUpdated((MessageUpdated) action);
                break;
            case "message:compose:received":
                onComposeReceived((ComposeReceived) action);
                break;
            case "bucket:url:upload:generated":
                onUploadUrlGenerated((ActionEvent) action);
                break;
            case "media:animation:listed":
                onAnimationsListed((AnimationsListed) action);
                break;
            case "helpdesk:article:searched":
                onArticleSearched((ArticleSearched) action);
                break;
            case "helpdesk:article:suggested":
                onArticleSuggested((ArticleDetailEvent) action);
                break;
        }
    }

    private void onSessionCreated(SessionCreated action) {
        logReceivedAction(action);
        String sessionId = action.getSessionId();
        // A created session is resumed at once by id; its join then arrives as session:joined.
        send(new ResumeSessionAction(sessionId));
    }

    private void onSessionJoined(ConnectionEvent action) {
        // Joining ends initialization, so the timeout is cancelled before anything else.
        cancelInitTimeout();
        // The session is kept only if the cache accepted it, but heartbeats, listeners and the
        // flush proceed either way.
        if (DataCache.peekInstance().setSession(action)) {
            this.session = action;
        }
        startHeartbeat();
        logReceivedAction(action);
        notifyListeners(action);
        // Runs last, so queued actions reach a joined session and listeners have already seen the
        // join.
        flushPendingActions();
    }

    private void onSessionPurged(ResetSessionRequest action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onUsersAvailable(UsersAvailable action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onStorageSync(StorageSync action) {
        // Logged only; storage sync events are not forwarded to listeners.
        logReceivedAction(action);
    }

    private void onMessageRead(MessageRead action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onMessageReceived(MessageReceived action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onMessageRemoved(MessageRemoved action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onMessageSent(MessageSent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onMessageUpdated(MessageUpdated action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onComposeReceived(ComposeReceived action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onUploadUrlGenerated(ActionEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onAnimationsListed(AnimationsListed action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onArticleSearched(ArticleSearched action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void onArticleSuggested(ArticleDetailEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    /**
     * Register All Socket Event Handlers
     */
    private void registerEventHandlers() {
        // Connection
        socket.on(Socket.EVENT_CONNECT, objects -> onConnect());
        // Connect errors pass their raw arguments through handleEventError. Unless the first
        // argument equals one of its two strings, an error during initialization leads to a retry,
        // and afterwards it is only logged.
        socket.on(Socket.EVENT_CONNECT_ERROR, objects -> handleEventError(Socket.EVENT_CONNECT_ERROR, objects));
        socket.on(Socket.EVENT_DISCONNECT, objects -> onDisconnect());

        // SESSION_CREATED event handler
        socket.on("session:created", objects -> {
            if (objects.length > 0) {
                // The first argument must be a JSONObject; a payload that decodes to null is
                // dropped without notifying anyone.
                SessionCreated action = EventDecoder.decode((JSONObject) objects[0], SessionCreated.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // SESSION_JOINED event handler
        socket.on("session:joined", objects -> {
            if (objects.length > 0) {
                ConnectionEvent action = EventDecoder.decode((JSONObject) objects[0], ConnectionEvent.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // SESSION_ERROR event handler
        socket.on("session:error", objects -> {
            if (objects.length > 0) {
                SessionError action = EventDecoder.decode((JSONObject) objects[0], SessionError.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // SESSION_PURGED event handler
        socket.on("session:request:purge", objects -> dispatchAction(new ResetSessionRequest()));

        // WEBSITE_USERS_AVAILABLE event handler
        socket.on("website:users:available", objects -> {
            // Only a Boolean first argument is dispatched; any other payload is ignored.
            if (objects.length > 0 && objects[0] instanceof Boolean) {
                dispatchAction(new UsersAvailable(
                        (boolean) objects[0]
                ));
            }
        });

        // STORAGE_SYNC_UPDATE event handler
        socket.on("storage:sync:update", objects -> {
            if (objects.length > 0) {
                // Decoded and dispatched like the others, although the StorageSync handler only
                // logs it.
                StorageSync action = EventDecoder.decode((JSONObject) objects[0], StorageSync.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_COMPOSE_RECEIVED event handler
        socket.on("message:compose:received", objects -> {
            if (objects.length > 0) {
                ComposeReceived action = EventDecoder.decode((JSONObject) objects[0], ComposeReceived.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_SENT event handler
        socket.on("message:sent", objects -> {
            if (objects.length > 0) {
                MessageSent action = EventDecoder.decode((JSONObject) objects[0], MessageSent.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_UPDATED event handler
        socket.on("message:updated", objects -> {
            if (objects.length > 0) {
                MessageUpdated action = EventDecoder.decode((JSONObject) objects[0], MessageUpdated.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_READ event handler
        socket.on("message:acknowledge:read:send", objects -> {
            if (objects.length > 0) {
                MessageRead action = EventDecoder.decode((JSONObject) objects[0], MessageRead.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_RECEIVED event handler
        socket.on("message:received", objects -> {
            if (objects.length > 0) {
                // Message payloads follow the same decode-then-dispatch path; the decoded class
                // must match the cast in dispatchAction.
                MessageReceived action = EventDecoder.decode((JSONObject) objects[0], MessageReceived.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MESSAGE_REMOVED event handler
        socket.on("message:removed", objects -> {
            if (objects.length > 0) {
                MessageRemoved action = EventDecoder.decode((JSONObject) objects[0], MessageRemoved.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // BUCKET_UPLOAD_URL_GENERATED event handler
        socket.on("bucket:url:upload:generated", objects -> {
            if (objects.length > 0) {
                ActionEvent action = EventDecoder.decode((JSONObject) objects[0], ActionEvent.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // MEDIA_ANIMATION_LISTED event handler
        socket.on("media:animation:listed", objects -> {
            if (objects.length > 0) {
                AnimationsListed action = EventDecoder.decode((JSONObject) objects[0], AnimationsListed.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // ARTICLE_SEARCHED event handler
        socket.on("helpdesk:article:searched", objects -> {
            if (objects.length > 0) {
                ArticleSearched action = EventDecoder.decode((JSONObject) objects[0], ArticleSearched.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });

        // ARTICLE_SUGGESTED event handler
        socket.on("helpdesk:article:suggested", objects -> {
            if (objects.length > 0) {
                ArticleDetailEvent action = EventDecoder.decode((JSONObject) objects[0], ArticleDetailEvent.class);
                if (action != null) {
                    dispatchAction(action);
                }
            }
        });
    }

    /**
     * Collected listeners are removed first; after notifying, the static suspend call runs, and
     * notifyDisconnected pairs it with unsuspend.
     */
    private void notifyConnected() {
        cleanupListeners();
        for (WeakReference<Listener> listenerRef : listeners) {
            listenerRef.get().onConnected();
        }
        Crisp.suspend();
    }

    private void notifyDisconnected() {
        cleanupListeners();
        for (WeakReference<Listener> listenerRef : listeners) {
            listenerRef.get().onDisconnected();
        }
        Crisp.unsuspend();
    }

    private void notifyListeners(IncomingEvent incomingEvent) {
        // Cleanup just before iterating means each remaining ref still had a referent when
        // checked.
        cleanupListeners();
        for (WeakReference<Listener> listenerRef : listeners) {
            listenerRef.get().onAction(incomingEvent);
        }
    }

    private void notifyError(Throwable e) {
        cleanupListeners();
        for (WeakReference<Listener> listenerRef : listeners) {
            listenerRef.get().onError(e);
        }
    }

    /**
     * Clean up stored listeners by removing empty listeners
     */
    private void cleanupListeners() {
        // Removal goes through the iterator to avoid ConcurrentModificationException while
        // scanning the list.
        Iterator<ListenerRef<Listener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<Listener> listenerRef = iterator.next();
            if (listenerRef.get() == null) {
                iterator.remove();
            }
        }
    }

    private void setup() {
    }

    private void logReceivedAction(IncomingEvent action) {
        Log.d(TAG, "Received action " + action.getName() + "");
    }

    private void logSentAction(OutgoingAction action) {
        Log.d(TAG, "Sending action " + action.getName() + "");
    }

    private void logError(Throwable e) {
        Log.e(TAG, e.toString());
    }

    private void logEventError(String name, Object... args) {
        // Example: args ("a", 2) produce "Args: [\n\ta,\n\t2\n]", because the comma is added only
        // between entries.
        StringBuilder message = new StringBuilder("Args: [\n");
        int i = 0, total = args.length;
        for (Object arg : args) {
            message.append('\t').append(arg);
            if (++i < total) {
                message.append(",\n");
            }
        }
        message.append("\n]");
        Log.e(TAG, "A websocket error occured.\nName: " + name + "\n" + message.toString());
    }

    /**
     * Package-level static entry point; the init timeout task calls it to disconnect this socket.
     */
    static void disconnectChat(ChatSocket chatSocket) {
        chatSocket.disconnectSocket();
    }

    public boolean isSocketConnected() {
        return (socket != null && socket.connected());
    }

    /**
     * @param listener Callback Interface
     */
    public void addListener(@NonNull Listener listener) {
        // A fresh ref is built for each call, and registration is skipped when contains finds an
        // equal ref already stored.
        ListenerRef<Listener> ref = new ListenerRef<>(listener);
        if (!listeners.contains(ref)) {
            listeners.add(ref);
            int numListeners = listeners.size();
            Log.d(TAG, "Adding listener. Number of listeners is " + numListeners + '.');
            // Settings and any joined session are replayed, so a late listener catches up without
            // waiting for new events.
            if (settings != null) {
                listener.onAction(settings);
            }
            if (session != null) {
                listener.onAction(session);
            }
            // The first listener starts the connection; later ones are told onConnected right
            // away, without checking the socket state.
            if (numListeners == 1) {
                connectSocket();
            } else {
                listener.onConnected();
            }
        }
    }

    /**
     * @param listener Callback Interface
     */
    public void removeListener(@NonNull Listener listener) {
        ListenerRef<Listener> ref = new ListenerRef<>(listener);
        // When the last listener goes, disconnectSocket cancels the init timeout; onDisconnect
        // then clears the session and stops heartbeats.
        listeners.remove(ref);
        Log.d(TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');
        if (listeners.isEmpty()) {
            disconnectSocket();
        }
    }

    /**
     * Send an outgoing action through the socket, or queue it while the socket is not connected.
     */
    public void send(OutgoingAction action) {
        // Emits as an event named by the action, with the payload as its single argument.
        if (isSocketConnected()) {
            String name = action.getName();
            JSONObject payload = action.getPayload();
            logSentAction(action);
            socket.emit(name, new Object[]{payload});
        } else {
            // Queued actions wait for the next session:joined, which flushes them in order.
            pendingActions.add(action);
        }
    }

    /**
     * Callback Interface for WebSocket
     */
    public interface Listener {

        void onConnected();

        void onDisconnected();

        void onError(@NonNull Throwable error);

        /**
         * Receives every dispatched event, plus the settings and current session replayed by
         * addListener.
         */
        void onAction(@NonNull IncomingEvent event);
    }

    public interface Callback {

        /**
         * Called from the reuse path or from createSocket once the socket object exists, before
         * any connection is made.
         */
        void onSuccess(@NonNull ChatSocket chatSocket);

        /**
         * Receives a SettingsError, the settings load error or a URISyntaxException from building
         * the socket.
         */
        void onFailure(@NonNull Throwable error);
    }
}
